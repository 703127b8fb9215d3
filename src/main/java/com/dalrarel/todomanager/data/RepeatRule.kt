/*
 * Holds a task's repeat rule and converts it to and from an org.json object. toJson writes all
 * seven fields, and fromJson reads them back, using the same defaults for any that are missing.
 */
package com.dalrarel.todomanager.data

import org.json.JSONArray
import org.json.JSONObject

data class RepeatRule(
    val freq: String = "daily",
    val interval: Int = 1,
    val weekdays: List<Int> = emptyList(),
    val monthDays: List<Int> = emptyList(),
    val anchorDate: String = "",
    val endDate: String = "",
    val doneDates: List<String> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("freq", freq)
        put("interval", interval)
        put("weekdays", JSONArray(weekdays))
        put("monthDays", JSONArray(monthDays))
        put("anchorDate", anchorDate)
        put("endDate", endDate)
        put("doneDates", JSONArray(doneDates))
    }

    companion object {
        fun fromJson(o: JSONObject?): RepeatRule? {
            // A missing or JSON-null freq means there is no rule, so the caller gets null rather
            // than a default daily rule.
            if (o == null || o.isNull("freq")) return null
            return RepeatRule(
                freq = o.optString("freq", "daily"),
                interval = o.optInt("interval", 1).coerceAtLeast(1),
                weekdays = o.optJSONArray("weekdays")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList(),
                monthDays = o.optJSONArray("monthDays")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList(),
                anchorDate = o.optString("anchorDate", ""),
                endDate = o.optString("endDate", ""),
                doneDates = o.optJSONArray("doneDates")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            )
        }
    }
}
