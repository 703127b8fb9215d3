/*
 * Puts the chosen group's id into the draft, which makes that group's chip show as selected.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.GroupEntity

internal class SelectGroupAction(
    private val group: GroupEntity,
    private val draft: MutableState<TaskDraft>,
) : () -> Unit {
    override fun invoke() {
        draft.value = draft.value.copy(groupId = group.id)
    }
}
