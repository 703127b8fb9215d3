/*
 * Drives MainActivity under Robolectric, seeding tasks through app.repo and then checking the
 * screens by visible text, by vertical order and by rows read back from the dao. Every fixture
 * date comes from day(n), an offset from the test's start date, so the expected sections stay the
 * same whatever day the tests run. Each UI test calls seed first, so the home screen has loaded
 * before anything is saved. The last two tests call isTaskDone, isOverdue and tasksOnDate directly
 * on fixtures, without going through the UI.
 */
package com.dalrarel.todomanager

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dalrarel.todomanager.data.RepeatRule
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.ui.screens.isOverdue
import com.dalrarel.todomanager.ui.screens.isTaskDone
import com.dalrarel.todomanager.ui.screens.tasksOnDate
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The 1400dp-tall window is meant to lay out all seeded rows of the lazy lists at once, so text
 * and bounds lookups find them without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class TaskListsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val now = LocalDate.now()
    /**
     * Formats the date n days from now with Dates.fmt; for example, day(-1) is yesterday's string.
     */
    private fun day(n: Long) = Dates.fmt(now.plusDays(n))
    private val today = day(0)
    /**
     * Builds a weekly rule on the single weekday wd, counted from anchor every n weeks, with done
     * listing the dates already ticked.
     */
    private fun weekly(wd: Int, anchor: String, n: Int = 1, done: List<String> = emptyList()) =
        RepeatRule(freq = "weekly", interval = n, weekdays = listOf(wd), anchorDate = anchor, doneDates = done)
    private val overdue = TaskEntity("a", "交报告", priority = "urgent", groupId = "g_default_work", dueDate = day(-1))
    private val dueToday = TaskEntity("b", "买菜", priority = "low", assignee = "小王", dueDate = today)
    private val undated = TaskEntity("c", "Read", priority = "high")
    /**
     * Repeats on today's weekday and is anchored two weeks back, so an occurrence falls on today.
     */
    private val run = TaskEntity("d", "晨跑", repeat = weekly(Dates.weekday(today), day(-14)))
    /**
     * Archived and due today, so the lists should leave it out unless archived tasks are asked
     * for.
     */
    private val archived = TaskEntity("e", "旧账", status = "archived", dueDate = today)

    /**
     * Waits for the home heading before saving, then for the first non-archived title, because
     * archived rows are not listed; first throws when every task passed is archived.
     */
    private fun seed(vararg ts: TaskEntity) {
        rule.waitFor("今日待办")
        runBlocking { ts.forEach { app.repo.save(it) } }
        rule.waitFor(ts.first { it.status != "archived" }.title)
    }
    /**
     * Top edge in root coordinates of the first node with this text; the unmerged tree reaches
     * texts inside merged rows.
     */
    private fun top(text: String) =
        rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().first().boundsInRoot.top
    /**
     * Passes only when the tops are non-decreasing in the order the texts are given.
     */
    private fun inOrder(vararg texts: String) = texts.map(::top).let { assertEquals(it.sorted(), it) }
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Limits the match to clickable nodes so a chip is chosen over plain text with the same label,
     * and i picks among the remaining duplicates.
     */
    private fun tapClickable(text: String, i: Int = 0) =
        rule.onAllNodes(hasText(text) and hasClickAction())[i].performClick().also { rule.waitForIdle() }
    /**
     * Clicks the clickable node that sits beside the title, which is the row's tick control.
     */
    private fun tick(title: String) = rule.onNode(hasClickAction() and hasAnySibling(hasText(title)), true).performClick()
    /**
     * Takes the first text field on screen to be the search box.
     */
    private fun search(k: String) = rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(k)
    /**
     * In the calendar test, index 0 goes to the previous month and 1 to the next.
     */
    private fun arrow(i: Int) = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[i]
    /**
     * Reads the stored row straight from the dao, so the assertions check persisted state rather
     * than the screen.
     */
    private fun task(id: String) = runBlocking { app.db.dao().tasksRaw() }.first { it.id == id }

    @Test fun todayPutsEachTaskInItsSectionAndTypeChipNarrows() {
        // due before start (editor allows it): overdue only, not also in 今天 (duplicate lazy key)
        seed(overdue, dueToday, undated, run, archived, TaskEntity("f", "倒排", dueDate = day(-1), startDate = day(1)))
        // Six tasks are seeded; the archived one is not counted, leaving 5.
        rule.waitFor("共 5 条，当前显示 5 条", substring = true)
        // Expects a and f under overdue, b and the recurring run under today, and c under undated.
        inOrder("逾期 · 2", "交报告", "今天 · 2", "晨跑", "未安排日期 · 1", "Read")
        inOrder("逾期 · 2", "倒排", "今天 · 2", "买菜", "未安排日期 · 1")
        rule.onNodeWithText("旧账").assertDoesNotExist()
        // The recurring-type chip narrows the list to run alone, so only the today section remains
        // and it holds 1.
        tapClickable("循环任务")
        rule.waitFor("当前显示 1 条", substring = true)
        listOf("今天 · 1", "晨跑").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("逾期 · 2", "买菜", "Read").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun rowShowsBadgesGroupAndDateAndOpensEditor() {
        seed(overdue, run)
        // The repeat label takes the character of the weekday string at index
        // Dates.weekday(today).
        listOf("紧急", "工作", "昨天", "🔁 每周 ${"日一二三四五六"[Dates.weekday(today)]}", "今天")
            .forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        rule.tap("交报告")
        rule.waitFor("编辑任务")
        rule.onAllNodes(hasSetTextAction())[0].assert(hasText("交报告"))
    }

    @Test fun tickingMovesOneOffAndRecurringToDoneTodayAndBack() {
        seed(dueToday, run)
        // Each tick moves one more task into the done-today section, whose count goes from 1 to 2.
        tick("买菜"); rule.waitFor("今日已完成 · 1"); tick("晨跑"); rule.waitFor("今日已完成 · 2")
        rule.waitFor("今天没有待办，轻松一下")
        assertEquals("done", task("b").status)
        assertEquals(listOf(today) to "todo", task("d").repeat!!.doneDates to task("d").status)
        // Ticking again reverses both, so the done section disappears and both tasks return to
        // today.
        tick("买菜"); rule.waitFor("今日已完成 · 1"); tick("晨跑"); rule.waitFor("今天 · 2")
        gone("今日已完成 · 1")
        assertEquals("todo" to emptyList<String>(), task("b").status to task("d").repeat!!.doneDates)
    }

    @Test fun allTasksSearchSortChipsAndClear() {
        seed(overdue, dueToday, undated, run, archived)
        // The all view leaves archived out by default, which gives 4 of the 5 seeded tasks.
        rule.tap("全部"); rule.waitFor("共 4 条")
        inOrder("交报告", "买菜", "Read")
        tapClickable("按优先级"); inOrder("交报告", "Read", "晨跑", "买菜")
        // The query has different letter case and a trailing space and should still match "Read".
        search("READ "); rule.waitFor("共 1 条")
        // The search also matches the assignee field, not only titles.
        search("小王"); rule.waitFor("共 1 条"); rule.onNodeWithText("买菜").assertExists()
        search("zzz"); rule.waitFor("没有符合条件的任务")
        rule.tap("清除筛选"); rule.waitFor("共 4 条"); gone("清除筛选")
        // Including archived tasks brings the count to 5; clear then keeps that count.
        tapClickable("含归档"); rule.waitFor("共 5 条")
        tapClickable("循环任务"); rule.waitFor("共 1 条")
        rule.tap("清除筛选"); rule.waitFor("共 5 条")
    }

    @Test fun boardColumnNewOpensEditorWithThatStatus() {
        seed(overdue, archived)
        rule.tap("看板"); rule.waitFor("旧账")
        // Scrolls first because the board column may sit outside the visible width.
        rule.onNodeWithText("新建到「进行中」").performScrollTo().performClick()
        rule.waitFor("新建任务")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("写周报")
        rule.tap("保存")
        rule.waitUntil(5_000) { runBlocking { app.db.dao().tasksRaw() }.any { it.title == "写周报" } }
        assertEquals("doing", runBlocking { app.db.dao().tasksRaw() }.first { it.title == "写周报" }.status)
    }

    @Test fun calendarMovesMonthsAndListsChosenDay() {
        seed(dueToday, run)
        val ym = YearMonth.now()
        rule.tap("日历"); rule.waitFor("${Dates.withWeekday(today)} · 2 条")
        arrow(1).performClick()
        val next = ym.plusMonths(1)
        rule.waitFor("${next.year} 年 ${next.monthValue} 月")
        // Any seven consecutive days contain each weekday once, so days 10 to 16 of next month
        // give one d on run's weekday, and d+1 stays within that month.
        val d = (10..16).map { next.atDay(it) }.first { Dates.weekday(Dates.fmt(it)) == Dates.weekday(today) }
        rule.onNodeWithText("${d.dayOfMonth}", useUnmergedTree = true).performClick()
        rule.waitFor("${Dates.withWeekday(Dates.fmt(d))} · 1 条"); rule.onNodeWithText("晨跑").assertExists()
        rule.onNodeWithText("${d.dayOfMonth + 1}", useUnmergedTree = true).performClick()
        rule.waitFor("这天没有安排"); rule.onNodeWithText("晨跑").assertDoesNotExist()
        // After d is reselected, moving back a month keeps d selected and keeps its count header.
        rule.onNodeWithText("${d.dayOfMonth}", useUnmergedTree = true).performClick()
        arrow(0).performClick()
        rule.waitFor("${ym.year} 年 ${ym.monthValue} 月")
        rule.waitFor("${Dates.withWeekday(Dates.fmt(d))} · 1 条")
        tapClickable("今天"); rule.waitFor("${Dates.withWeekday(today)} · 2 条")
        tapClickable("议程"); rule.waitFor("今天 · ${Dates.withWeekday(today)}")
    }

    @Test fun recurringTaskIsDoneByItsCycleAndOverdueWhenTheCycleIsMissed() {
        // The weekly occurrence was yesterday and doneDates is empty, so the status of done should
        // not count: the task is not done and is overdue.
        val missed = TaskEntity("w", "w", status = "done", repeat = weekly(Dates.weekday(day(-1)), day(-14)))
        assertEquals(false to true, isTaskDone(missed) to isOverdue(missed))
        // Ticking yesterday's date completes that cycle, so the task is done and no longer
        // overdue.
        val ticked = missed.copy(repeat = missed.repeat!!.copy(doneDates = listOf(day(-1))))
        assertEquals(true to false, isTaskDone(ticked) to isOverdue(ticked))
        assertEquals(false, isOverdue(run))
        assertEquals(listOf(true, false, false, false),
            listOf(overdue, overdue.copy(status = "done"), dueToday, undated).map(::isOverdue))
    }

    @Test fun tasksOnDateCoversRangeAndWeeklyIntervalSkipsArchivedAndSortsByPriority() {
        // The start date lies after the due date; the test expects days 2 to 4 to count as
        // covered.
        val range = TaskEntity("r", "r", priority = "low", startDate = day(4), dueDate = day(2))
        val urgent = TaskEntity("u", "u", priority = "urgent", dueDate = day(2))
        val all = listOf(range, urgent, archived.copy(dueDate = day(2)), urgent.copy(id = "x", deleted = 1))
        // The archived and deleted copies due on day 2 are left out, and urgent comes before low.
        assertEquals(listOf("u", "r"), tasksOnDate(all, day(2)).map { it.id })
        // Days 1 and 5 fall outside the 2 to 4 range, and days 3 and 4 are inside it.
        assertEquals(listOf(false, true, true, false), listOf(1L, 3L, 4L, 5L).map { tasksOnDate(all, day(it)).isNotEmpty() })
        val biweekly = listOf(run.copy(repeat = weekly(Dates.weekday(today), today, n = 2)))
        // With interval 2 and the anchor on today, days 0 and 14 are expected to match, while day
        // 7 falls in the skipped week.
        assertEquals(listOf(true, false, false, true), listOf(0L, 1L, 7L, 14L).map { tasksOnDate(biweekly, day(it)).isNotEmpty() })
    }
}
