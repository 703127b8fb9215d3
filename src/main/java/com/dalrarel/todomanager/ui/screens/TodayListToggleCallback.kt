/*
 * Binds one task to a toggle handler, so invoking it passes that task to the handler.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private class TodayListToggleCallback(
    private val onToggle: (TaskEntity) -> Unit,
    private val task: TaskEntity,
) : () -> Unit {
    override fun invoke() = onToggle(task)
}
