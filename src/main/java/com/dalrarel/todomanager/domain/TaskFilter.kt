/*
 * Splits task lists into non-recurring and recurring views using Recurrence.isRecurring. Any other
 * kind matches every task, and a null kind returns the list unchanged.
 */
package com.dalrarel.todomanager.domain

import com.dalrarel.todomanager.data.TaskEntity

/** 任务列表的视图过滤。 */
object TaskFilter {
    const val NORMAL = "normal"         // 普通（非周期重复）
    const val RECURRING = "recurring"   // 周期重复

    /** 是否命中给定过滤；未知 kind 一律命中。*/
    fun matches(t: TaskEntity, kind: String): Boolean = when (kind) {
        NORMAL -> !Recurrence.isRecurring(t)
        RECURRING -> Recurrence.isRecurring(t)
        else -> true
    }

    /** 对任务列表应用过滤；kind 为 null 则原样返回。 */
    fun apply(list: List<TaskEntity>, kind: String?): List<TaskEntity> =
        if (kind == null) list else list.filter { matches(it, kind) }
}
