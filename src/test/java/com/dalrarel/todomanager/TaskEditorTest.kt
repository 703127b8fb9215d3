/*
 * Drives the task editor through the Compose UI and checks the stored rows through
 * dao().tasksRaw(). Helpers scroll nested scrollers until a node is on screen before clicking it,
 * pick untitled header icons by their position in the row of the save button, and step the date
 * dialog's calendar forward a month at a time. The tests cover create, edit and close, delete with
 * a tombstone, and weekly, monthly and no-repeat rules.
 */
package com.dalrarel.todomanager

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import com.dalrarel.todomanager.data.RepeatRule
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.domain.Dates
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskEditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches nodes with the Button role, used to reach icon buttons that carry no text.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    private val inDialog = hasAnyAncestor(isDialog())
    /**
     * Returns deleted rows too, which is how the delete test sees deleted = 1.
     */
    private fun tasks() = runBlocking { app.db.dao().tasksRaw() }
    private fun seed(t: TaskEntity) = runBlocking { app.repo.save(t) }
    /**
     * Re-finds a node by semantics id, for nodes picked by position rather than by a matcher.
     */
    private fun byId(id: Int) = rule.onNode(SemanticsMatcher("#$id") { it.id == id })
    /**
     * Clicks the first node with the text after scrolling it into view; waitForIdle lets the
     * click's recomposition finish before the next step.
     */
    private fun edit(text: String) { rule.waitFor(text); reveal(rule.onAllNodesWithText(text)[0]).performClick(); rule.waitForIdle() }
    /** Scrolls each scrolling ancestor (innermost first) along its own axis until the node lies inside it. */
    private fun reveal(m: SemanticsNodeInteraction): SemanticsNodeInteraction {
        // Signed distance that brings [p, p+len] inside [v, v+vLen]: negative when the node starts
        // before the viewport, the overflow past its end otherwise, else 0; e.g. p = 900, len =
        // 100, v = 0, vLen = 800 gives 200.
        fun off(p: Float, len: Int, v: Float, vLen: Int) = if (p < v) p - v else maxOf(0f, p + len - (v + vLen))
        var s = m.fetchSemanticsNode().parent
        while (s != null) {
            // Re-fetched on each step, since scrolling an inner scroller moves the node.
            val n = m.fetchSemanticsNode()
            val dx = if (SemanticsProperties.HorizontalScrollAxisRange in s.config) off(n.positionInRoot.x, n.size.width, s.positionInRoot.x, s.size.width) else 0f
            val dy = if (SemanticsProperties.VerticalScrollAxisRange in s.config) off(n.positionInRoot.y, n.size.height, s.positionInRoot.y, s.size.height) else 0f
            if (dx != 0f || dy != 0f) byId(s.id).performSemanticsAction(SemanticsActions.ScrollBy) { it(dx, dy) }
            rule.waitForIdle(); s = s.parent
        }
        return m
    }
    /**
     * The first editable field is the title field in the editor.
     */
    private fun typeTitle(s: String) = rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(s)
    /** Header icon buttons left of 保存: 0 = close, 1 = trash. */
    private fun header(i: Int) {
        // Buttons whose vertical centre is within 2 px of the save text's are on the header row;
        // sorted left to right, index 0 is the leftmost.
        val y = rule.onNodeWithText("保存").fetchSemanticsNode().boundsInRoot.center.y
        byId(rule.onAllNodes(isButton).fetchSemanticsNodes().filter { abs(it.boundsInRoot.center.y - y) < 2f }
            .sortedBy { it.boundsInRoot.left }[i].id).performClick(); rule.waitForIdle()
    }
    private fun pickDate(field: String, d: LocalDate) {
        edit(field)
        // One click per month from this month to the target's; the rightmost button in the dialog
        // is the next-month arrow, and a past month gives a negative count, so no clicks.
        repeat(ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.from(d)).toInt()) { // the calendar's ▶ arrow
            byId(rule.onAllNodes(isButton and inDialog).fetchSemanticsNodes().maxBy { it.boundsInRoot.left }.id).performClick()
        }
        rule.onNode(hasText("${d.dayOfMonth}") and inDialog).performClick(); rule.waitForIdle()
    }
    /**
     * Opens the board tab and the column's new-task entry, then waits for the new-task title.
     */
    private fun openNew(column: String) { rule.tap("看板"); edit("新建到「$column」"); rule.waitFor("新建任务") }

    /**
     * From the doing column with work group, high priority, tomorrow at 18:00 and a 30-minute
     * reminder, the task is stored with status doing, no repeat rule and not deleted.
     */
    @Test fun createStoresNewTaskWithDueTimeReminderAndShowsBanner() {
        openNew("进行中")
        typeTitle("买菜")
        val tomorrow = LocalDate.now().plusDays(1)
        edit("工作"); edit("高"); pickDate("选择日期", tomorrow); edit("18:00")
        // The reminder switch is the only toggleable node in the editor.
        reveal(rule.onNode(isToggleable())).performClick(); edit("提前 30 分钟")
        edit("保存")
        rule.waitFor("已创建任务「买菜」")
        val t = tasks().single()
        assertEquals(listOf("买菜", "g_default_work", "high", "doing", Dates.fmt(tomorrow), "18:00", true, 30, null, 0),
            listOf(t.title, t.groupId, t.priority, t.status, t.dueDate, t.dueTime, t.reminder, t.reminderOffset, t.repeat, t.deleted))
        assertTrue(t.id.isNotEmpty() && t.createdAt.isNotEmpty())
    }

    @Test fun editFillsFromTaskCloseKeepsItSaveKeepsIdCreatedAtAnchorAndDoneDates() {
        // Anchored 10 days ago and done yesterday: the 11 daily cycles from day −10 to today give
        // "1 / 11".
        val anchor = Dates.addDays(Dates.today(), -10); val done = listOf(Dates.addDays(Dates.today(), -1))
        seed(TaskEntity("t1", "旧标题", createdAt = "2000-01-01T00:00:00Z", status = "doing", groupId = "g_default_work",
            repeat = RepeatRule("daily", anchorDate = anchor, doneDates = done)))
        rule.tap("看板"); edit("旧标题"); rule.waitFor("编辑任务")
        rule.waitFor("规则：每天 · 不限"); rule.waitFor("已完成 1 / 11 次", substring = true) // stats from the saved anchor
        rule.onNode(hasSetTextAction() and hasText("旧标题")).assertExists()
        // header(0) closes; the unchanged stored title proves closing discards the typed text.
        typeTitle("不会保存"); header(0)
        assertEquals("旧标题", tasks().single().title)
        edit("旧标题"); rule.waitFor("编辑任务")
        typeTitle("一二三四五六七八九十甲乙丙丁戊己") // 16 characters: capped at 15
        // No group clears groupId, and ＋ raises the interval from 1 to 2 days.
        edit("无分组"); edit("＋"); rule.waitFor("规则：每 2 天 · 不限")
        edit("保存")
        rule.waitFor("已保存修改「一二三四五六七八九十甲乙丙丁戊」")
        val t = tasks().single()
        assertEquals(listOf("t1", "2000-01-01T00:00:00Z", "一二三四五六七八九十甲乙丙丁戊", "doing", "", anchor, done, 2),
            listOf(t.id, t.createdAt, t.title, t.status, t.groupId, t.repeat?.anchorDate, t.repeat?.doneDates, t.repeat?.interval))
    }

    /**
     * The trash icon only asks; the row stays undeleted until the dialog's delete button, then it
     * is kept with deleted = 1 and hidden from the board and the all list.
     */
    @Test fun deleteAsksThenKeepsTombstoneAndLeavesLists() {
        seed(TaskEntity("t2", "倒垃圾", createdAt = Dates.isoNow()))
        rule.tap("看板"); rule.tap("倒垃圾"); rule.waitFor("编辑任务")
        header(1); rule.waitFor("删除任务？")
        assertEquals(0, tasks().single().deleted)
        rule.onNode(hasText("删除") and inDialog).performClick()
        rule.waitFor("已删除任务「倒垃圾」")
        assertEquals(1, tasks().single { it.id == "t2" }.deleted)
        rule.onNodeWithText("倒垃圾").assertDoesNotExist()
        rule.tap("全部"); rule.onNodeWithText("倒垃圾").assertDoesNotExist()
    }

    @Test fun weeklyAndMonthlyRulesShowLiveAndAreStoredThenNoRepeatClears() {
        // The 15th of next month, one calendar step away in pickDate.
        val end = LocalDate.now().plusMonths(1).withDayOfMonth(15)
        openNew("待办"); typeTitle("周会")
        // The end field shows its current text "不限", which is clicked to open its date picker.
        edit("每周"); edit("一"); edit("四"); pickDate("不限", end)
        rule.waitFor("规则：每周 一、四 · 至 ${Dates.fmt(end)} 结束"); rule.waitFor("已完成 0 / ", substring = true)
        edit("保存"); rule.waitFor("已创建任务「周会」")
        val w = tasks().single().repeat!!
        // The tapped weekdays are stored as 1 and 4, the anchor as today and the end as picked,
        // with no month days.
        assertEquals(listOf("weekly", listOf(1, 4), Dates.fmt(end), Dates.today(), emptyList<Int>()),
            listOf(w.freq, w.weekdays, w.endDate, w.anchorDate, w.monthDays))

        openNew("待办"); typeTitle("交房租")
        // Tapped 20 before 10, yet stored and shown in ascending order.
        edit("每月"); edit("20"); edit("10")
        rule.waitFor("规则：每月 10、20 日 · 不限")
        edit("保存"); rule.waitFor("已创建任务「交房租」")
        val m = tasks().single { it.title == "交房租" }
        assertEquals(listOf("monthly", listOf(10, 20)), listOf(m.repeat?.freq, m.repeat?.monthDays))

        // Choosing no repeat and saving stores the rule as null.
        rule.tap("交房租"); rule.waitFor("编辑任务"); edit("不重复"); edit("保存")
        rule.waitFor("已保存修改「交房租」")
        assertNull(tasks().single { it.title == "交房租" }.repeat)
    }
}
