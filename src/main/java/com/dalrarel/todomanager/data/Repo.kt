/*
 * Keeps tasks, groups and custom status definitions in the local Room store and reconciles them
 * with a remote snapshot. UI-facing edits go through suspend methods that stamp updatedAtMs, write
 * through the DAO and bump the dirty flow, without contacting the server. syncNow pulls a
 * snapshot, hands local and remote rows to MergeCore, writes the merged rows back, pushes them and
 * then purges old tombstones, in that order. Deletions become tombstones with deleted = 1 rather
 * than removed rows, so the merge can propagate them. JSON export and import offer an offline
 * backup path that merges by id.
 */
package com.dalrarel.todomanager.data

import com.dalrarel.todomanager.domain.Dates
import com.dalrarel.todomanager.domain.Recurrence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据仓库：本地 Room 是数据源；同步 = 取远端快照 → 合并 → 写回本地 → 上传。
 * 写操作先落本地并打 updatedAtMs，等用户点「立即同步」时再合并上传。
 */
class Repo(private val dao: TodoDao, private val prefs: SettingsStore) {

    /**
     * Both flows come straight from the DAO, so every local upsert or purge below is re-emitted to
     * collectors without extra notification here.
     */
    val groupsFlow: Flow<List<GroupEntity>> = dao.groupsFlow()
    val tasksFlow: Flow<List<TaskEntity>> = dao.tasksFlow()

    /** 本地有改动时更新为当前时间戳。 */
    val dirty: MutableStateFlow<Long> = MutableStateFlow(0L)

    // —— 自定义状态定义，存 settings 表的 customStatuses，JSON 数组。
    val statusesFlow: Flow<List<StatusDef>> =
        dao.settingsFlow().map { list ->
            val raw = list.firstOrNull { it.key == Keys.CUSTOM_STATUSES }?.value.orEmpty()
            // Runs on every settings-table emission; a missing key yields an empty string and
            // therefore an empty status list.
            decodeStatuses(raw)
        }

    /**
     * Stores a wall-clock time rather than a counter, so observers see a new value on each write
     * unless two writes land in the same millisecond.
     */
    private fun markDirty() {
        dirty.value = Dates.nowMs()
    }

    /**
     * Seeds the two default groups only when the groups table is completely empty, so repeated
     * calls after the first do nothing.
     */
    suspend fun ensureSeeded() {
        if (dao.groupsRaw().isEmpty()) {
            val t = Dates.nowMs()
            dao.upsertGroups(
                listOf(
                    GroupEntity(id = "g_default_work", name = "工作", color = "#22C55E", sortOrder = 0, updatedAtMs = t),
                    GroupEntity(id = "g_default_personal", name = "个人", color = "#22c55e", sortOrder = 1, updatedAtMs = t),
                ),
            )
        }
    }

    // —— 写操作：只改本地（dirty），等显式 syncNow() ——

    suspend fun save(task: TaskEntity) {
        // The caller's timestamps are always overwritten, so the saved row counts as the newest
        // local edit during the next merge.
        val t = Dates.nowMs()
        dao.upsertTasks(listOf(task.copy(updatedAtMs = t, updatedAt = Dates.isoNow())))
        markDirty()
    }

    /** 批量保存：所有任务共用同一个时间戳，一次落盘。 */
    suspend fun saveAll(tasks: List<TaskEntity>) {
        // An empty batch returns early, leaving dirty untouched.
        if (tasks.isEmpty()) return
        val t = Dates.nowMs()
        val iso = Dates.isoNow()
        dao.upsertTasks(tasks.map { it.copy(updatedAtMs = t, updatedAt = iso) })
        markDirty()
    }

    suspend fun deleteTask(id: String) {
        // An unknown id is ignored; the row is kept and flagged deleted so the tombstone can reach
        // the server on the next sync.
        val cur = dao.taskById(id) ?: return
        dao.upsertTasks(
            listOf(
                cur.copy(
                    deleted = 1,
                    updatedAtMs = nextTombstoneMs(cur.updatedAtMs),
                    updatedAt = Dates.isoNow(),
                ),
            ),
        )
        markDirty()
    }

    /**
     * 墓碑时间戳：当前时间，但**至少为 previous + 1ms**，
     * 保证墓碑总比被删记录的上一次修改更新。
     */
    private fun nextTombstoneMs(prevUpdatedAtMs: Long): Long =
        maxOf(Dates.nowMs(), prevUpdatedAtMs + 1L)

    /** 完成 ⇄ 待办。 */
    suspend fun toggleDone(task: TaskEntity) {
        val newStatus = if (task.status == DONE_STATUS_ID) "todo" else DONE_STATUS_ID
        save(task.copy(status = newStatus))
    }

    /** 循环开关切换（on/off）。 */
    suspend fun toggleCycle(task: TaskEntity) {
        // A null result from Recurrence.toggle means there is nothing to change, so the task is
        // not saved; only the first element of the pair is used.
        val pair = Recurrence.toggle(task) ?: return
        val updated = task.copy(repeat = pair.first)
        // 切换后若处于完成态则复位为 todo
        val final = if (updated.status == DONE_STATUS_ID) updated.copy(status = "todo") else updated
        save(final)
    }

    /** 取一条任务。 */
    suspend fun taskById(id: String): TaskEntity? = dao.taskById(id)

    // —— 自定义状态定义 ——

    /** 把编辑后的状态列表落到 settings 表的 customStatuses（JSON 数组）。 */
    suspend fun saveStatuses(list: List<StatusDef>) {
        // Writes the whole list as one JSON value, replacing any previous definitions; it does not
        // mark the repository dirty.
        dao.putSetting(SettingEntity(Keys.CUSTOM_STATUSES, encodeStatuses(list)))
    }

    // 自定义状态编码为 JSON 数组。
    // 格式：[{"id":"...","label":"...","color":"#hex","hidden":false,"fixed":false}, …]
    private fun encodeStatuses(list: List<StatusDef>): String = JSONArray().apply {
        // Field names written here match those read by decodeStatuses and by the customStatuses
        // branch of importJson.
        list.forEach { def ->
            put(JSONObject().apply {
                put("id", def.id)
                put("label", def.label)
                put("color", def.color)
                put("hidden", def.hidden)
                put("fixed", def.fixed)
            })
        }
    }.toString()

    private fun decodeStatuses(raw: String): List<StatusDef> {
        if (raw.isBlank()) return emptyList()
        // Any JSON parse error makes the whole list empty rather than partially decoded.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Non-object entries and entries with an empty id are skipped; missing label
                    // falls back to the id, and missing hidden/fixed default to false.
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    if (id.isEmpty()) continue
                    add(
                        StatusDef(
                            id = id,
                            label = o.optString("label", id),
                            color = o.optString("color", "#6b7280"),
                            hidden = o.optBoolean("hidden", false),
                            fixed = o.optBoolean("fixed", false),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    // —— 分组（标签）写操作 ——

    suspend fun saveGroup(g: GroupEntity) {
        // The group's updatedAtMs is replaced with now, so it wins against older remote copies
        // during merge.
        dao.upsertGroups(listOf(g.copy(updatedAtMs = Dates.nowMs())))
        markDirty()
    }

    /**
     * 删除分组：组打墓碑，**并把组内仍存活任务的 `groupId` 清空**（变成未归类），
     * 避免任务指向一个已删除的分组 id。
     */
    suspend fun deleteGroup(id: String) {
        // Reads all groups including tombstoned ones, so deleting an already-deleted group stamps
        // it again.
        val g = dao.groupsRaw().find { it.id == id } ?: return
        // 墓碑时间戳至少比之前的 updatedAtMs 大 1ms
        dao.upsertGroups(listOf(g.copy(deleted = 1, updatedAtMs = nextTombstoneMs(g.updatedAtMs))))
        // 清掉组内任务的分组（只动仍然存活的任务）
        val orphans = dao.tasksRaw().filter { it.groupId == id && it.deleted == 0 }
        if (orphans.isNotEmpty()) {
            val iso = Dates.isoNow()
            // Orphaned tasks get a plain now stamp, unlike the group tombstone, which uses
            // nextTombstoneMs.
            val ms = Dates.nowMs()
            dao.upsertTasks(orphans.map { it.copy(groupId = "", updatedAtMs = ms, updatedAt = iso) })
        }
        markDirty()
    }

    /**
     * sortOrder becomes the list position: passing [B, A] stores B as 0 and A as 1, all with one
     * shared timestamp.
     */
    suspend fun reorderGroups(ordered: List<GroupEntity>) {
        val t = Dates.nowMs()
        dao.upsertGroups(ordered.mapIndexed { i, g -> g.copy(sortOrder = i, updatedAtMs = t) })
        markDirty()
    }

    // —— 同步 ——

    /**
     * 立即同步（手动）：拉远端快照 → 与本地合并 → 写回本地 → 上传。
     * 返回一段可读的结果描述（成功或失败原因），供 UI 显示。
     */
    suspend fun syncNow(rawUrl: String): String {
        // A null snapshot aborts before any local read or write; err carries the reason shown to
        // the user.
        val (pulled, err) = SyncApi.pull(rawUrl)
        if (pulled == null) return "同步失败：$err"
        val remote = pulled.snap
        val localTasks = dao.tasksRaw()
        val localGroups = dao.groupsRaw()
        // lastSyncMs from the previous successful sync is passed into the merge.
        val settings = prefs.snapshot()

        val out = MergeCore.merge(
            localTasks = localTasks,
            remoteTasks = remote.tasks,
            localGroups = localGroups,
            remoteGroups = remote.groups,
            remoteTombs = remote.tombstones,
            lastSyncMs = settings.lastSyncMs,
        )
        val addedHere = out.addedFromRemote
        val removedCount = out.removed
        // 1) 写回本地（即使上传失败）
        dao.upsertTasks(out.tasks)
        dao.upsertGroups(out.groups)
        // 2) 上传；失败则不推进 lastSyncMs
        val pushErr = SyncApi.push(pulled.entry, RemoteSnapshot(out.groups, out.tasks, out.tombstones))
        // Returning here skips both the tombstone purge and setLastSync, so the next sync merges
        // against the same lastSyncMs.
        if (pushErr != null) return "已从服务器拉取，但上传失败：$pushErr"
        // 3) 删除本地超过 90 天的 tombstone
        val purgeCutoff = Dates.nowMs() - MergeCore.TOMB_TTL_MS
        // Purging happens only after a successful push, so tombstones reach the server before they
        // are physically removed locally.
        out.tasks.filter { it.deleted == 1 && it.updatedAtMs < purgeCutoff }.forEach { dao.purgeTask(it.id) }
        out.groups.filter { it.deleted == 1 && it.updatedAtMs < purgeCutoff }.forEach { dao.purgeGroup(it.id) }
        val liveTaskCount = out.tasks.count { it.deleted == 0 }
        val liveGroupCount = out.groups.count { it.deleted == 0 }
        // Counts and the sync time are taken from the merged output, not from a fresh read of the
        // database.
        prefs.setLastSync(Dates.nowMs())
        val addedNote = if (addedHere > 0) "，新增 $addedHere 条" else ""
        val rmNote = if (removedCount > 0) "，清掉 $removedCount 条已删除" else ""
        // base URL 为 http 时提示本次是明文传输
        val plainHttpNote = if (pulled.base.startsWith("http://")) " · 注意：本次走的是 http 明文" else ""
        return "同步完成 · 任务 $liveTaskCount 条 / 分组 $liveGroupCount 个" + addedNote + rmNote + plainHttpNote
    }

    // —— 手动 JSON 备份 / 恢复（不联网） ——

    /** 把当前未删除的数据导出成人类可读 JSON 字符串。 */
    suspend fun exportJson(): String {
        // Only live rows are exported; tombstones and updatedAtMs of groups are left out.
        val root = JSONObject()
        root.put("app", "TODO-QIU")
        root.put("format", 1)
        root.put("exportedAt", Dates.isoNow())
        val gArr = JSONArray()
        dao.groupsRaw().filter { it.deleted == 0 }.forEach { g ->
            gArr.put(
                JSONObject().apply {
                    put("id", g.id); put("name", g.name); put("color", g.color)
                    put("icon", g.icon); put("sortOrder", g.sortOrder)
                },
            )
        }
        val tArr = JSONArray()
        dao.tasksRaw().filter { it.deleted == 0 }.forEach { tArr.put(it.toJson()) }
        root.put("groups", gArr)
        root.put("tasks", tArr)
        // 自定义状态定义也带上
        val statusesRaw = dao.getSetting(Keys.CUSTOM_STATUSES).orEmpty()
        // Stored statuses are re-parsed into a JSONArray so they nest as an array in the output
        // rather than as a string.
        if (statusesRaw.isNotEmpty()) root.put("customStatuses", JSONArray(statusesRaw))
        // Indented by two spaces for readability.
        return root.toString(2)
    }

    /** 从一段 JSON 导入：按 id 合并，**updatedAtMs 较新的赢**（不删本地、不打墓碑）。 */
    suspend fun importJson(text: String): String {
        // Any parse failure returns the error text without touching the database.
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: return "导入失败：文件不是合法的备份 JSON"
        var added = 0; var updated = 0; var addedGroups = 0
        val nowMs = Dates.nowMs()
        root.optJSONArray("tasks")?.let { arr ->
            val local = dao.tasksRaw().associateBy { it.id }
            val toUpsert = mutableListOf<TaskEntity>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isEmpty()) continue
                val incoming = TaskEntity.fromJson(o)
                val cur = local[incoming.id]
                // A new task keeps its own updatedAtMs when positive, otherwise gets now; an
                // existing task is replaced only when the incoming stamp is strictly newer, so
                // equal stamps keep the local copy.
                if (cur == null) { added++; toUpsert.add(incoming.copy(updatedAtMs = if (incoming.updatedAtMs > 0) incoming.updatedAtMs else nowMs)) }
                else if (incoming.updatedAtMs > cur.updatedAtMs) { updated++; toUpsert.add(incoming) }
            }
            if (toUpsert.isNotEmpty()) dao.upsertTasks(toUpsert)
        }
        root.optJSONArray("groups")?.let { arr ->
            val local = dao.groupsRaw().associateBy { it.id }
            val toUpsert = mutableListOf<GroupEntity>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isEmpty()) continue
                // Groups are only added, never updated: an id already present locally, even as a
                // tombstone, is skipped.
                if (local[id] == null) {
                    addedGroups++
                    toUpsert.add(GroupEntity(id = id, name = o.optString("name", "未命名"), color = o.optString("color", "#22c55e"), icon = o.optString("icon", ""), sortOrder = o.optInt("sortOrder", 0), updatedAtMs = nowMs))
                }
            }
            if (toUpsert.isNotEmpty()) dao.upsertGroups(toUpsert)
        }
        // 自定义状态：只补 id 尚未出现过的定义，不覆盖本地已有的定义。
        root.optJSONArray("customStatuses")?.let { arr ->
            val cur = decodeStatuses(dao.getSetting(Keys.CUSTOM_STATUSES).orEmpty())
            val known = cur.map { it.id }.toMutableSet()
            val next = cur.toMutableList()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isEmpty()) continue
                // known is extended as entries are added, so duplicate ids inside the imported
                // array are taken only once.
                if (known.contains(id)) continue
                known.add(id)
                next.add(
                    StatusDef(
                        id = id,
                        label = o.optString("label", id),
                        color = o.optString("color", "#6b7280"),
                        hidden = o.optBoolean("hidden", false),
                        fixed = o.optBoolean("fixed", false),
                    ),
                )
            }
            // Saving only when the list grew avoids rewriting settings when nothing new arrived.
            if (next.size != cur.size) saveStatuses(next)
        }
        return "导入完成 · 新任务 $added 条 / 更新 $updated 条 / 新分组 $addedGroups 个"
    }

    /** 物理删除本地所有任务与分组。 */
    suspend fun wipeAll() {
        // Rows are physically purged one by one with no tombstones, and dirty is not touched.
        dao.tasksRaw().forEach { dao.purgeTask(it.id) }
        dao.groupsRaw().forEach { dao.purgeGroup(it.id) }
    }
}
