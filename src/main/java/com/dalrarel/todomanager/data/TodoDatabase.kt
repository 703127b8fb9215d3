/*
 * Room database holding tasks, groups and settings, opened once per process through get.
 */
package com.dalrarel.todomanager.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [TaskEntity::class, GroupEntity::class, SettingEntity::class],
    version = 2,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class TodoDatabase : RoomDatabase() {
    abstract fun dao(): TodoDao

    companion object {
        @Volatile private var INSTANCE: TodoDatabase? = null

        /**
         * Double-checked locking on the volatile INSTANCE builds a single database; the
         * application context avoids retaining an Activity, and a version change without a
         * migration wipes all data.
         */
        fun get(ctx: Context): TodoDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                ctx.applicationContext, TodoDatabase::class.java, "todo.db",
            ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
        }
    }
}
