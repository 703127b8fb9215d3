/*
 * Lets Room store string lists and repeat rules as JSON text columns. Blank or malformed text
 * reads back as an empty list or null.
 */
package com.dalrarel.todomanager.data

import androidx.room.TypeConverter
import org.json.JSONArray
import org.json.JSONObject

class Converters {
    /**
     * A null list is written as "[]", so this column never holds null.
     */
    @TypeConverter fun fromStrList(v: List<String>?): String = JSONArray(v ?: emptyList<String>()).toString()
    @TypeConverter fun toStrList(s: String?): List<String> =
        if (s.isNullOrBlank()) emptyList()
        else runCatching { JSONArray(s).let { a -> (0 until a.length()).map { a.optString(it) } } }.getOrDefault(emptyList())

    @TypeConverter fun fromRepeat(r: RepeatRule?): String? = r?.toJson()?.toString()
    /**
     * Unparseable JSON gives null instead of throwing, so the row still loads, just without a
     * rule.
     */
    @TypeConverter fun toRepeat(s: String?): RepeatRule? =
        if (s.isNullOrBlank()) null else runCatching { RepeatRule.fromJson(JSONObject(s)) }.getOrNull()
}
