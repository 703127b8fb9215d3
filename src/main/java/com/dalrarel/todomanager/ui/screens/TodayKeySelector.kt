/*
 * Builds a string key for a task: t followed by its id, so id 7 gives t7.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private class TodayKeySelector : (TaskEntity) -> String {
    override fun invoke(task: TaskEntity) = "t${task.id}"
}
