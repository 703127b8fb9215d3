/*
 * Callback that swaps in a draft copy whose reminder flag equals the given Boolean.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class ReminderToggleHandler(
    private val draft: MutableState<TaskDraft>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        draft.value = draft.value.copy(reminder = enabled)
    }
}
