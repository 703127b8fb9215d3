/*
 * Binds one task to a toggle handler; TodayItemContent uses it as a row's toggle action.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

internal class TodayTaskToggleCallback(
    private val onToggle: (TaskEntity) -> Unit,
    private val task: TaskEntity,
) : () -> Unit {
    override fun invoke() = onToggle(task)
}
