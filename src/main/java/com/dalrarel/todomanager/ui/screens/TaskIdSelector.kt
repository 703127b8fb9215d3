/*
 * Maps a task to its id, returned typed as Any?.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private object TaskIdSelector : (TaskEntity) -> Any? {
    override fun invoke(task: TaskEntity): Any? = task.id
}
