/*
 * Deletes a task through appRootWrite, passing success and failure texts and the banner states it
 * updates.
 */
package com.dalrarel.todomanager.ui

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.TodoApp

/** 删除任务并写入提示。 */
suspend fun appRootDeleteNotice(
    title: String,
    app: TodoApp,
    id: String,
    banner: MutableState<String>,
    bannerErr: MutableState<Boolean>,
    noticeSeq: MutableState<Int>,
) {
    // An empty title gives the generic message without the quoted name.
    val msg = if (title.isEmpty()) "已删除任务" else "已删除任务「$title」"
    appRootWrite(banner, bannerErr, noticeSeq, { appRootDeleteTask(app, id) }, msg, "删除失败")
}
