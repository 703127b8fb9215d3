/*
 * Reads a chosen file as UTF-8 text, passes it to the repo's JSON import and toasts the outcome.
 */
package com.dalrarel.todomanager.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalrarel.todomanager.data.Repo

internal suspend fun importBackup(
    repo: Repo,
    context: Context,
    uri: Uri,
    toast: MutableState<String?>,
) {
    val text = runCatching {
        context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            reader.readText()
        }
    }.getOrNull()

    // A read exception or null stream gives null here, and otherwise the string importJson returns
    // becomes the toast.
    val message = if (text == null) {
        "读取文件失败"
    } else {
        repo.importJson(text)
    }
    toast.value = message
}
