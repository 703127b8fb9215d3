/*
 * Builds a click handler that checks two password fields, then either writes an error or saves and
 * dismisses.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal fun passwordSaveAction(
    pwd: MutableState<String>,
    err: MutableState<String>,
    pwd2: MutableState<String>,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
): () -> Unit = {
    when {
        // Length is checked first, so "abc" against "xyz" shows the length error.
        pwd.value.length < 4 -> err.value = "密码至少 4 位"
        pwd.value != pwd2.value -> err.value = "两次输入不一致"
        else -> {
            onSave(pwd.value)
            onDismiss()
        }
    }
}
