/*
 * Deletes a group through the repository by its id, then sets a toast message that names the
 * group.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Repo

internal class DeleteGroupAction(
    private val repo: Repo,
    private val g: GroupEntity,
    private val toast: MutableState<String?>,
) {
    suspend fun invoke() {
        repo.deleteGroup(g.id)
        // This runs only after deleteGroup returns without throwing.
        toast.value = "已删除分组「${g.name}」，其任务已移至无分组"
    }
}
