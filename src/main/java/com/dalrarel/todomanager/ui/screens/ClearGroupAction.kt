/*
 * Clears the draft's group by replacing it with a copy whose group id is empty.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearGroupAction(
    private val draft: MutableState<TaskDraft>,
) : () -> Unit {
    override fun invoke() {
        draft.value = draft.value.copy(groupId = "")
    }
}
