/*
 * Binds one task to a toggle handler, so invoking it calls the handler with that task.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private class OverdueTaskToggleCallback(
    private val onToggle: (TaskEntity) -> Unit,
    private val task: TaskEntity,
) : () -> Unit {
    override fun invoke() = onToggle(task)
}
