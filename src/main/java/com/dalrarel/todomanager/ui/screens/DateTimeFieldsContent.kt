package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrarel.todomanager.ui.components.DateField
import com.dalrarel.todomanager.ui.components.TimeField

// Start date, due date and reminder time fields of the task editor.
internal class DateTimeFieldsContent(
    private val draft: MutableState<TaskDraft>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(12.dp)) {
            // Each onChange reads draft.value when it fires, so edits made to other fields since
            // composition are kept.
            DateField(
                label = "开始日期",
                value = draft.value.startDate,
                onChange = { v -> draft.value = draft.value.copy(startDate = v) },
            )
            // The 12dp gaps match the column padding.
            Spacer(Modifier.height(12.dp))
            DateField(
                label = "截止日期",
                value = draft.value.dueDate,
                onChange = { v -> draft.value = draft.value.copy(dueDate = v) },
                placeholder = "选择日期",
            )
            Spacer(Modifier.height(12.dp))
            // This field writes dueTime. The reminder switch and offset are stored separately in
            // reminder and reminderOffset.
            TimeField(
                label = "提醒时间",
                value = draft.value.dueTime,
                onChange = { v -> draft.value = draft.value.copy(dueTime = v) },
            )
        }
    }
}
