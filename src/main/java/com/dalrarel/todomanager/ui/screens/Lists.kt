/*
 * Builds the Today and All Tasks screens from one flat task list, along with shared rules for
 * whether a task is done, overdue or visible. TodayScreen drops soft-deleted and archived tasks
 * and applies an optional type filter. It then splits the result into overdue, today, no-date and
 * done-today sections in one LazyColumn. TasksScreen keeps its keyword, group, status, priority,
 * type, archive and sort choices in remembered state, and rebuilds the list whenever one of them
 * or the task list changes. Both screens draw each task with TaskRow and wrap the open and toggle
 * callbacks per task.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.ARCHIVED_STATUS_ID
import com.dalrarel.todomanager.data.DONE_STATUS_ID
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.domain.TaskFilter
import com.dalrarel.todomanager.ui.components.GroupChip
import com.dalrarel.todomanager.ui.components.Glyph
import com.dalrarel.todomanager.ui.components.GradientStatCard
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.components.TaskRow
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.components.Segmented
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.alphaBg
import com.dalrarel.todomanager.ui.theme.hexColor

/**
 * A recurring task counts as done only when its current cycle is done. Any other task counts as
 * done only when its status equals DONE_STATUS_ID.
 */
fun isTaskDone(t: TaskEntity) =
    if (Recurrence.isRecurring(t)) Recurrence.isCycleDone(t) else t.status == DONE_STATUS_ID

/** 任务的有效日期。 */
fun effectiveOf(t: TaskEntity): String = Recurrence.effectiveDate(t)

fun isOverdue(t: TaskEntity): Boolean {
    val done = isTaskDone(t)
    // A finished task is never overdue, even when its date is in the past.
    if (done) return false
    // An empty effective date means the task is undated and never overdue. Dated tasks are
    // compared as strings against Dates.today(), so this depends on both using a format where text
    // order matches date order.
    val d = effectiveOf(t); return d.isNotEmpty() && d < Dates.today()
}

/** 是否应在列表中显示：已归档默认隐藏。 */
fun isVisible(t: TaskEntity, showArchived: Boolean): Boolean =
    showArchived || t.status != ARCHIVED_STATUS_ID

// ---------------- 全部任务 ----------------

/** 简单的筛选 chip。 */
@Composable
fun FilterChip(label: String, active: Boolean, color: Color, onClick: () -> Unit) {
    // An active chip gets a tinted background, a coloured border and semibold coloured text. An
    // inactive chip uses the elevated background, the plain border and secondary text.
    val c = TodoTheme.colors
    val shape = RoundedCornerShape(Radius.sm)
    // The clip comes before background and clickable, so the fill and the press ripple both stay
    // inside the rounded shape.
    Box(
        Modifier.clip(shape)
            .background(if (active) color.alphaBg(.16f) else c.bgElevated)
            .border(1.dp, if (active) color else c.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // maxLines = 1 keeps every chip one line tall inside the horizontally scrolling rows.
        Text(label, color = if (active) color else c.textSecondary, fontSize = 12.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

// ---------------- 今日 ----------------

@Composable
fun TodayScreen(
    tasks: List<TaskEntity>, groups: List<GroupEntity>, statuses: List<StatusDef>,
    onOpen: (TaskEntity) -> Unit, onToggle: (TaskEntity) -> Unit, modifier: Modifier = Modifier
) {
    val c = TodoTheme.colors
    val today = Dates.today()
    // Null means no type restriction. The value lives in remember, so it survives recomposition
    // but not leaving this screen.
    var typeFilter by remember { mutableStateOf<String?>(null) }

    // Soft-deleted tasks (deleted != 0) and archived tasks never show on this screen.
    val visible = tasks.filter { it.deleted == 0 && it.status != ARCHIVED_STATUS_ID }
    val filtered = TaskFilter.apply(visible, typeFilter)
    // Overdue tasks are listed oldest effective date first.
    val overdue = filtered.filter { isOverdue(it) }.sortedBy { effectiveOf(it) }
    // The sort is stable, so tasks with equal priority keep their incoming order. Overdue tasks
    // are left out: one whose due date precedes its start can also span today.
    val todayList = filtered.filter { !isTaskDone(it) && !isOverdue(it) && Recurrence.fallsOn(it, today) }
        .sortedBy { Prio.of(it.priority).order }
    // For a recurring task this means the cycle on today's date is done. For others it means the
    // DONE status on a task scheduled for today.
    val doneToday = filtered.filter { isTaskDone(it) && Recurrence.fallsOn(it, today) }
    // Only unfinished, non-recurring tasks with neither a start date nor a due date land here.
    val noDate = filtered.filter {
        !isTaskDone(it) && !Recurrence.isRecurring(it) && it.startDate.isEmpty() && it.dueDate.isEmpty()
    }
    // These counts come from visible rather than filtered, so the summary cards keep their numbers
    // when the type chip changes. Only the sections below follow the chip.
    val vTodayAll = visible.filter { !isTaskDone(it) && !isOverdue(it) && Recurrence.fallsOn(it, today) }
    val vDoneAll = visible.filter { isTaskDone(it) && Recurrence.fallsOn(it, today) }
    val vOverdueAll = visible.filter { isOverdue(it) }
    val vRecurAll = visible.filter { Recurrence.isRecurring(it) }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // The callback writes typeFilter, and that triggers a recomposition that recomputes
            // filtered and every section.
            TodaySummary(today, visible, filtered, c, typeFilter, vTodayAll, vDoneAll, vOverdueAll, vRecurAll) {
                typeFilter = it
            }
        }
        if (overdue.isNotEmpty()) {
            item { with(OverdueSectionHeader(overdue)) { Content() } }
            // Rows are keyed by task id, so a row keeps its state when the list reorders. Keys
            // must be unique across the whole LazyColumn.
            items(overdue, key = { it.id }) { TaskRow(it, groups, statuses, TaskOpenAction(onOpen, it), TaskToggleAction(onToggle, it)) }
        }
        // The today header always appears. When nothing is due today, the empty-state item takes
        // the place of the rows.
        item { with(TodaySectionHeader(todayList)) { Content() } }
        if (todayList.isEmpty()) {
            item(content = ListEmptyStates.emptyToday)
        } else {
            items(todayList, key = { it.id }) { TaskRow(it, groups, statuses, TaskOpenAction(onOpen, it), TaskToggleAction(onToggle, it)) }
        }
        if (noDate.isNotEmpty()) {
            item { with(NoDateSectionHeader(noDate)) { Content() } }
            items(noDate, key = { it.id }) { TaskRow(it, groups, statuses, TaskOpenAction(onOpen, it), TaskToggleAction(onToggle, it)) }
        }
        // Completed tasks come last, so the unfinished sections stay at the top.
        if (doneToday.isNotEmpty()) {
            item { DoneTodayHeader(doneToday) }
            items(doneToday, key = { it.id }) { TaskRow(it, groups, statuses, TaskOpenAction(onOpen, it), TaskToggleAction(onToggle, it)) }
        }
    }
}

@Composable
fun TasksScreen(
    tasks: List<TaskEntity>, groups: List<GroupEntity>, statuses: List<StatusDef>,
    onOpen: (TaskEntity) -> Unit, onToggle: (TaskEntity) -> Unit, modifier: Modifier = Modifier
) {
    val c = TodoTheme.colors
    var keyword by remember { mutableStateOf("") }
    var fGroup by remember { mutableStateOf<String?>(null) }
    var fStatus by remember { mutableStateOf<String?>(null) }
    var fPriority by remember { mutableStateOf<String?>(null) }
    var fType by remember { mutableStateOf<String?>(null) }
    var showArchived by remember { mutableStateOf(false) }
    var sortBy by remember { mutableStateOf(SortBy.DUE) }

    // The list is cached and rebuilt only when one of these keys changes. Filters run in this
    // order: deleted and archive, keyword, group, status, priority, type. The value of the when
    // block is the result.
    val list = remember(tasks, keyword, fGroup, fStatus, fPriority, fType, showArchived, sortBy) {
        var r = tasks.filter { it.deleted == 0 && isVisible(it, showArchived) }
        if (keyword.isNotBlank()) {
            // The keyword is trimmed and lowercased and matched as a substring. For example, " Bug
            // " matches the title "Fix bug", the description, or the assignee.
            val k = keyword.trim().lowercase()
            r = r.filter {
                it.title.lowercase().contains(k) || it.description.lowercase().contains(k) ||
                    it.assignee.lowercase().contains(k)
            }
        }
        if (fGroup != null) r = r.filter { it.groupId == fGroup }
        if (fStatus != null) r = r.filter { it.status == fStatus }
        if (fPriority != null) r = r.filter { it.priority == fPriority }
        r = TaskFilter.apply(r, fType)
        when (sortBy) {
            // false sorts before true, so dated tasks come first in date order and undated ones go
            // to the end.
            SortBy.DUE -> r.sortedWith(compareBy<TaskEntity>({ effectiveOf(it).isEmpty() }, { effectiveOf(it) }))
            // Ties within a priority are broken by effective date. An empty date is the smallest
            // string, so undated tasks lead within each priority.
            SortBy.PRIORITY -> r.sortedWith(compareBy<TaskEntity>({ Prio.of(it.priority).order }, { effectiveOf(it) }))
            // Newest first, going by the createdAt value.
            SortBy.CREATED -> r.sortedByDescending { it.createdAt }
            // This is plain String ordering, which is case-sensitive, so "Zeta" sorts before
            // "alpha".
            SortBy.TITLE -> r.sortedBy { it.title }
        }
    }
    // This decides whether the clear button shows. It ignores showArchived and sortBy, and the
    // clear action leaves those two as they are. A keyword of only spaces shows the button but
    // filters nothing.
    val hasFilter = keyword.isNotEmpty() || fGroup != null || fStatus != null ||
        fPriority != null || fType != null

    Column(modifier.fillMaxSize()) {
        // 搜索 + 排序
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            InputBox(keyword, "搜索标题 / 描述 / 负责人", { keyword = it })
            // The segmented control lists the sort options in SortBy declaration order, each with
            // its label.
            Segmented(SortBy.values().map { it to it.label }, sortBy, onChange = { sortBy = it })
        }
        // 分组
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The "全部" count follows only the deleted and archive rules. The other filters do not
            // affect it.
            GroupChip("全部", "#8A8A8A", fGroup == null, onClick = { fGroup = null },
                count = tasks.count { it.deleted == 0 && isVisible(it, showArchived) })
            groups.forEach { g ->
                GroupChip(g.name, g.color, fGroup == g.id,
                    onClick = { fGroup = if (fGroup == g.id) null else g.id },
                    count = tasks.count { it.deleted == 0 && it.groupId == g.id && isVisible(it, showArchived) })
            }
        }
        Spacer(Modifier.height(8.dp))
        // 状态 / 优先级 / 类型
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Prio.values().forEach { p ->
                FilterChip(p.label, fPriority == p.id, hexColor(p.hex)) {
                    // Tapping an active priority chip clears it, so at most one priority is
                    // selected at a time.
                    fPriority = if (fPriority == p.id) null else p.id
                }
            }
            // The archived status gets no chip, because the "含归档" toggle controls whether archived
            // tasks are visible.
            statuses.filter { it.id != ARCHIVED_STATUS_ID }.forEach { s ->
                FilterChip(s.label, fStatus == s.id, hexColor(s.color)) {
                    fStatus = if (fStatus == s.id) null else s.id
                }
            }
            // The two type chips share fType and switch between NORMAL, RECURRING and null, so
            // they never both stay active.
            FilterChip("普通任务", fType == TaskFilter.NORMAL, c.textMuted) {
                fType = if (fType == TaskFilter.NORMAL) null else TaskFilter.NORMAL
            }
            FilterChip("循环任务", fType == TaskFilter.RECURRING, c.purple) {
                fType = if (fType == TaskFilter.RECURRING) null else TaskFilter.RECURRING
            }
            FilterChip("含归档", showArchived, c.accent) { showArchived = !showArchived }
        }
        // 计数行
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The count reflects the list after every filter has run.
            Text("共 ${list.size} 条", color = c.textMuted, fontSize = 11.5.sp)
            Spacer(Modifier.weight(1f))
            if (hasFilter) {
                Row(
                    Modifier.clip(RoundedCornerShape(Radius.sm)).clickable {
                        // Clearing resets the five filters that hasFilter checks, and keeps the
                        // sort and archive choices.
                        keyword = ""; fGroup = null; fStatus = null; fPriority = null; fType = null
                    }.padding(horizontal = 6.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                ) {
                    Glyph("close", c.textMuted, 13.dp)
                    Spacer(Modifier.width(3.dp))
                    Text("清除筛选", color = c.textMuted, fontSize = 11.5.sp)
                }
            }
        }
        // 列表
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 90.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // When no task matches, one empty-state item replaces the rows.
            if (list.isEmpty()) item(content = ListEmptyStates.noMatches) else
            items(list, key = { it.id }) { TaskRow(it, groups, statuses, TaskOpenAction(onOpen, it), TaskToggleAction(onToggle, it)) }
        }
    }
}

/** 今日概览：今日待办 / 今日完成 / 逾期 / 循环四个计数，以及普通 / 循环类型筛选。 */
@Composable
private fun TodaySummary(
    today: String, visible: List<TaskEntity>, filtered: List<TaskEntity>, c: TodoColors, typeFilter: String?,
    todayAll: List<TaskEntity>, doneAll: List<TaskEntity>, overdueAll: List<TaskEntity>, recurAll: List<TaskEntity>,
    onType: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header line shows the visible total next to the count left after the type filter.
        Text("${Dates.withWeekday(today)} · 共 ${visible.size} 条，当前显示 ${filtered.size} 条", color = c.textMuted, fontSize = 11.5.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GradientStatCard("今日待办", "${todayAll.size}", Modifier.weight(1f), gradientIndex = 0)
            GradientStatCard("今日完成", "${doneAll.size}", Modifier.weight(1f), gradientIndex = 1)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GradientStatCard("逾期", "${overdueAll.size}", Modifier.weight(1f), gradientIndex = 5)
            GradientStatCard("循环任务", "${recurAll.size}", Modifier.weight(1f), gradientIndex = 3)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // These chips use the same toggle rule as TasksScreen, but they report the new value
            // through onType instead of owning the state.
            FilterChip("普通任务", typeFilter == TaskFilter.NORMAL, c.textMuted) {
                onType(if (typeFilter == TaskFilter.NORMAL) null else TaskFilter.NORMAL)
            }
            FilterChip("循环任务", typeFilter == TaskFilter.RECURRING, c.purple) {
                onType(if (typeFilter == TaskFilter.RECURRING) null else TaskFilter.RECURRING)
            }
        }
    }
}

/**
 * Adds a small gap before the done-today title, which shows how many tasks are in that section.
 */
@Composable
private fun DoneTodayHeader(doneToday: List<TaskEntity>) {
    Spacer(Modifier.height(2.dp))
    SectionTitle("今日已完成 · ${doneToday.size}")
}
