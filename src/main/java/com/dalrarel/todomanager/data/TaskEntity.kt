/*
 * Defines the Room row for the tasks table and its JSON round trip. toJson writes every field
 * except deleted as a JSON key, and fromJson reads them back with the same defaults the
 * constructor uses, so a partial object still yields a complete row. When updatedAtMs is absent or
 * not positive, fromJson derives it from the updatedAt string through toMillis, so older JSON
 * without the millis field still carries a usable time.
 */
package com.dalrarel.todomanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.time.Instant
import java.time.LocalDateTime

import org.json.JSONArray
import org.json.JSONObject

@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val title: String,
    val description: String = "",
    val groupId: String = "",
    val status: String = "todo",
    val priority: String = "medium",
    val dueDate: String = "",
    val dueTime: String = "",
    val reminder: Boolean = false,
    val reminderOffset: Int = 15,
    val startDate: String = "",
    val assignee: String = "",
    val progress: Int = 0,
    val milestone: Boolean = false,
    val dependsOn: List<String> = emptyList(),
    val repeat: RepeatRule? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val deleted: Int = 0,
    val updatedAtMs: Long = 0L,   // epoch millis of updatedAt
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("description", description); put("groupId", groupId)
        put("status", status); put("priority", priority); put("dueDate", dueDate); put("dueTime", dueTime)
        put("reminder", reminder); put("reminderOffset", reminderOffset); put("startDate", startDate)
        put("assignee", assignee); put("progress", progress); put("milestone", milestone)
        put("dependsOn", JSONArray(dependsOn))
        // Writing JSONObject.NULL keeps the repeat key present, and the isNull check in fromJson
        // turns it back into a null rule.
        put("repeat", repeat?.toJson() ?: JSONObject.NULL)
        put("createdAt", createdAt); put("updatedAt", updatedAt)
        put("updatedAtMs", updatedAtMs)
    }

    companion object {
        /**
         * A missing id or title becomes an empty string because optString with no fallback returns
         * one, and a missing dependsOn array gives an empty list.
         */
        fun fromJson(o: JSONObject) = TaskEntity(
            id = o.optString("id"), title = o.optString("title"),
            description = o.optString("description", ""), groupId = o.optString("groupId", ""),
            status = o.optString("status", "todo"), priority = o.optString("priority", "medium"),
            dueDate = o.optString("dueDate", ""), dueTime = o.optString("dueTime", ""),
            reminder = o.optBoolean("reminder", false), reminderOffset = o.optInt("reminderOffset", 15),
            startDate = o.optString("startDate", ""), assignee = o.optString("assignee", ""),
            progress = o.optInt("progress", 0), milestone = o.optBoolean("milestone", false),
            dependsOn = o.optJSONArray("dependsOn")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList(),
            repeat = if (o.isNull("repeat")) null else RepeatRule.fromJson(o.optJSONObject("repeat")),
            createdAt = o.optString("createdAt", ""), updatedAt = o.optString("updatedAt", ""),
            updatedAtMs = o.optLong("updatedAtMs", 0L).let { ms -> if (ms > 0) ms else toMillis(o.optString("updatedAt", "")) },
        )

        /**
         * Tries three formats in turn and returns 0 when the input is blank or none of them
         * parses: an instant ending in Z, a date-time with an offset, then a local date-time read
         * in the device's default zone. For the last, a space separator becomes T and anything
         * past 19 characters, such as fractional seconds, is cut off.
         */
        fun toMillis(s: String?): Long {
            if (s.isNullOrBlank()) return 0L
            val t = s.trim()
            try { return Instant.parse(t).toEpochMilli() } catch (_: Exception) {}
            try { return java.time.OffsetDateTime.parse(t).toInstant().toEpochMilli() } catch (_: Exception) {}
            try {
                return LocalDateTime.parse(t.replace(' ', 'T').take(19))
                    .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
            } catch (_: Exception) {}
            return 0L
        }
    }
}
