package com.dalrarel.todomanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stored setting: a value under its key in the settings table. */
@Entity(tableName = "settings")
data class SettingEntity(
    @PrimaryKey val key: String,
    val value: String,
)
