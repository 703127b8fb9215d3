package com.dalrarel.todomanager.ui.screens

/** Editable snapshot of a task's fields; [isNew] marks a task that is being created. */
data class TaskDraft(
    val id: String,
    val title: String = "",
    val description: String = "",
    val groupId: String = "",
    val status: String = "todo",
    val priority: String = "medium",
    val startDate: String = "",
    val dueDate: String = "",
    val dueTime: String = "",
    val reminder: Boolean = false,
    val reminderOffset: Int = 15,
    val assignee: String = "",
    val progress: Int = 0,
    val milestone: Boolean = false,
    val dependsOn: List<String> = emptyList(),
    val repeatFreq: String = "",
    val repeatInterval: Int = 1,
    val repeatWeekdays: List<Int> = emptyList(),
    val repeatMonthDays: List<Int> = emptyList(),
    val repeatEnd: String = "",
    val isNew: Boolean = false,
)
