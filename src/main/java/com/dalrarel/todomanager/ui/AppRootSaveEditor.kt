/*
 * Saves an edited task through appRootWrite, choosing the created or saved message by isNew. The
 * editor is closed only when the write reports success.
 */
package com.dalrarel.todomanager.ui

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.TodoApp
import com.dalrarel.todomanager.data.TaskEntity

/** 保存编辑后的任务并写入提示，成功后关闭编辑器。 */
suspend fun appRootSaveEditor(
    isNew: Boolean,
    task: TaskEntity,
    app: TodoApp,
    banner: MutableState<String>,
    bannerErr: MutableState<Boolean>,
    noticeSeq: MutableState<Int>,
    editorOpen: MutableState<Boolean>,
    editorTask: MutableState<TaskEntity?>,
) {
    val ok = appRootWrite(banner, bannerErr, noticeSeq, { appRootSaveTask(app, task) },
        (if (isNew) "已创建任务「" else "已保存修改「") + task.title + "」", "保存失败")
    // On failure editorOpen and editorTask stay unchanged, so the editor keeps showing the task.
    if (ok) {
        editorOpen.value = false
        editorTask.value = null
    }
}
