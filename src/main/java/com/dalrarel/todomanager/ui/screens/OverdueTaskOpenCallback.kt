/*
 * Binds one task to an open handler, giving a no-argument action that calls the handler with that
 * task.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

// ---- Overdue section callbacks ----

private class OverdueTaskOpenCallback(
    private val onOpen: (TaskEntity) -> Unit,
    private val task: TaskEntity,
) : () -> Unit {
    override fun invoke() = onOpen(task)
}
