/*
 * When invoked, launches in the given scope, saves statuses without any entry whose id equals
 * s.id, then posts a toast with s.label.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.StatusDef

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteStatusAction(private val scope: CoroutineScope, private val repo: Repo, private val statuses: List<StatusDef>, private val s: StatusDef, private val toast: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repo.saveStatuses(statuses.filter { it.id != s.id })
            toast.value = "已删除状态「${s.label}」"
        }
    }
}
