/*
 * Orders tasks by priority, using the order field of Prio.of applied to the task's priority.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.TaskEntity

private object PriorityOrderKeySecond : (TaskEntity) -> Comparable<*> {
    override fun invoke(t: TaskEntity): Comparable<*> = Prio.of(t.priority).order
}
