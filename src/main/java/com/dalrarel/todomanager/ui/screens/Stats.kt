/*
 * Builds the statistics screen from the task, group and status lists, showing overview counts, a
 * completion ring, a daily trend chart, status, group and priority breakdowns, and one card per
 * recurring task. StatsScreen first narrows tasks to `live` (not deleted, not archived), and every
 * section derives its counts from that list. trendSeries turns `live` into one (label, created,
 * completed) triple per day, which GroupedBars draws as paired bars. The only UI state is
 * `trendDays`: tapping a range chip changes it, which recomputes the trend through its remember
 * keys. SectionCard, StatBox, DistRow and DoughnutChart are drawing helpers that only render the
 * numbers they are given.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.ARCHIVED_STATUS_ID
import com.dalrarel.todomanager.data.DONE_STATUS_ID
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.Radius
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.theme.TodoTheme
import com.dalrarel.todomanager.ui.theme.alphaBg
import com.dalrarel.todomanager.ui.theme.hexColor

import java.time.Instant
import java.time.ZoneId
import java.util.Date

/** 统计页面：概览、完成率、完成趋势、分布与周期任务。 */
@Composable
fun StatsScreen(
    tasks: List<TaskEntity>,
    groups: List<GroupEntity>,
    statuses: List<StatusDef>,
    modifier: Modifier = Modifier,
) {
    val colors = TodoTheme.colors
    // Day range for the trend chart, 14 by default; the chips in the trend card set it to 7, 14 or
    // 30, and it is a key of the `trend` remember, so changing it rebuilds the series.
    var trendDays by remember { mutableStateOf(14) }

    // Recomputed only when `tasks` changes; every later count reads this list, so deleted tasks
    // (deleted != 0) and archived ones are left out of all sections.
    val live = remember(tasks) { tasks.filter { it.deleted == 0 && it.status != ARCHIVED_STATUS_ID } }
    val total = live.size
    val done = live.count { isTaskDone(it) }
    val overdue = live.count { isOverdue(it) }
    val inProgress = live.count { it.status == "doing" }
    val recurringTasks = live.filter { Recurrence.isRecurring(it) }
    // The total of 0 case shows 0%; otherwise the ratio is rounded to a whole percent, e.g. 1 done
    // of 3 gives 33.33, rounded to 33.
    val completion = if (total == 0) 0 else Math.round(done.toFloat() / total * 100)

    // Keyed on both `live` and `trendDays`, so the daily scan over all tasks runs again only when
    // the list or the selected range changes.
    val trend = remember(live, trendDays) { trendSeries(live, trendDays) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 概览
        item {
            val cols = TodoTheme.colors
            SectionCard("概览") {
                Row(modifier = Modifier.fillMaxWidth()) {
                    StatBox(total.toString(), "总任务", cols.textPrimary, Modifier.weight(1f))
                    StatBox(total.toString(), "总实例", cols.textSecondary, Modifier.weight(1f))
                    StatBox(done.toString(), "今日完成", cols.success, Modifier.weight(1f))
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    StatBox(inProgress.toString(), "进行中", cols.warning, Modifier.weight(1f))
                    StatBox(overdue.toString(), "已逾期", cols.danger, Modifier.weight(1f))
                    StatBox(recurringTasks.size.toString(), "周期任务",
                        cols.accent, Modifier.weight(1f))
                }
                // The extra row appears only when at least one group exists, and shows the name of
                // the first group in list order.
                if (groups.isNotEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        StatBox(groups.first().name, "默认分组", cols.accent, Modifier.weight(1f))
                    }
                }
            }
        }
        // 完成率
        item {
            SectionCard("完成率") {
                // Two slices that always sum to 100, done and the rest, e.g. 33 and 67; with no
                // tasks the slices are 0 and 100, so the ring is drawn entirely in bgActive.
                DoughnutChart(
                    centerText = "$completion%",
                    slices = listOf(DonutSlice(completion.toFloat(), colors.success),
                        DonutSlice((100 - completion).toFloat(), colors.bgActive)),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // 完成趋势
        item {
            SectionCard("完成趋势", action = {
                Row {
                    // The chip whose value equals `trendDays` is highlighted; tapping any chip
                    // writes its value into the state, with no ripple.
                    listOf(7, 14, 30).forEach { d ->
                        val active = trendDays == d
                        Box(
                            modifier = Modifier.padding(horizontal = 2.dp)
                                .background(if (active) colors.accent.alphaBg() else Color.Transparent,
                                    RoundedCornerShape(6.dp))
                                .clickableNoRipple { trendDays = d }
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text("$d 天", color = if (active) colors.accent else colors.textMuted,
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }) {
                // The bar colours use the same alpha as the legend dots below, so each legend dot
                // matches its bar series.
                GroupedBars(
                    data = trend,
                    colorA = colors.accent.copy(alpha = 0.75f),
                    colorB = colors.success.copy(alpha = 0.9f),
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                )
                Row {
                    LegendDot("新建", colors.accent.copy(alpha = 0.75f))
                    Spacer(Modifier.width(12.dp))
                    LegendDot("完成", colors.success.copy(alpha = 0.9f))
                }
            }
        }
        // 实时任务
        item {
            val cols = TodoTheme.colors
            // Both "active" and "future" count only non-recurring tasks that are neither done nor
            // paused, split by whether the task falls on today. Future also leaves out overdue tasks,
            // while the overdue count includes recurring ones.
            val today = Dates.today()
            val activeCount = live.count { !Recurrence.isRecurring(it) && !isTaskDone(it) && it.status != "paused" && Recurrence.fallsOn(it, today) }
            val futureCount = live.count { !Recurrence.isRecurring(it) && !isTaskDone(it) && it.status != "paused" && !Recurrence.fallsOn(it, today) && !isOverdue(it) }
            val overdueCount = live.count { isOverdue(it) }
            val pausedCount = live.count { it.status == "paused" }
            // Counts only tasks whose status is exactly DONE_STATUS_ID; archived tasks are already
            // excluded from `live`.
            val doneCount = live.count { it.status == DONE_STATUS_ID }
            SectionCard("实时任务") {
                Text("$activeCount", color = cols.warning, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // `%tR` formats the current Date as 24-hour HH:mm, taken when this item is
                // composed.
                Text("个任务正在生效 · 当前时间 ${String.format("%tR", Date())}",
                    color = cols.textMuted, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    StatBox("$activeCount", "生效中", cols.warning, Modifier.weight(1f))
                    StatBox("$futureCount", "未来发生", cols.info, Modifier.weight(1f))
                    StatBox("$overdueCount", "到期", cols.danger, Modifier.weight(1f))
                    StatBox("$pausedCount", "已暂停", cols.textMuted, Modifier.weight(1f))
                    StatBox("$doneCount", "已完成·归档", cols.success, Modifier.weight(1f))
                }
            }
        }
        // 状态分布
        item {
            SectionCard("状态分布") {
                // The largest per-status count becomes the shared denominator for every DistRow,
                // so the busiest status fills its bar; it falls back to 0 when there are no
                // statuses. The done status is counted with isTaskDone, the same rule the rows
                // below use.
                val maxStatus = statuses.maxOfOrNull { st ->
                    if (st.id == DONE_STATUS_ID) live.count { isTaskDone(it) } else live.count { it.status == st.id }
                } ?: 0
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    statuses.forEach { st ->
                        val count = if (st.id == DONE_STATUS_ID) live.count { isTaskDone(it) }
                        else live.count { it.status == st.id }
                        // Fixed statuses get a " *" suffix; a status colour that hexColor cannot
                        // use falls back to the theme accent.
                        DistRow(st.label + if (st.fixed) " *" else "",
                            count, maxStatus, hexColor(st.color, TodoTheme.colors.accent))
                    }
                }
            }
        }
        // 分组分布
        if (groups.isNotEmpty()) {
            item {
                // Same scaling as the status breakdown; tasks whose groupId matches none of the
                // groups are not counted in any row.
                val maxGroup = groups.maxOfOrNull { g -> live.count { it.groupId == g.id } } ?: 0
                SectionCard("分组分布") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        groups.forEach { g ->
                            DistRow(g.name, live.count { it.groupId == g.id }, maxGroup,
                                hexColor(g.color, colors.accent))
                        }
                    }
                }
            }
        }
        // 优先级分布
        item { PriorityItem(live) }
        // 周期任务概览
        item {
            SectionCard("周期任务概览") {}
        }
        if (recurringTasks.isEmpty()) {
            item {
                Text("暂无周期任务", color = TodoTheme.colors.textMuted, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    textAlign = TextAlign.Center)
            }
        } else {
            // One card per recurring task, in the order of `recurringTasks`.
            items(recurringTasks.size) { idx ->
                val task = recurringTasks[idx]
                val r = Recurrence.normalize(task.repeat)
                // Missed dates are the past occurrences Recurrence.stats finds not done.
                val missed = Recurrence.stats(task).overdue
                // Target is done dates plus missed occurrences, e.g. 5 done dates and 2 missed
                // give a target of 7.
                val target = r.doneDates.size + missed
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = colors.bgSurface),
                    shape = RoundedCornerShape(Radius.md),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(task.title, color = colors.textPrimary,
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text(Recurrence.describe(task.repeat), color = colors.accent, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        ThreeStats(r.doneDates.size.toString(), "完成",
                            missed.toString(), "漏做", "$target", "目标",
                            completeColor = colors.success,
                            modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** 每天一组：(日期标签, 新建数, 完成数)，从最早一天到今天。 */
internal fun trendSeries(live: List<TaskEntity>, trendDays: Int): List<Triple<String, Int, Int>> {
    // Offsets run from trendDays - 1 down to 0, so the list starts with the oldest day and ends
    // with today; for 7 days the days are today-6 through today. A trendDays of 0 gives an empty
    // list, and GroupedBars then draws nothing.
    val today = Dates.today()
    return (0 until trendDays).reversed().map { i ->
        val ds = Dates.addDays(today, -i.toLong())
        // createdAt and updatedAt are UTC instants (Dates.isoNow), so each is read as a local
        // date before it is compared with the local day ds.
        val added = live.count { localDay(it.createdAt) == ds }
        // A recurring task counts on a day if that day is in its doneDates. A non-recurring task
        // counts only if its status is DONE_STATUS_ID and its last update fell on that local day,
        // so the update time stands in for the completion day.
        val completed = live.count {
            if (Recurrence.isRecurring(it)) {
                ds in Recurrence.normalize(it.repeat).doneDates
            } else it.status == DONE_STATUS_ID && localDay(it.updatedAt) == ds
        }
        // Drops the first five characters of the formatted date, leaving the month-day part of a
        // yyyy-MM-dd text as the axis label.
        val label = Dates.fmt(Dates.parse(ds)!!).substring(5)
        Triple(label, added, completed)
    }
}

/** Local yyyy-MM-dd of a stored timestamp; text that toMillis cannot read keeps its first 10 characters. */
private fun localDay(ts: String): String = TaskEntity.toMillis(ts).let { ms ->
    if (ms > 0) Dates.fmt(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()) else ts.take(10)
}

/** 图例：小圆点 + 文字。 */
@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(5.dp))
        Text(label, color = TodoTheme.colors.textSecondary, fontSize = 11.sp)
    }
}

/** 分组柱状图：每个数据点画 A、B 两根并列柱子，下方为日期标签。 */
@Composable
private fun GroupedBars(
    data: List<Triple<String, Int, Int>>,
    colorA: Color,
    colorB: Color,
    modifier: Modifier = Modifier,
) {
    val c: TodoColors = TodoTheme.colors
    // With no data, the function returns before the canvas and the label row, so nothing is drawn
    // at all.
    if (data.isEmpty()) return
    // The scale is the largest value of either series, at least 1, so division is always safe and
    // an all-zero range draws no bars; e.g. a peak day with 3 created and 5 completed gives 5, and
    // a bar of 5 reaches the full chart height.
    val maxV = maxOf(1, data.maxOfOrNull { maxOf(it.second, it.third) } ?: 1)
    // 数据点较多时只隔几个显示标签
    val labelStep = if (data.size <= 10) 1 else if (data.size <= 16) 2 else 5

    Canvas(modifier) {
        val w = size.width
        // 底部留出 16dp
        val chartH = size.height - 16.dp.toPx()
        // Each day gets an equal slot. For example, 300 px over 14 days gives a slot of about 21.4
        // px, bars about 6.9 px wide (never under 2 px) and a gap of about 1.3 px.
        val slot = w / data.size
        val barW = (0.32f * slot).coerceAtLeast(2f)
        val gap = slot * 0.06f
        drawLine(c.border, Offset(0f, chartH), Offset(w, chartH), strokeWidth = 1.4f)
        // Three faint gridlines at one, two and three quarters of the chart height, above the
        // solid baseline.
        for (i in 1 until 4) {
            val y = chartH - chartH * i / 4f
            drawLine(c.border.copy(alpha = 0.4f), Offset(0f, y), Offset(w, y), strokeWidth = 0.8f)
        }
        data.forEachIndexed { i, (_, a, b) ->
            val cx = i * slot + slot / 2f
            val maxF = maxV.toFloat()
            val hA = a / maxF * chartH
            val hB = chartH * (b / maxF)
            val r = 0.35f * barW
            val radius = CornerRadius(r, r)
            // Zero values draw no bar; non-zero heights are raised to at least 2 px, so a count
            // that is small relative to the peak stays visible.
            if (a > 0) {
                drawRoundRect(
                    color = colorA,
                    topLeft = Offset(cx - barW - gap / 2f, chartH - hA),
                    size = Size(barW, hA.coerceAtLeast(2f)),
                    cornerRadius = radius,
                )
            }
            if (b > 0) {
                drawRoundRect(
                    color = colorB,
                    topLeft = Offset(cx + gap / 2f, chartH - hB),
                    size = Size(barW, hB.coerceAtLeast(2f)),
                    cornerRadius = radius,
                )
            }
        }
    }
    // Each label takes weight 1, so the labels line up with the equal-width slots of the canvas
    // above.
    Row(modifier = Modifier.fillMaxWidth()) {
        data.forEachIndexed { i, (label) ->
            Text(
                if (i % labelStep == 0) label else "",
                modifier = Modifier.weight(1f),
                color = c.textMuted,
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/** 分布行：名称、数量与按最大值比例绘制的进度条。 */
@Composable
internal fun DistRow(label: String, value: Int, max: Int, color: Color) {
    val c = TodoTheme.colors
    // A bar's share of the largest value, e.g. 3 of 4 gives 0.75; a max of 0 gives an empty bar,
    // and the fill width is clamped to 0..1 below.
    val frac = if (max <= 0) 0f else value.toFloat() / max
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = c.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(value.toString(), color = c.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(5.dp))
        // The bgActive track always spans the full width; the inner box covers `frac` of it in the
        // row's colour.
        Box(
            modifier = Modifier.fillMaxWidth().height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(c.bgActive),
        ) {
            Box(
                Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(color)
            )
        }
    }
}

/** 分区卡片：标题（可带右侧操作）与内容。 */
@Composable
private fun SectionCard(
    title: String,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The title row, with the optional trailing action, sits above the content, and every child of
    // the column is spaced 8dp apart.
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(title, trailing = action)
            content()
        }
    }
}

/** 统计格：上方数值、下方名称。 */
@Composable
private fun StatBox(value: String, label: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Values are cut to one line with an ellipsis, because some callers pass text such as a
        // group name rather than a number.
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Text(label, color = TodoTheme.colors.textMuted, fontSize = 11.sp, maxLines = 1)
    }
}

/** 三格统计：完成、漏做、目标。 */
@Composable
private fun ThreeStats(
    v1: String, l1: String,
    v2: String, l2: String,
    v3: String, l3: String,
    completeColor: Color,
    modifier: Modifier = Modifier,
) {
    val c = TodoTheme.colors
    // Three equal-width cells: the first uses completeColor, the second the danger colour and the
    // third the primary text colour.
    Row(modifier) {
        StatBox(v1, l1, completeColor, Modifier.weight(1f))
        StatBox(v2, l2, c.danger, Modifier.weight(1f))
        StatBox(v3, l3, c.textPrimary, Modifier.weight(1f))
    }
}

/** 环形图的一段：数值与颜色。 */
private data class DonutSlice(val value: Float, val color: Color)

/** 环形图：每段按数值占总和的比例画一段圆弧，从正上方顺时针排列，中间显示文字。 */
@Composable
private fun DoughnutChart(centerText: String, slices: List<DonutSlice>, modifier: Modifier = Modifier) {
    /**
     * Slice values are summed as Double, then converted back to Float for the arc maths.
     */
    val total = slices.sumOf { it.value.toDouble() }.toFloat()
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(140.dp)) {
            // A total of zero or less draws no arcs.
            if (total <= 0f) return@Canvas
            val stroke = 18.dp.toPx()
            // The stroke is centred on the arc path, so the diameter is reduced by one stroke
            // width to keep it inside the canvas; in the 140dp box that leaves 122dp.
            val d = size.minDimension - stroke
            val topLeft = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            // -90° is the top of the circle, and positive sweeps run clockwise; e.g. a slice of 33
            // out of 100 sweeps 118.8°.
            var start = -90f
            slices.forEach { s ->
                val sweep = s.value / total * 360f
                drawArc(s.color, start, sweep, useCenter = false, topLeft = topLeft,
                    size = Size(d, d), style = Stroke(width = stroke))
                // Each slice starts where the previous one ended, so slices summing to the total
                // close the ring exactly.
                start += sweep
            }
        }
        Text(centerText, color = TodoTheme.colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** 无点击水波纹的 clickable。 */
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
