/*
 * Supplies the row content for the status save button: fixed text drawn in the theme's accent
 * colour.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.ui.theme.TodoColors

internal fun StatusSaveLabel(colors: TodoColors): @Composable RowScope.() -> Unit = {
    Text("保存", color = colors.accent)
}
