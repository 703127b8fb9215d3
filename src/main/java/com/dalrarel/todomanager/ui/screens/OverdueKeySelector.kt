/*
 * Builds a string key for a task: o followed by its id, so id 7 gives o7.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private class OverdueKeySelector : (TaskEntity) -> String {
    override fun invoke(task: TaskEntity) = "o${task.id}"
}
