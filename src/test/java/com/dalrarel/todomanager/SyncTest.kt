/*
 * Tests syncing through a real HTTP stub run as a separate Java process, plus the pure helpers
 * SyncApi and MergeCore. startStub launches stubs/SyncStub.java on a free port with a fresh data
 * path and polls the port until it accepts; stopStub ends it after each test. The two-device test
 * pairs app.repo with a second Repo over an in-memory Room database. sync() swaps each repo's own
 * last-sync time into the shared prefs around syncNow, so each side syncs from its own point.
 */
package com.dalrarel.todomanager

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.MergeCore
import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.SyncApi
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.data.TodoDatabase
import com.dalrarel.todomanager.data.Tombstone
import com.dalrarel.todomanager.ui.screens.HealthCheck
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Null until startStub runs, so stopStub does nothing for tests that never start it.
     */
    private var stub: Process? = null
    /**
     * Empty until startStub sets it to the stub's base address.
     */
    private var url = ""

    /** Starts stubs/SyncStub.java on a free port with a fresh data file and waits until it answers. */
    private fun startStub() {
        val port = freePort()
        // createTempFile reserves a unique name and delete removes the file, so the stub gets a
        // path with no file yet; deleteOnExit removes what it writes when the JVM exits.
        val data = File.createTempFile("sync-data", ".json").apply { delete(); deleteOnExit() }
        // Runs the stub on the same JDK as the tests; a .java argument is launched as a
        // single-file source program.
        val java = System.getProperty("java.home") + "/bin/java"
        // Stderr is merged into stdout and both are discarded, so no pipe is left for the test to
        // drain.
        stub = ProcessBuilder(java, "stubs/SyncStub.java", "$port", data.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        url = "http://127.0.0.1:$port"
        // Waits at most 30 seconds; check fails early if the process has exited, reporting a
        // failed start instead of looping on.
        val until = System.currentTimeMillis() + 30_000
        // A successful connect means the stub is listening; each failure waits 100 ms before
        // retrying.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < until && stub!!.isAlive) { "SyncStub did not start" }
            Thread.sleep(100)
        }
    }

    /**
     * Port 0 makes the OS pick an unused port; the socket is closed again so the stub can bind it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * waitFor after destroy makes sure the process is gone before the next test starts another.
     */
    @After fun stopStub() { stub?.destroy(); stub?.waitFor() }

    /** Both "devices" share one SettingsStore, so each keeps its own lastSyncMs here. */
    private val lastSync = HashMap<Repo, Long>()
    /**
     * The first sync of a repo writes 0, which makes it sync from the start; the returned text is
     * syncNow's message.
     */
    private fun sync(repo: Repo): String = runBlocking {
        app.prefs.setLastSync(lastSync[repo] ?: 0L)
        repo.syncNow(url).also { lastSync[repo] = app.prefs.snapshot().lastSyncMs }
    }

    /**
     * Typing the stub address into the server field shows the request address with /api.php
     * appended and stores it; testing reports success, and syncing an empty database reports zero
     * tasks before the last-sync line appears.
     */
    @Test fun moreScreenShowsCandidatesTestsTheServerAndSyncs() {
        startStub()
        rule.tap("更多")
        val list = rule.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("测试连接"))
        rule.onNode(hasSetTextAction() and hasText("如 todo", substring = true)).performTextInput(url)
        rule.waitFor("实际请求：$url/api.php")
        assertEquals(url, runBlocking { app.prefs.snapshot().serverUrl })
        rule.tap("测试连接")
        rule.waitFor("连接成功 · file ", substring = true)
        list.performScrollToNode(hasText("立即同步"))
        rule.tap("立即同步")
        rule.waitFor("同步完成 · 任务 0 条", substring = true)
        list.performScrollToNode(hasText("上次同步：", substring = true))
    }

    /**
     * a saves a group and two tasks and uploads them; b then reports 2 new tasks. After a deletes
     * t1 and syncs again, b reports one deleted task cleared and keeps only t2 as undeleted.
     */
    @Test fun tasksGroupsAndDeletionsReachASecondDatabaseThroughTheServer() {
        startStub()
        val a = app.repo
        // A second database separate from app.db, standing in for another device; closed at the
        // end.
        val dbB = Room.inMemoryDatabaseBuilder(app, TodoDatabase::class.java).build()
        val b = Repo(dbB.dao(), app.prefs)
        runBlocking {
            a.saveGroup(GroupEntity("g_home", "家务", "#3b82f6"))
            a.save(TaskEntity("t1", "买菜", groupId = "g_home"))
            a.save(TaskEntity("t2", "交房租"))
        }
        assertTrue(sync(a).startsWith("同步完成"))
        val msgB = sync(b)
        assertTrue(msgB, msgB.startsWith("同步完成") && msgB.contains("新增 2 条"))
        runBlocking {
            assertEquals("买菜" to "g_home", dbB.dao().taskById("t1")!!.let { it.title to it.groupId })
            assertEquals("家务", dbB.dao().groupsRaw().single { it.id == "g_home" }.name)
            a.deleteTask("t1")
        }
        sync(a)
        val msgB2 = sync(b)
        assertTrue(msgB2, msgB2.contains("清掉 1 条已删除"))
        // t1 may stay as a row with deleted = 1, so only undeleted rows are compared.
        assertEquals(listOf("t2"), runBlocking { dbB.dao().tasksRaw() }.filter { it.deleted == 0 }.map { it.id })
        dbB.close()
    }

    /**
     * HealthCheck is run in the runBlocking scope; a URL of spaces yields the fill-in-the-server
     * message, and a port nothing listens on yields connection refused, which syncNow repeats with
     * a sync-failed prefix.
     */
    @Test fun healthCheckAndSyncSayWhyWhenNoServerAnswers() = runBlocking {
        val toast = mutableStateOf<String?>(null)
        HealthCheck(AppPrefs(serverUrl = "  "), toast)(this)
        assertEquals("请先填写服务器地址", toast.value)
        // freePort's socket is already closed, so nothing listens on this port.
        val closed = "http://127.0.0.1:${freePort()}"
        HealthCheck(AppPrefs(serverUrl = closed), toast)(this)
        assertEquals("127.0.0.1 拒绝连接：服务没启动，或端口不通", toast.value)
        assertEquals("同步失败：127.0.0.1 拒绝连接：服务没启动，或端口不通", app.repo.syncNow(closed))
    }

    /**
     * Traces: with no scheme, spaces and the trailing slash go and https is tried before http; a
     * typed http stays alone and the query is dropped; a leading www adds the same bases without
     * www after those with it; a blank input gives no bases.
     */
    @Test fun candidateBasesTryTheTypedSchemeOrHttpsThenHttpAndDropALeadingWww() {
        assertEquals(listOf("https://todo.example.com/app", "http://todo.example.com/app"),
            SyncApi.candidateBases(" todo.example.com/app/ "))
        assertEquals(listOf("http://www.example.com", "http://example.com"),
            SyncApi.candidateBases("http://www.example.com/?from=qr"))
        assertEquals(listOf("https://www.example.com", "http://www.example.com", "https://example.com", "http://example.com"),
            SyncApi.candidateBases("www.example.com"))
        assertEquals(emptyList<String>(), SyncApi.candidateBases("  "))
    }

    /**
     * An HTML body is reduced to its text, with style contents gone and &amp; decoded, under a
     * host line; a JSON error field is shown as is, and the known SQLSTATE 42S02 adds a hint line.
     */
    @Test fun serverErrorsShowTheBodyAsTextWithAHintOnlyForKnownDatabaseFaults() {
        val page = "<html><head><style>h1{color:red}</style></head><body><h1>404 Not Found</h1><p>nginx &amp; php</p></body></html>"
        assertEquals("todo.example.com\n404 Not Found nginx & php", SyncApi.httpHint(404, "http://todo.example.com/api.php", page))
        assertEquals("todo.example.com500\nSQLSTATE[42S02]: Base table or view not found\n→ 数据表不存在。确认 db-config.php 里的 database 是本程序自己的库（首次访问会自动建表）",
            SyncApi.httpHint(500, "http://todo.example.com/api.php", """{"error":"SQLSTATE[42S02]: Base table or view not found"}"""))
    }

    /**
     * Task x edited at 100 loses to a task tombstone at 100, and group g at 50 loses to one at 60,
     * so both become deleted. An edit at 120 beats the tombstone, keeping the new title undeleted,
     * and since its group is still deleted the groupId becomes empty.
     */
    @Test fun mergeDeletesOnATombstoneUnlessAnEditIsNewerAndUngroupsTasksOfDeletedGroups() {
        val t = TaskEntity("x", "X", groupId = "g", updatedAtMs = 100)
        val g = GroupEntity("g", "组", updatedAtMs = 50)
        val gone = MergeCore.merge(listOf(t), emptyList(), listOf(g), emptyList(),
            listOf(Tombstone("task", "x", 100), Tombstone("group", "g", 60)), 0L)
        assertEquals(1, gone.tasks.single().deleted)
        assertEquals(1, gone.groups.single().deleted)
        val kept = MergeCore.merge(listOf(t.copy(updatedAtMs = 90)), listOf(t.copy(title = "改过", updatedAtMs = 120)),
            listOf(g), emptyList(), listOf(Tombstone("task", "x", 100), Tombstone("group", "g", 60)), 0L)
        assertEquals(Triple("改过", 0, ""), kept.tasks.single().let { Triple(it.title, it.deleted, it.groupId) })
    }
}
