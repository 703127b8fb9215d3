/*
 * Merges local and remote tasks and groups by last-writer-wins, then applies deletion from
 * tombstones. merge indexes each side by id and builds one tombstone map from remote tombstones
 * plus locally deleted rows. It then picks a winner per id and marks it deleted when the tombstone
 * is at least as new as every version. Tasks pointing at a dead or missing group lose their
 * groupId, and fresh tombstones are derived from the merged rows.
 */
package com.dalrarel.todomanager.data

import com.dalrarel.todomanager.domain.Dates

/**
 * 合并核心：实现决策表（LWW + 删除语义）。放在 data，以 Entity 为输入输出。
 */
object MergeCore {
    /**
     * 90 days in milliseconds (7,776,000,000), past Int range, so the Long literal matters.
     */
    const val TOMB_TTL_MS = 90L * 24 * 60 * 60 * 1000

    data class Output(
        val tasks: List<TaskEntity>, // 含 deleted 标记
        val groups: List<GroupEntity>, // 含 deleted 标记
        val tombstones: List<Tombstone>,
        val addedFromRemote: Int,
        val removed: Int,
    )

    fun merge(
        localTasks: List<TaskEntity>,
        remoteTasks: List<TaskEntity>,
        localGroups: List<GroupEntity>,
        remoteGroups: List<GroupEntity>,
        remoteTombs: List<Tombstone>,
        lastSyncMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Output {
        val lt = localTasks.associateBy { it.id }
        val rt = remoteTasks.associateBy { it.id }
        val lg = localGroups.associateBy { it.id }
        val rg = remoteGroups.associateBy { it.id }

        // 墓碑索引：远端墓碑 ∪ 本地当前 deleted=1 条目隐含墓碑
        val tomb = HashMap<String, Long>()
        /**
         * Keeps only the latest time per "kind:id" key; empty ids and times of zero or less are
         * skipped.
         */
        fun putTomb(kind: String, id: String, at: Long) {
            if (id.isEmpty() || at <= 0) return
            val key = "$kind:$id"
            if (at > (tomb[key] ?: 0L)) tomb[key] = at
        }
        remoteTombs.forEach { putTomb(it.kind, it.id, it.at) }
        /**
         * A locally deleted row acts as a tombstone at its own updatedAtMs, so the deletion holds
         * unless a remote version is strictly newer.
         */
        localTasks.filter { it.deleted == 1 }.forEach { putTomb("task", it.id, it.updatedAtMs) }
        localGroups.filter { it.deleted == 1 }.forEach { putTomb("group", it.id, it.updatedAtMs) }

        var addedFromRemote = 0
        var removed = 0

        // 任务合并
        val mergedTasks = ArrayList<TaskEntity>()
        /**
         * Set union, so an id present on both sides is visited once.
         */
        for (id in (lt.keys + rt.keys)) {
            val l = lt[id]
            val r = rt[id]
            var winner: TaskEntity? =
                when {
                    l == null -> r
                    r == null -> l
                    else -> newer(l, r) // 多数：LWW 胜者
                }
            if (winner == null) continue
            // 删除语义：墓碑时间 >= 该条所有版本 updatedAtMs 则删除
            val tomAt = tomb["task:$id"]
            // Example: local 100, remote 150, tombstone 150 gives deleted at 150; tombstone 140
            // leaves the remote version alive.
            val maxv = maxOf(winner.updatedAtMs, maxOf(l?.updatedAtMs ?: 0L, r?.updatedAtMs ?: 0L))
            if (tomAt != null && tomAt >= maxv) {
                winner = winner.copy(deleted = 1, updatedAtMs = tomAt, updatedAt = Dates.isoFromMs(tomAt))
                removed++
            }
            // Counts only ids new from remote that survive deletion.
            if (l == null && winner.deleted == 0) addedFromRemote++
            mergedTasks.add(winner)
        }

        // 分组合并（规则的"更新时间"= 该版本自己的 updatedAtMs，缺失按 0）
        val mergedGroups = ArrayList<GroupEntity>()
        for (id in (lg.keys + rg.keys)) {
            val l = lg[id]
            val r = rg[id]
            var win: GroupEntity? =
                when {
                    l == null -> r
                    r == null -> l
                    // Groups use a different rule than tasks: a tie goes to remote.
                    r.updatedAtMs > l.updatedAtMs -> r
                    // Example: local 200, remote 100, lastSyncMs 250 gives remote, since local was
                    // not edited after the last sync.
                    l.updatedAtMs > r.updatedAtMs && l.updatedAtMs > lastSyncMs -> l // 本地较新且在上次同步后改过
                    else -> r // 其余取远端
                }
            if (win == null) continue
            val tomAt = tomb["group:$id"]
            val maxv = maxOf(win.updatedAtMs, maxOf(l?.updatedAtMs ?: 0L, r?.updatedAtMs ?: 0L))
            if (tomAt != null && tomAt >= maxv) {
                win = win.copy(deleted = 1, updatedAtMs = tomAt)
                removed++
            }
            mergedGroups.add(win)
        }

        // 清孤儿 groupId（被删/消失的分组）
        val aliveGroups = mergedGroups.filter { it.deleted == 0 }.map { it.id }.toSet()
        /**
         * Replaces in place; an empty groupId means ungrouped.
         */
        for (i in mergedTasks.indices) {
            val t = mergedTasks[i]
            if (t.groupId.isNotEmpty() && t.groupId !in aliveGroups) {
                mergedTasks[i] = t.copy(groupId = "")
            }
        }

        /**
         * Runs after orphan cleanup, on the final merged rows.
         */
        val tombstones = deriveTombs(mergedGroups, mergedTasks, nowMs)
        return Output(mergedTasks, mergedGroups, tombstones, addedFromRemote, removed)
    }

    private fun newer(
        a: TaskEntity,
        b: TaskEntity,
    ): TaskEntity =
        if (a.updatedAtMs != b.updatedAtMs) {
            // Called as newer(l, r), so when both times are equal the local row wins.
            if (a.updatedAtMs > b.updatedAtMs) a else b
        } else {
            // 平：按 updatedAt 较新
            if (a.updatedAt >= b.updatedAt) a else b
        }

    /** 产出墓碑；TTL 90 天。 */
    private fun deriveTombs(
        groups: List<GroupEntity>,
        tasks: List<TaskEntity>,
        nowMs: Long,
    ): List<Tombstone> {
        // Deleted rows older than cutoff emit no tombstone, so their deletion stops propagating.
        val cutoff = nowMs - TOMB_TTL_MS
        val out = ArrayList<Tombstone>()
        groups.filter { it.deleted == 1 && it.updatedAtMs >= cutoff }
            .forEach { out.add(Tombstone("group", it.id, it.updatedAtMs)) }
        tasks.filter { it.deleted == 1 && it.updatedAtMs >= cutoff }
            .forEach { out.add(Tombstone("task", it.id, it.updatedAtMs)) }
        return out
    }
}
