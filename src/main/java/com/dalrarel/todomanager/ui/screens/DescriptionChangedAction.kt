/*
 * Writes each new description into the draft as a fresh copy, which notifies the state's readers.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class DescriptionChangedAction(
    private val draft: MutableState<TaskDraft>,
) : (String) -> Unit {
    override fun invoke(description: String) {
        draft.value = draft.value.copy(description = description)
    }
}
