/*
 * Converts stored tasks to an editable draft and back, and lays out the task editor screen around
 * that draft. toDraft fills the form when an existing task is opened. TaskEditorScreen keeps the
 * draft in one remembered state that every panel reads and writes. The save button is given
 * onSave, the existing task and the draft. buildTask merges a draft into the existing entity, or
 * into a new one, so any field the draft does not carry keeps its stored value. Delete only runs
 * after a confirmation dialog, which a separate flag shows or hides.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.ui.components.FieldLabel
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.RoundIconButton
import com.dalrarel.todomanager.ui.components.Segmented
import com.dalrarel.todomanager.ui.theme.TodoTheme
import java.util.UUID

/** 新记录 id。 */
fun newId(): String = UUID.randomUUID().toString()

/** 已有任务 → 可编辑草稿。 */
internal fun TaskEntity.toDraft() = TaskDraft(
    id = id, title = title, description = description, groupId = groupId, status = status, priority = priority,
    startDate = startDate, dueDate = dueDate, dueTime = dueTime, reminder = reminder, reminderOffset = reminderOffset,
    assignee = assignee, progress = progress, milestone = milestone, dependsOn = dependsOn,
    repeatFreq = repeat?.freq ?: "", repeatInterval = repeat?.interval ?: 1, repeatWeekdays = repeat?.weekdays ?: emptyList(),
    repeatMonthDays = repeat?.monthDays ?: emptyList(), repeatEnd = repeat?.endDate ?: "",
)

/** 草稿 → 任务：已有任务保留 id / createdAt，重复规则经 setRule 保留锚点与完成记录；不重复时清掉规则。 */
internal fun buildTask(d: TaskDraft, existing: TaskEntity?): TaskEntity {
    // For an existing task the copy leaves id, createdAt and every unlisted field untouched, so
    // d.id is ignored there. A new task takes its id from the draft and gets createdAt stamped
    // now.
    val t = (existing ?: TaskEntity(id = d.id, title = d.title, createdAt = Dates.isoNow())).copy(
        title = d.title, description = d.description, groupId = d.groupId, status = d.status, priority = d.priority,
        startDate = d.startDate, dueDate = d.dueDate, dueTime = d.dueTime, reminder = d.reminder,
        reminderOffset = d.reminderOffset, assignee = d.assignee, progress = d.progress, milestone = d.milestone,
        dependsOn = d.dependsOn,
    )
    // An empty frequency drops the whole rule, including any anchor and completion history the
    // task had.
    if (d.repeatFreq.isEmpty()) return t.copy(repeat = null)
    // Month days picked while the rule was monthly are discarded for other frequencies. For
    // example, days 1 and 15 selected before switching to weekly are saved as an empty list.
    val monthDays = if (d.repeatFreq == "monthly") d.repeatMonthDays else emptyList()
    // At this point t still carries the existing task's old rule, because the copy above does not
    // set repeat.
    return t.copy(repeat = Recurrence.setRule(t, d.repeatFreq, d.repeatInterval, d.repeatWeekdays, d.repeatEnd, monthDays))
}

/** 任务编辑页：新建（existing 为 null，状态取 initialStatus）或编辑一条任务。 */
@Composable
fun TaskEditorScreen(
    existing: TaskEntity?,
    initialStatus: String,
    groups: List<GroupEntity>,
    statuses: List<StatusDef>,
    onSave: (TaskEntity) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    val c = TodoTheme.colors
    // Keyed on existing: opening a different task object rebuilds the draft, while recompositions
    // for the same task keep the edits in progress. A new draft gets a fresh UUID and is marked
    // isNew.
    val draft = remember(existing) {
        mutableStateOf(existing?.toDraft() ?: TaskDraft(id = newId(), status = initialStatus, isNew = true))
    }
    // Drives the delete dialog at the bottom of this function. The trash button sets it, and every
    // dialog button clears it.
    val confirmDelete = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(c.bgBase)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton("close", CloseAction(onClose))
            // weight(1f) gives the title all the width left between the close button and the
            // trailing buttons.
            Text(if (existing == null) "新建任务" else "编辑任务", color = c.textPrimary, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The trash button appears only when editing, since a new draft has nothing stored to
            // delete.
            if (existing != null) RoundIconButton("trash", ShowDeleteConfirmAction(confirmDelete), tint = c.danger)
            TextButton(SaveAction(onSave, existing, draft)) { SaveButtonText(c) }
        }
        // weight(1f) lets the form take the height below the header row, so only the form scrolls
        // and the header stays in place.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Panel(Modifier.fillMaxWidth()) { TaskEditorPanel(draft) }
            Panel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    FieldLabel("分组"); Spacer(Modifier.height(6.dp)); GroupChipsRow(c, draft, groups)
                    Spacer(Modifier.height(12.dp))
                    // StatusSegmentContent returns a composable lambda, which the trailing ()
                    // invokes right here.
                    FieldLabel("状态"); Spacer(Modifier.height(6.dp)); StatusSegmentContent(statuses, draft)()
                    Spacer(Modifier.height(12.dp))
                    FieldLabel("优先级"); Spacer(Modifier.height(6.dp)); PrioritySegmentContent(draft)()
                }
            }
            Panel(Modifier.fillMaxWidth()) { DateTimeFieldsContent(draft)() }
            Panel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    SwitchRow("到点提醒", "在提醒时间前推送通知", draft.value.reminder, ReminderToggleHandler(draft))
                    // The offset choices, in minutes, are shown only while the reminder is on.
                    // Turning the reminder off does not reset reminderOffset.
                    if (draft.value.reminder) {
                        Spacer(Modifier.height(8.dp))
                        Segmented(
                            listOf(0 to "准时", 5 to "提前 5 分钟", 15 to "提前 15 分钟", 30 to "提前 30 分钟", 60 to "提前 1 小时"),
                            draft.value.reminderOffset, onChange = ReminderMinutesHandler(draft),
                        )
                    }
                }
            }
            Panel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    FieldLabel("重复"); Spacer(Modifier.height(6.dp))
                    // repeatSection returns a composable lambda that is invoked in place. It is
                    // given existing so that its preview can count from the saved rule.
                    repeatSection(draft, c, existing)()
                }
            }
        }
    }
    // The dialog shows the draft's current title, which may include unsaved edits. Confirming
    // clears the flag before calling onDelete. Cancel and a tap outside only clear the flag.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("删除任务？") },
            text = { Text("「${draft.value.title}」将从所有列表中移除") },
            confirmButton = { TextButton({ confirmDelete.value = false; onDelete() }) { Text("删除", color = c.danger) } },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text("取消", color = c.textSecondary) } },
        )
    }
}
