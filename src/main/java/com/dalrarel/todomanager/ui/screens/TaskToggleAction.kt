/*
 * Binds one task to the toggle callback, giving a no-argument action that passes that task.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

internal class TaskToggleAction(
    private val onToggle: (TaskEntity) -> Unit,
    private val t: TaskEntity
) : () -> Unit {

    override fun invoke() {
        onToggle(t)
    }

}
