/*
 * Lays out a wrapping row of selectable chips: a no-group chip first, then one chip per group,
 * each tinted by that group's hex colour. Selection is read from the shared draft, and each chip's
 * action writes its group id back into that same draft.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.theme.hexColor

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GroupChipsRow(colors: TodoColors, draft: MutableState<TaskDraft>, groups: List<GroupEntity>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An empty group id means the task belongs to no group.
        val none = draft.value.groupId.isEmpty()
        // This chip uses the secondary text colour because it has no group colour of its own.
        FilterChip("无分组", none, colors.textSecondary, ClearGroupAction(draft))
        groups.forEach { g ->
            val dot = hexColor(g.color)
            FilterChip(g.name, draft.value.groupId == g.id, dot, SelectGroupAction(g, draft))
        }
    }
}
