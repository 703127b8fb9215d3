/*
 * Status ids, default pipeline statuses, and label and color lookups that search custom
 * definitions before defaults.
 */
package com.dalrarel.todomanager.data

const val ARCHIVED_STATUS_ID = "archived"
const val DONE_STATUS_ID = "done"

/** 默认流水线状态。 */
val DEFAULT_STATUSES = listOf(
    StatusDef("todo", "待办", "#6b7280"),
    StatusDef("doing", "进行中", "#3b82f6"),
    StatusDef("done", "已完成", "#22c55e"),
    StatusDef("review", "待审核", "#f59e0b"),
    StatusDef("archived", "归档", "#94a3b8", fixed = true),
)

/**
 * Custom first, so a custom id overrides a default; unknown ids return the id itself.
 */
fun statusLabel(id: String, custom: List<StatusDef> = emptyList()): String =
    (custom + DEFAULT_STATUSES).firstOrNull { it.id == id }?.label ?: id

fun statusColor(id: String, custom: List<StatusDef> = emptyList()): String =
    (custom + DEFAULT_STATUSES).firstOrNull { it.id == id }?.color ?: "#6b7280"
