/*
 * Renders one lazy-list row per index. The item at that index is cast to TaskEntity and drawn with
 * TaskRow. Click and toggle are wired through small function objects that each capture a callback
 * and that entity. Because the entity is bound when the row is composed, a tap reports the task
 * that row displayed.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.TaskRow

class LambdaTaskItemContent(
    private val items: List<Any?>,
    private val groups: List<GroupEntity>,
    private val statuses: List<StatusDef>,
    private val onOpen: (TaskEntity) -> Unit,
    private val onToggle: (TaskEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any element that is not a TaskEntity throws ClassCastException here.
        val entity = items[index] as TaskEntity
        TaskRow(
            task = entity,
            groups = groups,
            statuses = statuses,
            onClick = LambdaOpenTaskAction(onOpen, entity),
            onToggle = LambdaToggleTaskAction(onToggle, entity)
        )
    }
}

class LambdaOpenTaskAction(
    private val onOpen: (TaskEntity) -> Unit,
    private val entity: TaskEntity
) : () -> Unit {
    override fun invoke() {
        onOpen(entity)
    }
}

class LambdaToggleTaskAction(
    private val onToggle: (TaskEntity) -> Unit,
    private val entity: TaskEntity
) : () -> Unit {
    override fun invoke() {
        onToggle(entity)
    }
}
