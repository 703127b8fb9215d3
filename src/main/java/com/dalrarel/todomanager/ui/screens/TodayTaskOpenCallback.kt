/*
 * Binds one task to an open handler; TodayItemContent uses it as a row's click action.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

internal class TodayTaskOpenCallback(
    private val onOpen: (TaskEntity) -> Unit,
    private val task: TaskEntity,
) : () -> Unit {
    override fun invoke() = onOpen(task)
}
