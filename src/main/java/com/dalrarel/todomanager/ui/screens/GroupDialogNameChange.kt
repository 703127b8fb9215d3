/*
 * Writes each edited name into the name state as typed, untrimmed and possibly blank.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

/** 组名变更回调。 */
internal class GroupDialogNameChange(private val nameState: MutableState<String>) :
        ((String) -> Unit) {
    override fun invoke(name: String) {
        nameState.value = name
    }
}
