/*
 * Renders a calendar of tasks as either a month grid or a 60-day agenda, and both views get their
 * tasks from tasksOnDate. That function keeps non-deleted, non-archived tasks that Recurrence
 * places on a date string and orders them by priority. CalendarScreen keeps the view mode, the
 * shown YearMonth, the selected date string and the type filter in remembered state. The filtered
 * list feeds a per-month map that supplies cell counts and dots, while the LazyColumn works out
 * the selected day's or the upcoming days' tasks itself. Scrolling that list past a small
 * threshold hides the month header and grid, and MonthCell draws each grid square.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrarel.todomanager.data.ARCHIVED_STATUS_ID
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.HOLIDAYS
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.domain.TaskFilter
import com.dalrarel.todomanager.ui.components.*
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.alphaBg
import com.dalrarel.todomanager.ui.theme.hexColor
import java.time.LocalDate
import java.time.YearMonth

/**
 * Weekday header labels in Monday-first order, matching the (dayOfWeek + 6) % 7 offset used to
 * place day 1 in the grid.
 */
private val WD_MON_FIRST = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * 某天的任务（未删除、未归档，含循环任务），按优先级排序。
 */
fun tasksOnDate(all: List<TaskEntity>, ds: String): List<TaskEntity> =
    all.filter { it.deleted == 0 && it.status != ARCHIVED_STATUS_ID }
        .filter { Recurrence.fallsOn(it, ds) }
        .sortedBy { Prio.of(it.priority).order }

/**
 * 日历页：月视图（公历） + 议程视图。
 * 7 格星期头从星期一开始；节假日角标（HOLIDAYS 表）。
 */
@Composable
fun CalendarScreen(
    tasks: List<TaskEntity>,
    groups: List<GroupEntity>,
    statuses: List<StatusDef>,
    onOpen: (TaskEntity) -> Unit,
    onToggle: (TaskEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = TodoTheme.colors
    val today = Dates.today()
    // The mode is kept as a plain string, and every branch below compares against exactly "month"
    // or "agenda".
    var mode by remember { mutableStateOf("month") }   // month | agenda
    var ym by remember { mutableStateOf(YearMonth.now()) }
    // Holds a formatted date string rather than a LocalDate, so it is compared directly with
    // Dates.fmt output in cells, in monthMap lookups and in tasksOnDate.
    var selected by remember { mutableStateOf(today) }
    // Passed unchanged to TaskFilter.apply; each chip below toggles its own value and resets to
    // null when tapped again.
    var typeFilter by remember { mutableStateOf<String?>(null) } // null | normal | recurring

    // Recomputed only when the task list or the filter changes. tasksOnDate repeats the
    // deleted/archived check, so it still works when called on an unfiltered list.
    val list = remember(tasks, typeFilter) {
        TaskFilter.apply(tasks.filter { it.deleted == 0 && it.status != ARCHIVED_STATUS_ID }, typeFilter)
    }

    /** 月格 dateStr -> 当天展开任务列表（含多次循环）。 */
    val monthMap: Map<String, List<TaskEntity>> = remember(list, ym) {
        val first = ym.atDay(1)
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so the offset is 0 to 6. A month
        // starting on Wednesday gives (3 + 6) % 7 = 2, so cells 0 and 1 stay empty and cell 2 is
        // day 1.
        val offset = (first.dayOfWeek.value + 6) % 7 // 星期一=0
        val map = linkedMapOf<String, List<TaskEntity>>()
        // 42 cells make six weeks, which is enough even for a 31-day month starting on Sunday
        // (offset 6 + 31 = 37).
        for (i in 0 until 42) {
            val d = i - offset + 1
            if (d < 1 || d > ym.lengthOfMonth()) continue
            val ds = Dates.fmt(ym.atDay(d))
            val dayTasks = tasksOnDate(list, ds)
            // Only days that have tasks are stored, so readers must treat a missing key as zero
            // tasks. The map covers only the displayed month.
            if (dayTasks.isNotEmpty()) map[ds] = dayTasks
        }
        map
    }

    val listState = rememberLazyListState()
    // derivedStateOf limits recomposition to the moments when the boolean flips. The grid
    // collapses once any item after the first is at the top, or once the first item has scrolled
    // more than 24 pixels.
    val calendarCollapsed by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 24 } }

    Column(modifier = modifier.fillMaxSize()) {
        // —— 顶部控制区 ——
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Switching mode keeps ym, selected and typeFilter, so returning to the month view
            // shows the same month and day.
            Segmented(
                options = listOf("month" to "月视图", "agenda" to "议程"),
                value = mode,
                onChange = { mode = it },
            )
            // The two chips are mutually exclusive: selecting one replaces the other's value,
            // because both write the same typeFilter.
            FilterChip("普通任务", typeFilter == TaskFilter.NORMAL, colors.textMuted) {
                typeFilter = if (typeFilter == TaskFilter.NORMAL) null else TaskFilter.NORMAL
            }
            FilterChip("循环任务", typeFilter == TaskFilter.RECURRING, colors.purple) {
                typeFilter = if (typeFilter == TaskFilter.RECURRING) null else TaskFilter.RECURRING
            }
        }

        // —— 月导航（滚动折叠时隐藏） ——
        AnimatedVisibility(
            visible = mode == "month" && !calendarCollapsed,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // YearMonth.minusMonths rolls the year, so January steps back to December of
                    // the previous year; plusMonths on the right button does the same forward.
                    RoundIconButton(
                        "left",
                        onClick = {
                            ym = ym.minusMonths(1)
                        },
                        tint = colors.textSecondary,
                        size = 32.dp,
                    )
                    Text(
                        "${ym.year} 年 ${ym.monthValue} 月",
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // Sets both the displayed month and the selection, so the highlighted cell is
                    // visible right after the jump. The lambda is rebuilt only when today changes.
                    val jumpToday = remember(today) {
                        {
                            ym = YearMonth.now()
                            selected = today
                        }
                    }
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(Radius.sm))
                            .background(colors.bgElevated)
                            .border(1.dp, colors.border, RoundedCornerShape(Radius.sm))
                            .clickable(onClick = jumpToday)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    ) {
                        Text("今天", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.width(4.dp))
                    RoundIconButton(
                        "right",
                        onClick = {
                            ym = ym.plusMonths(1)
                        },
                        tint = colors.textSecondary,
                        size = 32.dp,
                    )
                }

                Spacer(Modifier.height(6.dp))

                // —— 星期头（周一起）——
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                ) {
                    WD_MON_FIRST.forEach { w ->
                        Text(
                            w,
                            modifier = Modifier.weight(1f),
                            color = colors.textMuted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                Spacer(Modifier.height(2.dp))

                // —— 日期格 ——
                val first = ym.atDay(1)
                // Same Monday-based offset as in monthMap, so grid positions and map keys line up.
                // Cells outside the month are null and render as blank spacers.
                val offset = (first.dayOfWeek.value + 6) % 7 // 星期一=0
                val cells: List<LocalDate?> = (0 until 42).map { i ->
                    val d = i - offset + 1
                    if (d < 1 || d > ym.lengthOfMonth()) null else ym.atDay(d)
                }
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    // chunked(7) turns the 42 cells into six rows of seven, one per week.
                    cells.chunked(7).forEach { week ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            week.forEach { date ->
                                val cnt = date?.let { monthMap[Dates.fmt(it)]?.size ?: 0 } ?: 0
                                // monthMap lists are already sorted by priority, so take(4) shows
                                // dots for the four highest-priority tasks, while cnt still
                                // reports the full count.
                                val dotColors = date?.let { monthMap[Dates.fmt(it)]?.take(4)?.map { t -> hexColor(Prio.of(t.priority).hex) } } ?: emptyList()
                                MonthCell(
                                    date = date,
                                    today = today,
                                    selected = selected,
                                    count = cnt,
                                    dotColors = dotColors,
                                    modifier = Modifier.weight(1f),
                                    onClick = { if (date != null) selected = Dates.fmt(date) },
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // —— 选中日期标题（月视图下）——
                // Counted like the list below, so a selected day outside the displayed month still
                // shows its real count.
                val cnt = tasksOnDate(list, selected).size
                val label = Dates.withWeekday(selected)
                SectionTitle("$label · $cnt 条")
                Spacer(Modifier.height(8.dp))
            }
        }

        // —— 任务列表；滚动时折叠月历（calendarCollapsed） ——
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 90.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (mode == "month") {
                // Recomputed from the filtered list on every pass rather than read from monthMap,
                // so it works for any selected date.
                val dayList = tasksOnDate(list, selected)
                if (dayList.isEmpty()) {
                    item(content = CalendarEmptyStates.emptyDay)
                } else {
                    // Task ids serve as keys here because a single day holds each task at most
                    // once after filtering.
                    items(dayList, key = { it.id }) { t ->
                        TaskRow(t, groups, statuses, onClick = { onOpen(t) }, onToggle = { onToggle(t) })
                    }
                }
            } else {
                // 议程：今天起 60 天，按日分组
                val base = LocalDate.now()
                // Each of the 60 days runs tasksOnDate over the whole list, and days without tasks
                // are dropped before any items are emitted.
                val days = (0 until 60).map { i ->
                    val d = base.plusDays(i.toLong())
                    val ds = Dates.fmt(d)
                    ds to tasksOnDate(list, ds)
                }.filter { it.second.isNotEmpty() }

                if (days.isEmpty()) {
                    item(content = CalendarEmptyStates.emptyUpcoming)
                } else {
                    // Each day adds a header keyed "h" plus the date. A recurring task can appear
                    // on several days, so its rows are keyed by date and id together to keep
                    // LazyColumn keys unique.
                    days.forEach { (ds, dayList) ->
                        item(key = "h$ds") {
                            val label = Dates.withWeekday(ds)
                            val isToday = ds == today
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                SectionTitle(if (isToday) "今天 · $label" else label)
                                Spacer(Modifier.width(6.dp))
                                Text("${dayList.size} 条", color = colors.textMuted, fontSize = 11.sp)
                            }
                        }
                        // Example: task 7 recurring daily yields keys like date1_7 and date2_7
                        // instead of a repeated 7.
                        items(dayList, key = { "${ds}_${it.id}" }) { t ->
                            TaskRow(t, groups, statuses, onClick = { onOpen(t) }, onToggle = { onToggle(t) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MonthCell(
    date: LocalDate?,
    today: String,
    selected: String,
    count: Int,
    dotColors: List<Color>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = TodoTheme.colors
    // Padding cells still take the full 58dp height, so the weekday columns stay aligned across
    // rows.
    if (date == null) {
        Box(modifier = modifier.height(58.dp))
        return
    }
    val ds = Dates.fmt(date)
    val isToday = ds == today
    val isSel = ds == selected
    val hol = HOLIDAYS[ds]
    val dow = date.dayOfWeek.value
    // ISO day numbers put Saturday at 6 and Sunday at 7.
    val isWeekend = dow >= 6 // 周六周日 = 6/7

    val cellShape = RoundedCornerShape(Radius.sm)
    Box(
        modifier = modifier.height(58.dp).padding(2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the selected cell gets a tinted background; today is marked by its border alone.
        val bg = when {
            isSel -> colors.accent.alphaBg(0.14f)
            else -> colors.bgSurface
        }
        // Border precedence is selected, then today, then default, so a selected today shows the
        // solid accent border.
        val bd = when {
            isSel -> colors.accent
            isToday -> colors.accent.alphaBg(0.5f)
            else -> colors.border
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(cellShape)
                .background(bg)
                .border(1.dp, bd, cellShape)
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${date.dayOfMonth}",
                    color = when {
                        // Selection colour wins over the weekend mute. Bold weight is applied for
                        // both selected and today.
                        isSel -> colors.accent
                        isWeekend -> colors.textMuted
                        else -> colors.textPrimary
                    },
                    fontSize = 12.5.sp,
                    fontWeight = if (isSel || isToday) FontWeight.Bold else FontWeight.Normal,
                )
                Spacer(Modifier.weight(1f))
                if (count > 0) {
                    Text("$count", color = colors.textMuted, fontSize = 9.5.sp)
                }
            }
            // The holiday label comes from HOLIDAYS keyed by the same date string format. It is
            // limited to one ellipsized line so the cell height stays fixed.
            if (hol != null) {
                Text(
                    hol,
                    color = colors.warning,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The weighted spacer pushes the priority dots to the bottom edge of the cell whether
            // or not a holiday line is present.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // At most four dots are drawn, since the caller trims the list with take(4).
                dotColors.forEach { c ->
                    Box(
                        modifier = Modifier
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(c),
                    )
                }
            }
        }
    }
}
