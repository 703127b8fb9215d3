/*
 * Acts as a (Boolean) -> Unit callback for the notification switch.
 */
package com.dalrarel.todomanager.ui.screens

import android.content.Context

import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.notify.Notifier
import com.dalrarel.todomanager.notify.ReminderWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotifyToggle(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onRequestNotify: () -> Unit,
    private val store: SettingsStore,
) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        // The store write runs in a coroutine, but scheduling, cancelling and the permission check
        // below run immediately. They do not wait for the saved setting to change.
        scope.launch { store.setNotify(enabled) }
        // Enabling schedules reminders and asks for the permission if it is missing
        if (enabled) {
            ReminderWorker.schedule(ctx)
            if (!Notifier.canNotify(ctx)) onRequestNotify()
        } else {
            ReminderWorker.cancel(ctx)
        }
    }
}
