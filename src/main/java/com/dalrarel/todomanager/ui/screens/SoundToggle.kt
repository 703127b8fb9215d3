/*
 * Saves a sound on/off choice as a (Boolean) -> Unit callback, launching store.setSound on the
 * given scope so the caller never waits.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SoundToggle(
    private val scope: CoroutineScope,
    private val store: SettingsStore,
) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        scope.launch { store.setSound(enabled) }
    }
}
