/*
 * Removes the task with the given id through the app repository.
 */
package com.dalrarel.todomanager.ui

import com.dalrarel.todomanager.TodoApp

/** 在协程中（suspend）删除任务。 */
suspend fun appRootDeleteTask(app: TodoApp, id: String) {
    app.repo.deleteTask(id)
}
