/*
 * Callback that swaps in a draft copy whose reminderOffset is the given minutes, unchecked.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class ReminderMinutesHandler(
    private val draft: MutableState<TaskDraft>,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        draft.value = draft.value.copy(reminderOffset = minutes)
    }
}
