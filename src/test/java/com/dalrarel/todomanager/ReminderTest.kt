package com.dalrarel.todomanager

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.notify.Notifier
import com.dalrarel.todomanager.notify.ReminderWorker
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * Launches MainActivity for each test; rule.activity is also where the last permission request
     * is read.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The !! fails at once if the service is missing, instead of passing null into shadowOf.
     */
    private val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Lists the notifications currently posted; nm.cancelAll() empties it, which lets a later poll
     * be checked for new posts only.
     */
    private fun posted(): List<Notification> = shadowOf(nm).allNotifications
    /**
     * runBlocking turns the suspend snapshot into a plain call, so it can sit inside waitUntil
     * conditions.
     */
    private fun prefs(): AppPrefs = runBlocking { app.prefs.snapshot() }
    /**
     * Without this grant, the test-notification button asks for permission instead of posting.
     */
    private fun allow() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    /**
     * get() blocks on the future; mapping to states lets tests check for ENQUEUED however many
     * entries the unique work has.
     */
    private fun pollStates() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("todo_reminder_poll").get().map { it.state }

    /** One run of the reminder poll, to completion. */
    private fun poll() = assertEquals(
        androidx.work.ListenableWorker.Result.success(),
        TestListenableWorkerBuilder<ReminderWorker>(app).build().startWork().get(),
    )

    /** A reminder task due [minutes] from now with the default 15-minute offset; returns its "date time". */
    private fun seed(id: String, minutes: Long, reminder: Boolean = true, deleted: Int = 0): String {
        // Date and time both come from the shifted value, so a due time past midnight carries the
        // next day's date.
        val due = LocalDateTime.now().plusMinutes(minutes)
        val date = due.toLocalDate().toString()
        // HH:mm drops seconds, so the stored time can be up to a minute earlier than due.
        val time = due.format(DateTimeFormatter.ofPattern("HH:mm"))
        // With offset 15, a task due now+10 has its trigger at now−5, and one due now+5 has it at
        // now−10.
        runBlocking { app.repo.save(TaskEntity(id = id, title = id, dueDate = date, dueTime = time, reminder = reminder, reminderOffset = 15, deleted = deleted)) }
        return "$date $time"
    }

    /**
     * Must run before switch(i) or tapping the test button: it opens More and scrolls the list
     * until that button exists, then waits for the reminder switch label.
     */
    private fun openNotify() {
        rule.waitFor("今日待办")
        rule.tap("更多")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("发送测试通知"))
        rule.waitFor("到点提醒")
    }

    /** The More screen's toast sits above its list. */
    private fun toast(text: String) = rule.waitFor(text)

    /** [0] = 到点提醒, [1] = 提醒声音 (the only switches on the More screen). */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]

    /**
     * Turning notify off stores false, takes the poll out of ENQUEUED and asks for nothing;
     * turning it back on re-enqueues the poll and requests POST_NOTIFICATIONS alone.
     */
    @Test fun notifySwitchStoresSettingCancelsAndSchedulesPollAndAsksPermission() {
        openNotify()
        assertTrue(WorkInfo.State.ENQUEUED in pollStates())
        switch(0).performClick()
        // waitUntil retries because the preference write lands after the click returns.
        rule.waitUntil(5_000) { !prefs().notifyEnabled }
        assertTrue(WorkInfo.State.ENQUEUED !in pollStates())
        // Read before re-enabling, so a request made by the later click cannot hide one made here.
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
        switch(0).performClick()
        rule.waitUntil(5_000) { prefs().notifyEnabled }
        assertTrue(WorkInfo.State.ENQUEUED in pollStates())
        rule.waitUntil(5_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    /**
     * Permission is granted first so both sends really post; with sound off, the test notification
     * and the polled reminder both land on the silent channel, hence two entries.
     */
    @Test fun soundSwitchSendsLaterNotificationsToTheSilentChannel() {
        allow()
        openNotify()
        // Both channels already exist once the screen is open: the sound channel has a sound, the
        // silent one has none.
        assertNotNull(nm.getNotificationChannel(Notifier.CHANNEL_ID).sound)
        assertNull(nm.getNotificationChannel(Notifier.CHANNEL_ID_SILENT).sound)
        switch(1).performClick()
        rule.waitUntil(5_000) { !prefs().notifySound }
        rule.tap("发送测试通知")
        // Due in 10 minutes, so its trigger was 5 minutes ago and the poll posts it.
        seed("due", 10)
        poll()
        assertEquals(listOf(Notifier.CHANNEL_ID_SILENT, Notifier.CHANNEL_ID_SILENT), posted().map { it.channelId })
    }

    /**
     * Without permission, a tap shows the permission toast, posts nothing and requests permission;
     * after the grant, a second tap posts one notification with the test title on the sound
     * channel, the sound switch left untouched.
     */
    @Test fun testNotificationAsksPermissionFirstThenPostsOnSoundChannel() {
        openNotify()
        rule.tap("发送测试通知")
        toast("请先允许通知权限")
        assertTrue(posted().isEmpty())
        rule.waitUntil(5_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        allow()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("发送测试通知"))
        rule.tap("发送测试通知")
        toast("已发送测试通知")
        // single() also fails unless exactly one notification was posted.
        val n = posted().single()
        assertEquals("测试通知" to Notifier.CHANNEL_ID, n.extras.getString(Notification.EXTRA_TITLE) to n.channelId)
    }

    /**
     * Only a (trigger −5 min) and b (trigger −10 min) post; tomorrow's trigger is a day ahead,
     * late's is 25 minutes back, off has no reminder and deleted is deleted. Each shows the
     * reminder prefix plus title, and "计划" plus its date and time.
     */
    @Test fun pollPostsEachDueReminderOnceAndNothingWhenSwitchedOff() {
        allow()
        val a = seed("a", 10)
        val b = seed("b", 5)
        seed("tomorrow", 24 * 60 + 10)
        seed("late", -10) // trigger 25 minutes ago: outside the 20-minute window
        seed("off", 10, reminder = false)
        seed("deleted", 10, deleted = 1)
        poll()
        // Keyed by title so the check does not depend on the order of posting.
        val shown = posted().associate { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(mapOf("待办提醒 · a" to "计划 $a", "待办提醒 · b" to "计划 $b"), shown)
        assertEquals(setOf(Notifier.CHANNEL_ID), posted().map { it.channelId }.toSet())
        // Clears the posted list so the next poll's output is seen alone.
        nm.cancelAll()
        poll() // both already reminded for this date
        assertTrue(posted().isEmpty())
        // Turned off through prefs directly, so the screen is not needed; after this even a
        // freshly due task posts nothing.
        runBlocking { app.prefs.setNotify(false) }
        seed("c", 10)
        poll()
        assertTrue(posted().isEmpty())
    }
}
