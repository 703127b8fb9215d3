/*
 * Builds the content slot for a status dialog's cancel button, with fixed text in the theme's
 * secondary colour.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.ui.theme.TodoColors

internal fun StatusCancelLabel(colors: TodoColors): @Composable RowScope.() -> Unit = {
    Text("取消", color = colors.textSecondary)
}
