/*
 * Draws the fixed save text in the theme's accent color, setting it apart from the
 * secondary-colored cancel label.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalrarel.todomanager.ui.theme.TodoColors

/** 保存按钮文案。 */
internal class GroupDialogSaveLabel(private val colors: TodoColors) {
    @Composable
    operator fun RowScope.invoke() {
        Text("保存", color = colors.accent)
    }
}
