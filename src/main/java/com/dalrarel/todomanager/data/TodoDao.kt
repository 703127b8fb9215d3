/*
 * Declares the Room queries over the tasks, task_groups and settings tables. Flow queries emit
 * again whenever their table changes, while the suspend Raw queries return one-off snapshots.
 * Inserts use REPLACE, so a row with an existing id overwrites the stored one, and the purge
 * methods delete rows outright.
 */
package com.dalrarel.todomanager.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface TodoDao {
    /**
     * createdAt is text, so rows sort by string order; ISO timestamps come out newest first and
     * empty values come last.
     */
    @Query("SELECT * FROM tasks ORDER BY createdAt DESC")
    fun tasksFlow(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks")
    suspend fun tasksRaw(): List<TaskEntity>

    @Query("SELECT * FROM tasks WHERE id=:id")
    suspend fun taskById(id: String): TaskEntity?

    @Query("SELECT COUNT(*) FROM tasks")
    suspend fun taskCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTasks(items: List<TaskEntity>)

    @Query("DELETE FROM tasks WHERE id=:id")
    suspend fun purgeTask(id: String)

    @Query("SELECT * FROM task_groups ORDER BY createdAt")
    fun groupsFlow(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM task_groups")
    suspend fun groupsRaw(): List<GroupEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroups(items: List<GroupEntity>)

    @Query("DELETE FROM task_groups WHERE id=:id")
    suspend fun purgeGroup(id: String)

    @Query("SELECT * FROM settings")
    fun settingsFlow(): Flow<List<SettingEntity>>

    @Query("SELECT * FROM settings")
    suspend fun settingsRaw(): List<SettingEntity>

    /**
     * Returns null when no row has the key; key is back-quoted because it is an SQL keyword.
     */
    @Query("SELECT value FROM settings WHERE `key`=:k")
    suspend fun getSetting(k: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSetting(item: SettingEntity)
}
