/*
 * Renders the task row for one list index with dates shown, either through a class that captures
 * its inputs or through a private composable that takes them as parameters. Each click or toggle
 * action holds the entity read at that index and passes it to the given callback.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.TaskRow

class TaskItemContent(
    private val items: List<Any?>,
    private val groups: List<GroupEntity>,
    private val statuses: List<StatusDef>,
    private val onOpen: (TaskEntity) -> Unit,
    private val onToggle: (TaskEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be TaskEntity; any other element fails this cast.
        val entity = items[index] as TaskEntity
        TaskRow(
            task = entity,
            groups = groups,
            statuses = statuses,
            onClick = OpenTaskAction(onOpen, entity),
            onToggle = ToggleTaskAction(onToggle, entity),
            showDate = true
        )
    }
}

class OpenTaskAction(
    private val onOpen: (TaskEntity) -> Unit,
    private val entity: TaskEntity
) : () -> Unit {
    override fun invoke() {
        onOpen(entity)
    }
}

class ToggleTaskAction(
    private val onToggle: (TaskEntity) -> Unit,
    private val entity: TaskEntity
) : () -> Unit {
    override fun invoke() {
        onToggle(entity)
    }
}


/**
 * Builds the same row as the class form, but its typed items need no cast, and showDate keeps
 * TaskRow's default.
 */
@Composable
private fun TaskItemContent(
    items: List<TaskEntity>,
    groups: List<GroupEntity>,
    statuses: List<StatusDef>,
    onOpen: (TaskEntity) -> Unit,
    onToggle: (TaskEntity) -> Unit,
    scope: LazyItemScope,
    i: Int
) {
    val t = items[i]
    TaskRow(t, groups, statuses, TaskOpenAction(onOpen, t), TaskToggleAction(onToggle, t))
}
