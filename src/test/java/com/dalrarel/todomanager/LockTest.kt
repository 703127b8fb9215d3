/*
 * Drives the access-password flow through the real activity: setting, changing and clearing the
 * password in the More tab's dialog, locking at once, and unlocking from the lock screen. Helpers
 * read the stored AppPrefs with a blocking snapshot and poll it, because the dialogs write
 * asynchronously. Tests that need a password seed its SHA-256 hash straight into prefs. They check
 * that locks and 24-hour unlocks survive an activity recreate.
 */
package com.dalrarel.todomanager

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.Hash
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun prefs(): AppPrefs = runBlocking { app.prefs.snapshot() }

    /**
     * Polls the stored prefs for up to 10 s until the check passes.
     */
    private fun waitPrefs(check: (AppPrefs) -> Boolean) = rule.waitUntil(10_000) { check(prefs()) }

    /**
     * True when no node shows the text, so it also holds when the text was never shown.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Password 1234 stored and unlocked, as after setting it in the dialog. */
    private fun seedPassword() = runBlocking {
        app.prefs.setPasswordHash(Hash.sha256("1234")); app.prefs.unlockFor24h()
    }

    /** Opens More and scrolls the security row into view. */
    private fun openSecurity(row: String) {
        rule.tap("更多")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(row))
        rule.tap(row)
    }

    /** Types [a] and [b] into the dialog's two password boxes (emptied first) and presses 保存. */
    private fun enter(a: String, b: String) {
        // The dialog's two text fields are addressed by order: the first takes the new password
        // and the second the repeat.
        val boxes = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        listOf(a, b).forEachIndexed { i, v -> boxes[i].performTextClearance(); boxes[i].performTextInput(v) }
        rule.tap("保存")
    }

    /** Types into the lock screen's 访问密码 box (emptied first) and presses 解锁. */
    private fun unlockWith(p: String) {
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(p)
        rule.tap("解锁")
    }

    @Test fun setPasswordRefusesShortOrMismatchedAndStoresSha256() {
        rule.waitFor("今日待办")
        openSecurity("设置访问密码")
        enter("12", "12")
        rule.waitFor("密码至少 4 位")
        enter("1234", "1235")
        rule.waitFor("两次输入不一致")
        // Both refused attempts left the stored hash empty.
        assertEquals("", prefs().passwordHash)
        // Sees every stored state as it is written (Unconfined): a locked one would flash the lock screen and drop the More tab.
        val everLocked = AtomicBoolean(false)
        // Unconfined runs the collector right where each value is emitted, so even a locked state
        // that is replaced straight away is recorded.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { app.prefs.flow.collect { if (it.locked) everLocked.set(true) } }
        enter("1234", "1234")
        waitPrefs { it.passwordHash.isNotEmpty() && !it.locked }
        job.cancel()
        assertFalse("saving a new password passed through a locked state", everLocked.get())
        rule.waitFor("修改访问密码")
        assertEquals(Hash.sha256("1234"), prefs().passwordHash)
        assertTrue(gone("设置访问密码") && gone("再输入一次") && !prefs().locked)
    }

    @Test fun lockNowShowsLockScreenAtOnceAndOnNextStart() {
        seedPassword()
        rule.waitFor("今日待办")
        openSecurity("立即锁定")
        rule.waitFor("已锁定，请输入访问密码")
        assertTrue(prefs().locked && gone("今日待办"))
        // Recreating the activity shows that the locked flag is read back from storage.
        rule.activityRule.scenario.recreate()
        rule.waitFor("已锁定，请输入访问密码")
        assertTrue(gone("今日待办"))
    }

    @Test fun unlockRejectsWrongPasswordThenOpensFor24Hours() {
        runBlocking { app.prefs.setPasswordHash(Hash.sha256("1234")); app.prefs.lockNow() }
        rule.waitFor("已锁定，请输入访问密码")
        unlockWith("9999")
        rule.waitFor("密码错误")
        // Typing another character makes the 密码错误 message go away, while the app stays locked.
        rule.onNode(hasSetTextAction()).performTextInput("9")
        rule.waitUntil(5_000) { gone("密码错误") }
        assertTrue(prefs().locked)
        unlockWith("1234")
        rule.waitFor("今日待办")
        val left = prefs().unlockUntil - System.currentTimeMillis()
        // unlockUntil must lie within one minute below 24 h from now, that is between 86,340,000
        // and 86,400,000 ms ahead.
        assertTrue("unlocked for $left ms", left in (24L * 3600_000 - 60_000)..(24L * 3600_000))
        rule.activityRule.scenario.recreate()
        rule.waitFor("今日待办")
        assertTrue(gone("已锁定，请输入访问密码"))
    }

    @Test fun changeThenClearPasswordFromTheSameDialog() {
        seedPassword()
        rule.waitFor("今日待办")
        openSecurity("修改访问密码")
        enter("5678", "5678")
        waitPrefs { it.passwordHash == Hash.sha256("5678") }
        // The dialog has closed once its 再输入一次 field is no longer shown.
        rule.waitUntil(5_000) { gone("再输入一次") }
        rule.tap("修改访问密码")
        rule.tap("关闭密码")
        // Clearing resets both the hash and unlockUntil to empty and 0.
        waitPrefs { it.passwordHash.isEmpty() && it.unlockUntil == 0L }
        rule.waitFor("设置访问密码")
        assertTrue(gone("立即锁定") && gone("已锁定，请输入访问密码"))
    }
}
