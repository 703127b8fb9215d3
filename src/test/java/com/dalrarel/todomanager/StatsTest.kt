/*
 * Tests the stats tab and the pure helpers behind it. The UI test seeds tasks, opens the tab and
 * reads the scrolling list's texts in screen order, finding each number by its place next to a
 * label. The other two tests call isTaskDone, isOverdue, Recurrence.stats and trendSeries
 * directly. All dates come from day(n), n days before today.
 */
package com.dalrarel.todomanager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.dalrarel.todomanager.data.RepeatRule
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import com.dalrarel.todomanager.ui.screens.isOverdue
import com.dalrarel.todomanager.ui.screens.isTaskDone
import com.dalrarel.todomanager.ui.screens.trendSeries
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ISO yyyy-MM-dd date n days ago; a negative n gives a future date, e.g. day(-3) is three days
     * ahead.
     */
    private fun day(n: Long) = LocalDate.now().minusDays(n).toString()
    /**
     * Task "w" repeating weekly on the weekday of day(on), anchored at day(anchor), with one done
     * date per given offset; weekly(0, 21, 21, 14) recurs on today's weekday from three weeks
     * back, done 21 and 14 days ago.
     */
    private fun weekly(on: Long, anchor: Long, vararg done: Long) = TaskEntity("w", "周报", repeat = RepeatRule(
        "weekly", weekdays = listOf(Dates.weekday(day(on))), anchorDate = day(anchor), doneDates = done.map(::day)))

    /** Texts of the stats list in screen order (StatBox: value before label; DistRow: label before value). */
    private fun texts() = rule.onAllNodes(hasAnyAncestor(hasScrollAction()) and
        SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString("") }
    /**
     * Slices from the first match of a section heading, so labels that repeat in other sections
     * are not matched first; indexOf gives -1 when the heading is absent and subList then throws.
     */
    private fun texts(from: String) = texts().let { it.subList(it.indexOf(from), it.size) }
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    /**
     * Both lean on the value/label order noted above; a label that is missing or first in the list
     * makes the index fall out of range and throw.
     */
    private fun List<String>.before(label: String) = this[indexOf(label) - 1]
    private fun List<String>.after(label: String) = this[indexOf(label) + 1]

    /**
     * Of six saved tasks, the deleted and archived ones are left out of the total of 4; the
     * status, group, priority and weekly-task sections are each read after scrolling their last
     * label into view.
     */
    @Test fun statsTabShowsCountsOfLiveTasks() {
        rule.waitFor("今日待办")
        runBlocking {
            listOf(
                TaskEntity("d", "写周报", status = "done", priority = "urgent", groupId = "g_default_work"),
                TaskEntity("o", "交房租", dueDate = day(1), priority = "high", groupId = "g_default_work"),
                TaskEntity("p", "学英语", status = "doing"),
                weekly(0, 21, 21, 14),
                TaskEntity("x", "已删", status = "done", deleted = 1),
                TaskEntity("a", "已归档", status = "archived"),
            ).forEach { app.repo.save(it.copy(createdAt = Dates.isoNow())) }
        }
        rule.tap("统计")
        rule.waitFor("总任务")
        texts().let { t ->
            assertEquals(listOf("4", "1", "1", "1", "1"), listOf("总任务", "今日完成", "进行中", "已逾期", "周期任务").map { t.before(it) })
        }
        scrollTo("25%")
        // The trend range chips redraw the chart: 30 天 labels the day 29 days back, 14 天 does not.
        scrollTo("新建") // lifts the chips clear of the add button
        // substring(5) drops "yyyy-", leaving the MM-dd form of the chart's day labels; day 29 is
        // the oldest day of a 30-day range.
        val oldest = day(29).substring(5)
        assertFalse(oldest in texts())
        rule.tap("30 天")
        rule.waitFor(oldest)
        scrollTo("已暂停")
        // Slicing at the live-tasks heading keeps the five labels from matching earlier cards.
        texts("实时任务").let { t ->
            assertEquals(listOf("0", "1", "1", "0", "1"), listOf("生效中", "未来发生", "到期", "已暂停", "已完成·归档").map { t.before(it) })
        }
        scrollTo("归档 *")
        texts("状态分布").let { t -> assertEquals(listOf("2", "1", "1", "0"), listOf("待办", "进行中", "已完成", "归档 *").map { t.after(it) }) }
        scrollTo("个人")
        texts("分组分布").let { t -> assertEquals(listOf("2", "0"), listOf("工作", "个人").map { t.after(it) }) }
        scrollTo("低")
        texts("优先级分布").let { t -> assertEquals(listOf("1", "1", "2", "0"), listOf("紧急", "高", "中", "低").map { t.after(it) }) }
        scrollTo("目标")
        // The weekly task's title heads its own row, whose values stand before their labels.
        texts("周报").let { t -> assertEquals(listOf("2", "1", "3"), listOf("完成", "漏做", "目标").map { t.before(it) }) }
    }

    /**
     * weekly(2, 16) is due on the weekday two days ago; while that cycle is undone the task is not
     * done and is overdue, and adding day(2) as done flips both.
     */
    @Test fun recurringTaskIsDoneAndOverdueByItsCurrentCycle() {
        // Current cycle two days ago: overdue until it is done.
        assertEquals(listOf(false, true), weekly(2, 16).let { listOf(isTaskDone(it), isOverdue(it)) })
        assertEquals(listOf(true, false), weekly(2, 16, 2).let { listOf(isTaskDone(it), isOverdue(it)) })
        // A rule that ended stays overdue on its last cycle; a rule that starts later is not overdue.
        val ended = TaskEntity("e", "e", repeat = RepeatRule("daily", anchorDate = day(5), endDate = day(3), doneDates = listOf(day(4))))
        // Daily from day(5) to day(3) gives cycles 5, 4 and 3 days ago: total 3, done 1 (day 4),
        // overdue 2 (days 5 and 3).
        assertEquals(listOf(3, 1, 2), Recurrence.stats(ended).let { s -> listOf(s.total, s.done, s.overdue) })
        assertTrue(isOverdue(ended))
        // Anchored three days ahead, so no cycle has come yet.
        assertFalse(isOverdue(TaskEntity("f", "f", repeat = RepeatRule("daily", anchorDate = day(-3)))))
    }

    @Test fun trendCountsCreatedAndDonePerLocalDay() {
        val saved = TimeZone.getDefault()
        // UTC+8 makes local day boundaries differ from UTC ones; the finally block restores the
        // saved zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // ISO instants as Dates.isoNow writes them; 01:00 local is still the previous day in UTC.
            fun at(n: Long, h: Int) = LocalDate.now().minusDays(n).atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toString()
            val tasks = listOf(
                TaskEntity("a", "a", createdAt = at(0, 1)),
                TaskEntity("b", "b", status = "done", createdAt = at(2, 12), updatedAt = at(1, 12)),
                TaskEntity("c", "c", createdAt = at(2, 12), updatedAt = at(1, 12)),
                TaskEntity("r", "r", createdAt = at(2, 12), repeat = RepeatRule("daily", anchorDate = day(3), doneDates = listOf(day(0), day(2)))),
            )
            val trend = trendSeries(tasks, 7)
            // The series runs oldest first, from day(6) at index 0 to today at index 6, labelled
            // without the year.
            assertEquals(day(6).substring(5), trend.first().first)
            // Created per day: b, c and r were created two days ago (index 4 = 3), and a at 01:00
            // today counts today (index 6) although that instant is yesterday in UTC.
            assertEquals(listOf(0, 0, 0, 0, 3, 0, 1), trend.map { it.second })
            // Done per day: b's update one day ago (index 5), and r's done dates day(2) and day(0)
            // (indices 4 and 6); c is not done, so its update counts nothing.
            assertEquals(listOf(0, 0, 0, 0, 1, 1, 1), trend.map { it.third })
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
