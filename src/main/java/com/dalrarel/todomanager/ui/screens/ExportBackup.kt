/*
 * Writes the repo's JSON export, UTF-8 encoded, to a user-chosen Uri and reports success or
 * failure by toast.
 */
package com.dalrarel.todomanager.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalrarel.todomanager.data.Repo

internal suspend fun exportBackup(context: Context, uri: Uri, repo: Repo, toast: MutableState<String?>) {
    val result = runCatching {
        // A null stream throws inside runCatching and so yields the failure toast, and use closes
        // the stream.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            output.write(repo.exportJson().toByteArray(Charsets.UTF_8))
        } ?: error("无法写入所选位置")
    }
    toast.value = result.fold(
        onSuccess = { "备份已导出" },
        onFailure = { "导出失败：" + it.message },
    )
}
