/*
 * Appends a status definition and saves the whole list, then sets a toast.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.StatusDef

internal suspend fun addStatus(
    repo: Repo,
    statuses: List<StatusDef>,
    label: String,
    color: String,
    toast: MutableState<String?>,
) {
    // The new entry goes last, and its id is newId() prefixed with s_.
    repo.saveStatuses(statuses + StatusDef("s_" + newId(), label, color))
    toast.value = "已新增状态「$label」"
}
