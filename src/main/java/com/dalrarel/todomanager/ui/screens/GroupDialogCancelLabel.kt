/*
 * Draws the fixed cancel text in the theme's secondary text color; as a RowScope extension it can
 * only be called inside a row scope.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalrarel.todomanager.ui.theme.TodoColors

/** 取消按钮文案。 */
internal class GroupDialogCancelLabel(private val colors: TodoColors) {
    @Composable
    operator fun RowScope.invoke() {
        Text("取消", color = colors.textSecondary)
    }
}
