/*
 * Turns a per-task content type function into an index-based one: index i looks up items[i] and
 * passes that task.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

class TodayListItemContentType2(
    private val contentType: (TaskEntity) -> Any,
    private val items: List<TaskEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}
