/*
 * Tests backup export and import through the content resolver, and the merge rules of importJson.
 * Export writes to a document Uri whose stream Robolectric's shadow resolver sends into a cache
 * file. Import then reads that file back into a wiped database. The tests also check the toast
 * text for each outcome: success counts, a non-backup file, an unreadable file and a failing
 * write.
 */
package com.dalrarel.todomanager

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.screens.exportBackup
import com.dalrarel.todomanager.ui.screens.importBackup
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Getters, so each use reads the repository and DAO from the current app instance.
     */
    private val repo get() = app.repo
    private val dao get() = app.db.dao()
    private val toast = mutableStateOf<String?>(null)
    private fun uri(name: String) = Uri.fromFile(File(app.cacheDir, name))

    /** A document Uri as the system pickers hand it over; its streams are registered with the resolver. */
    private val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.json")

    @Test fun exportThenImportIntoAnEmptiedDatabaseRestoresTasksGroupsAndStatuses() = runBlocking {
        repo.saveGroup(GroupEntity("g_home", "家务", "#3b82f6", sortOrder = 2))
        repo.saveAll(listOf(
            TaskEntity("t1", "买菜", groupId = "g_home", status = "s_wait"),
            TaskEntity("t2", "交房租", priority = "high", dependsOn = listOf("t1")),
            TaskEntity("t3", "跑步", dueDate = "2026-01-02", reminder = true),
        ))
        val statuses = listOf(StatusDef("s_wait", "等待", "#f59e0b"))
        repo.saveStatuses(statuses)
        // The stored tasks are captured after saving, with any fields the repository fills in, and
        // sorted by id so they can be compared with the restored set.
        val tasks = dao.tasksRaw().sortedBy { it.id }
        val file = File(app.cacheDir, "backup.json")
        // The shadow resolver sends whatever the export writes for doc into backup.json.
        shadowOf(app.contentResolver).registerOutputStream(doc, FileOutputStream(file))
        exportBackup(app, doc, repo, toast)
        assertEquals("备份已导出", toast.value)

        repo.wipeAll()
        // Statuses are emptied as well, so the last assertion proves they came back from the file.
        repo.saveStatuses(emptyList())
        shadowOf(app.contentResolver).registerInputStream(doc, FileInputStream(file))
        importBackup(repo, app, doc, toast)
        assertEquals("导入完成 · 新任务 3 条 / 更新 0 条 / 新分组 1 个", toast.value)
        assertEquals(tasks, dao.tasksRaw().sortedBy { it.id })
        assertEquals(listOf(listOf("g_home", "家务", "#3b82f6", 2)),
            dao.groupsRaw().map { listOf(it.id, it.name, it.color, it.sortOrder) })
        assertEquals(statuses, repo.statusesFlow.first())
    }

    @Test fun importTakesOnlyStrictlyNewerTasksAddsNewOnesAndDeletesNothing() = runBlocking {
        repo.saveGroup(GroupEntity("g1", "工作"))
        repo.saveAll(listOf(TaskEntity("a", "A 本地"), TaskEntity("b", "B 本地"), TaskEntity("c", "C 本地")))
        // The file gives a the same updatedAtMs as the local copy, b one ms more and n none. It
        // omits c. Only b counts as newer, so a keeps its local title, c is kept rather than
        // deleted and n is added as new.
        val ms = dao.taskById("a")!!.updatedAtMs
        val json = """{"tasks":[{"id":"a","title":"A 文件","updatedAtMs":$ms},
            {"id":"b","title":"B 文件","updatedAtMs":${ms + 1}},{"id":"n","title":"N 文件"}],
            "groups":[{"id":"g1","name":"改名"},{"id":"g2","name":"新组"}]}"""
        // Group g1 already exists, so its name in the file is not applied. Only g2 counts as a new
        // group.
        assertEquals("导入完成 · 新任务 1 条 / 更新 1 条 / 新分组 1 个", repo.importJson(json))
        assertEquals(listOf("A 本地", "B 文件", "C 本地", "N 文件"), dao.tasksRaw().sortedBy { it.id }.map { it.title })
        // n had no updatedAtMs in the file, yet it is stored with a positive value.
        assertTrue(dao.taskById("n")!!.updatedAtMs > 0)
        assertEquals(setOf("工作", "新组"), dao.groupsRaw().map { it.name }.toSet())
    }

    @Test fun aFileThatIsNotABackupOrCannotBeReadOrWrittenIsReported() = runBlocking {
        File(app.cacheDir, "notes.txt").writeText("购物清单：牛奶、鸡蛋")
        // Plain text read through a file Uri fails parsing, and a file that does not exist fails
        // reading. Each case has its own message.
        importBackup(repo, app, uri("notes.txt"), toast)
        assertEquals("导入失败：文件不是合法的备份 JSON", toast.value)
        importBackup(repo, app, uri("missing.json"), toast)
        assertEquals("读取文件失败", toast.value)
        shadowOf(app.contentResolver).registerOutputStream(doc, object : OutputStream() {
            // The IOException's message is shown after 导出失败：.
            override fun write(b: Int) = throw IOException("存储空间不足")
        })
        exportBackup(app, doc, repo, toast)
        assertEquals("导出失败：存储空间不足", toast.value)
        // None of the failures wrote any task.
        assertEquals(0, dao.taskCount())
    }
}
