/*
 * Turns a per-task key function into a per-index one, reading the task at i from items.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

class TodayListItemKey(
    private val key: (TaskEntity) -> Any,
    private val items: List<TaskEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
