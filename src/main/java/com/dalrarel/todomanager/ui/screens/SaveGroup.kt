/*
 * Updates the group being edited or creates a new one, then toasts which of the two happened.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Repo

internal suspend fun saveGroup(
    editing: GroupEntity?,
    repo: Repo,
    name: String,
    color: String,
    groups: List<GroupEntity>,
    toast: MutableState<String?>,
) {
    if (editing != null) {
        // copy keeps the existing id and sortOrder.
        repo.saveGroup(editing.copy(name = name, color = color))
        toast.value = "已更新分组「$name」"
    } else {
        // sortOrder is the current group count, so with three groups the new one gets 3.
        repo.saveGroup(GroupEntity(id = newId(), name = name, color = color, sortOrder = groups.size))
        toast.value = "已新建分组「$name」"
    }
}
