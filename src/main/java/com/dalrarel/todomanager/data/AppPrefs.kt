/*
 * Holds a snapshot of all settings as one immutable value, with defaults for anything unset and a
 * lock state derived from its fields.
 */
package com.dalrarel.todomanager.data

/** Aggregated preferences the UI observes. */
data class AppPrefs(
    val theme: String = "dark",
    val passwordHash: String = "",
    val unlockUntil: Long = 0,
    val notifyEnabled: Boolean = true,
    val notifySound: Boolean = true,
    val serverUrl: String = "",
    val appName: String = Branding.DEFAULT_NAME,
    val appLogo: String = "",
    val lastSyncMs: Long = 0,
    /** ids already reminded */
    val remindedIds: List<String> = emptyList(),
) {
    /**
     * True only when a password hash is set and the current time is past unlockUntil. With the
     * default of 0, any password means locked.
     */
    val locked: Boolean get() = passwordHash.isNotEmpty() && System.currentTimeMillis() > unlockUntil
}
