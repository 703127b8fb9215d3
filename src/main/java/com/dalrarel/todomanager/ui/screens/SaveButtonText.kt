/*
 * Shows the fixed save label in the theme's accent color, for use inside a Row.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalrarel.todomanager.ui.theme.TodoColors

@Composable
internal fun RowScope.SaveButtonText(colors: TodoColors) {
    Text("保存", color = colors.accent)
}
