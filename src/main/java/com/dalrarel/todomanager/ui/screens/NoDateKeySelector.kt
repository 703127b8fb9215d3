/*
 * Builds a string key for a task: n followed by its id, so id 7 gives n7.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private class NoDateKeySelector : (TaskEntity) -> String {
    override fun invoke(task: TaskEntity) = "n${task.id}"
}
