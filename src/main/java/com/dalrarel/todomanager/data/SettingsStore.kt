/*
 * Persists app settings in a preferences DataStore reached through the context and exposes them as
 * a flow of AppPrefs, filling in a default for each absent key. Each setter writes one key in its
 * own edit transaction, and snapshot reads the current values once. Reminded ids are stored as one
 * comma-joined string, which the flow splits and markReminded splits and rejoins.
 */
package com.dalrarel.todomanager.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsStore(private val ctx: Context) {

    companion object {
        val K_THEME = stringPreferencesKey("theme")
        val K_PWD = stringPreferencesKey("passwordHash")
        val K_UNLOCK = longPreferencesKey("unlockUntil")
        val K_NOTIFY = booleanPreferencesKey("notifyEnabled")
        val K_SOUND = booleanPreferencesKey("notifySound")
        val K_SERVER = stringPreferencesKey("serverUrl")
        val K_NAME = stringPreferencesKey("appName")
        val K_LOGO = stringPreferencesKey("appLogo")
        val K_LAST_SYNC = longPreferencesKey("lastSyncMs")
        val K_REMINDED = stringPreferencesKey("remindedIds")
    }

    /**
     * Re-emits whenever the store changes; splitting and dropping empty pieces makes a missing
     * remindedIds entry yield an empty list.
     */
    val flow: Flow<AppPrefs> = ctx.ds.data.map { p ->
        AppPrefs(
            theme = p[K_THEME] ?: "dark",
            passwordHash = p[K_PWD] ?: "",
            unlockUntil = p[K_UNLOCK] ?: 0L,
            notifyEnabled = p[K_NOTIFY] ?: true,
            notifySound = p[K_SOUND] ?: true,
            serverUrl = p[K_SERVER] ?: "",
            appName = Branding.resolveName(p[K_NAME]),
            appLogo = p[K_LOGO] ?: "",
            lastSyncMs = p[K_LAST_SYNC] ?: 0L,
            remindedIds = (p[K_REMINDED] ?: "").split(',').filter { it.isNotEmpty() },
        )
    }

    /**
     * Suspends until the store emits, then returns that one AppPrefs without keeping a collection
     * open.
     */
    suspend fun snapshot(): AppPrefs = flow.first()

    suspend fun setTheme(v: String) = ctx.ds.edit { it[K_THEME] = v }
    suspend fun setPasswordHash(v: String) = ctx.ds.edit { it[K_PWD] = v }
    suspend fun setUnlockUntil(v: Long) = ctx.ds.edit { it[K_UNLOCK] = v }

    /**
     * @brief 把解锁截止时间设为 24 小时后。
     */
    suspend fun unlockFor24h() = setUnlockUntil(System.currentTimeMillis() + 24L * 60 * 60 * 1000)
    /** @brief 立即清除解锁截止时间。 */
    suspend fun lockNow() = setUnlockUntil(0L)
    suspend fun setNotify(v: Boolean) = ctx.ds.edit { it[K_NOTIFY] = v }
    suspend fun setSound(v: Boolean) = ctx.ds.edit { it[K_SOUND] = v }
    /**
     * Surrounding whitespace is stripped before storing, so the flow reads back the trimmed URL.
     */
    suspend fun setServer(v: String) = ctx.ds.edit { it[K_SERVER] = v.trim() }
    /**
     * The name passes through Branding.resolveName on write as well as on read.
     */
    suspend fun setAppName(v: String) = ctx.ds.edit { it[K_NAME] = Branding.resolveName(v) }
    suspend fun setAppLogo(v: String) = ctx.ds.edit { it[K_LOGO] = v }
    suspend fun setLastSync(v: Long) = ctx.ds.edit { it[K_LAST_SYNC] = v }

    suspend fun markReminded(ids: Collection<String>) = ctx.ds.edit { p ->
        val cur = ((p[K_REMINDED] ?: "").split(',').filter { it.isNotEmpty() }).toMutableSet()
        cur.addAll(ids)
        val arr = cur.toList()
        // 最多保留最后 2000 个
        val finalArr = if (arr.size > 2000) arr.takeLast(2000) else arr
        p[K_REMINDED] = finalArr.joinToString(",")
    }

    /**
     * Stores an empty string, which the flow reads back as no ids.
     */
    suspend fun resetReminded() = ctx.ds.edit { it[K_REMINDED] = "" }
}
