/*
 * Sort key for a task: the order value of the Prio that Prio.of gives for its priority.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.TaskEntity

private object PriorityOrderKeyFirst : (TaskEntity) -> Comparable<*> {
    override fun invoke(task: TaskEntity): Comparable<*> = Prio.of(task.priority).order
}
