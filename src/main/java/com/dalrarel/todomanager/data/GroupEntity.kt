/*
 * Defines one row of the task_groups table, keyed by a string id.
 */
package com.dalrarel.todomanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaults let a group be built from only its id and name.
 */
@Entity(tableName = "task_groups")
data class GroupEntity(
    @PrimaryKey val id: String,
    val name: String,
    val color: String = "#22c55e",
    val icon: String = "",
    val sortOrder: Int = 0,
    val deleted: Int = 0,
    val updatedAtMs: Long = 0,
    val createdAt: String = "",
)
