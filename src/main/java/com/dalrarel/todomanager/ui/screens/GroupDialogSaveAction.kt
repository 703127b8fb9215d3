/*
 * Reads the name and color states when pressed and, for a non-blank name, saves and then
 * dismisses.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

/** 保存按钮：校验非空后回调并关闭弹窗。 */
internal class GroupDialogSaveAction(
        private val onSave: (name: String, color: String) -> Unit,
        private val onDismiss: () -> Unit,
        private val nameState: MutableState<String>,
        private val colorState: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        val name = nameState.value
        // Input of "  " skips both callbacks; " Work " reaches onSave as "Work" with the color
        // passed unchanged.
        if (name.isNotBlank()) {
            onSave(name.trim(), colorState.value)
            onDismiss()
        }
    }
}
