/*
 * Draws one task row of a lazy list, chosen by its position in items. It passes the shared group
 * and status lists to TaskRow and wraps the open and toggle handlers in callbacks bound to that
 * task.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.TaskRow

class TodayItemContent(
    private val items: List<TaskEntity>,
    private val groups: List<GroupEntity>,
    private val statuses: List<StatusDef>,
    private val onOpen: (TaskEntity) -> Unit,
    private val onToggle: (TaskEntity) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into items; an index outside the list throws
        // IndexOutOfBoundsException.
        val task = items[i]
        // Each row gets its own callback objects, so a click passes this row's task and never the
        // task at another index.
        TaskRow(
            task = task, groups = groups, statuses = statuses,
            onClick = TodayTaskOpenCallback(onOpen, task),
            onToggle = TodayTaskToggleCallback(onToggle, task),
        )
    }
}
