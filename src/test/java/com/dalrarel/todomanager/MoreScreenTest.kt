/*
 * UI tests for the More tab: theme and app name, and adding, editing and deleting groups and
 * statuses. Rows are found by scrolling the More list to a label. Buttons in a row are matched as
 * chips whose vertical centre lies within 2 px of that label, because texts such as × and 编辑
 * repeat on every row. Waits watch the screen or the database. Stored prefs are read with a
 * blocking snapshot.
 */
package com.dalrarel.todomanager

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.TextLayoutResult
import com.dalrarel.todomanager.data.TaskEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val inDialog = hasAnyAncestor(isDialog())
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    /**
     * Excludes editable text fields, so a label match is not hit by an input box that shows the
     * same text.
     */
    private val notField = SemanticsMatcher.keyNotDefined(SemanticsActions.SetText)
    private fun prefs() = runBlocking { app.prefs.snapshot() }
    private fun groups() = runBlocking { app.db.dao().groupsRaw() }
    private fun statuses() = runBlocking { app.repo.statusesFlow.first() }

    private fun more(scrollTo: String) {
        rule.tap("更多")
        // Scrolling to index 0 first makes the search start from the top, wherever an earlier test
        // step left the list.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0).performScrollToNode(hasText(scrollTo)); rule.waitForIdle()
    }
    /**
     * Reads the text colour from the node's text layout result. Comparing it shows whether the
     * theme change has reached the header.
     */
    private fun textColor(text: String) = rule.onNode(hasText(text) and notField).fetchSemanticsNode().let { n ->
        val out = mutableListOf<TextLayoutResult>(); n.config[SemanticsActions.GetTextLayoutResult].action!!(out)
        out[0].layoutInput.style.color
    }
    private fun SemanticsNode.cy() = positionInRoot.y + size.height / 2f
    /** The chip [chip] in the same row as the non-editable text [label], if any. */
    private fun chipInRow(label: String, chip: String): SemanticsNode? {
        // Returns null when the label is absent, and also when no chip with that text has its
        // centre within 2 px of the label's centre.
        val y = rule.onAllNodes(hasText(label) and notField).fetchSemanticsNodes().firstOrNull()?.cy() ?: return null
        return rule.onAllNodesWithText(chip).fetchSemanticsNodes().firstOrNull { kotlin.math.abs(it.cy() - y) < 2f }
    }
    private fun tapInRow(label: String, chip: String) {
        val id = chipInRow(label, chip)!!.id
        // The click is matched by semantics id, because the chip's text alone matches several
        // rows.
        rule.onNode(SemanticsMatcher("id") { it.id == id }).performClick(); rule.waitForIdle()
    }
    /** Waits for [cond], letting Compose and the main looper go idle between checks. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    private fun shown(text: String) = rule.onAllNodes(hasText(text) and notField).fetchSemanticsNodes().isNotEmpty()
    private fun dialogSave() { rule.onNode(hasText("保存") and inDialog).performClick(); rule.waitForIdle() }
    private fun dialogName(s: String) = rule.onNode(hasSetTextAction() and inDialog).performTextReplacement(s)

    // Waits watch the screen; DataStore is read once at the end.
    @Test fun themeAndNameAreStoredAndShown() {
        more("应用名称")
        val dark = textColor("TODO-QIU")
        // The switch to the light theme is detected by the header colour changing from its dark
        // value.
        rule.tap("浅色"); until { textColor("TODO-QIU") != dark }
        val name = rule.onAllNodes(hasSetTextAction())[0]
        name.performTextClearance(); rule.waitForIdle()
        name.assert(hasText("")) // a cleared field stays empty to type into, while the default shows
        assertTrue(shown("TODO-QIU"))
        name.performTextInput("我的待办"); until { shown("我的待办") }
        // Both values are read from storage only once, after the screen has shown them.
        assertEquals(listOf("light", "我的待办"), prefs().let { listOf(it.theme, it.appName) })
    }

    @Test fun groupAddEditDeleteMovesItsTaskToNoGroup() {
        rule.waitUntil(5_000) { groups().size == 2 }
        more("＋ 新分组"); rule.tap("＋ 新分组")
        dialogSave(); rule.onNodeWithText("新分组").assertExists() // blank name: nothing saved, dialog stays
        dialogName("学习")
        // The colour circles are the clickable nodes in the dialog that are neither buttons nor
        // text fields. Choosing the third must save #f59e0b.
        val circles = rule.onAllNodes(hasClickAction() and inDialog and !isButton and !hasSetTextAction()).fetchSemanticsNodes()
        rule.onNode(SemanticsMatcher("colour 3") { it.id == circles[2].id }).performClick()
        dialogSave()
        until { groups().size == 3 }
        val g = groups().single { it.name == "学习" }
        assertEquals("#f59e0b", g.color)
        runBlocking { app.repo.save(TaskEntity("t1", "背单词", groupId = g.id)) }
        // more throws while the row is not in the list yet, so runCatching turns that into another
        // poll. The group's task count chip reads 1.
        until { runCatching { more("学习") }.isSuccess && chipInRow("学习", "1") != null }
        tapInRow("学习", "编辑"); rule.waitFor("编辑分组")
        dialogName("学习小组"); dialogSave()
        until { groups().any { it.name == "学习小组" } && runCatching { more("学习小组") }.isSuccess }
        // Renaming keeps the group's id.
        assertEquals(listOf(g.id, "学习小组"), groups().single { it.name == "学习小组" }.let { listOf(it.id, it.name) })

        tapInRow("学习小组", "×")
        // Deletion marks the group with deleted == 1 rather than removing it, and moves its task
        // to groupId "".
        until { groups().single { it.id == g.id }.deleted == 1 && runBlocking { app.db.dao().tasksRaw() }.single().groupId == "" }
        until { !shown("学习小组") }
        rule.waitFor("已删除分组「学习小组」，其任务已移至无分组")
    }

    @Test fun statusAddAndDeleteFollowOnBoardAndArchiveStaysFixed() {
        more("＋ 新状态"); rule.tap("＋ 新状态")
        dialogSave(); rule.onNodeWithText("新状态").assertExists() // blank label: nothing saved
        // The stored status list is still empty before the first save.
        assertEquals(emptyList<Any>(), statuses())
        dialogName("搁置"); dialogSave()
        until { statuses().any { it.label == "搁置" } }
        // Once a status is added, the stored list holds the five built-in ids in order, with the
        // new one last.
        assertEquals(listOf("todo", "doing", "done", "review", "archived"), statuses().dropLast(1).map { it.id })
        // The board offers a create button for the new column.
        rule.tap("看板"); until { shown("新建到「搁置」") }

        more("搁置"); tapInRow("搁置", "×")
        until { statuses().none { it.label == "搁置" } }
        rule.tap("看板"); until { shown("新建到「待办」") && !shown("新建到「搁置」") }
        // The archive row must have no × chip.
        more("归档"); assertNull("归档 is fixed: no ×", chipInRow("归档", "×"))
    }
}
