/*
 * Writes an empty password hash and resets the unlock-until time to 0L.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.SettingsStore

internal suspend fun clearPassword(store: SettingsStore) {
    store.setPasswordHash("")
    store.setUnlockUntil(0L)
}
