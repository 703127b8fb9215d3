/*
 * Reads the current palette from LocalTodoColors, usable only in composable code.
 */
package com.dalrarel.todomanager.ui.theme

import androidx.compose.runtime.Composable

object TodoTheme {
    val colors: TodoColors
        @Composable
        get() = LocalTodoColors.current
}
