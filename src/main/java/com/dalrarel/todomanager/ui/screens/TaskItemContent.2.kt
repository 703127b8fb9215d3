package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.TaskRow

@Composable
private fun TaskItemContent(
    items: List<TaskEntity>,
    groups: List<String>,
    statuses: List<String>,
    onOpen: (TaskEntity) -> Unit,
    onToggle: (TaskEntity) -> Unit,
    scope: LazyItemScope,
    i: Int
) {
    // i must be a valid index into items.
    val t = items[i]
    // New action objects are built on each call, each bound to this row's task.
    TaskRow(t, groups, statuses, TaskOpenAction(onOpen, t), TaskToggleAction(onToggle, t))
}
