/*
 * Writes each new title into the draft as a copy and leaves the other draft fields unchanged.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class TitleChangedAction(
    private val draft: MutableState<TaskDraft>,
) : (String) -> Unit {
    override fun invoke(title: String) {
        draft.value = draft.value.copy(title = title)
    }
}
