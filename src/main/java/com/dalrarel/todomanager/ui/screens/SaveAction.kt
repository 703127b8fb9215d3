/*
 * Builds a task from the current draft and the existing task, if any, and hands it to the save
 * callback.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.TaskEntity

internal class SaveAction(
    private val onSave: (TaskEntity) -> Unit,
    private val existing: TaskEntity?,
    private val draft: MutableState<TaskDraft>,
) : () -> Unit {
    override fun invoke() {
        onSave(buildTask(draft.value, existing))
    }
}
