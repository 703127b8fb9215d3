/*
 * Saves a new or updated task by passing it to the app repository.
 */
package com.dalrarel.todomanager.ui

import com.dalrarel.todomanager.TodoApp
import com.dalrarel.todomanager.data.TaskEntity

/** 在协程中（suspend）保存（新建/更新）任务。 */
suspend fun appRootSaveTask(app: TodoApp, task: TaskEntity) {
    app.repo.save(task)
}
