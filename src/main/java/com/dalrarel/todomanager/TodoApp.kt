/*
 * Keeps lazily built, process-wide settings, database and repository objects. On start it stores
 * itself in a static instance, then sets up the notification channel and schedules reminder work.
 */
package com.dalrarel.todomanager

import android.app.Application
import com.dalrarel.todomanager.data.Repo
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.data.TodoDatabase
import com.dalrarel.todomanager.notify.Notifier
import com.dalrarel.todomanager.notify.ReminderWorker

/** Process-wide singletons: settings store, database and repository; sets up reminders on start. */
class TodoApp : Application() {
    val prefs: SettingsStore by lazy { SettingsStore(this) }
    val db: TodoDatabase by lazy { TodoDatabase.get(this) }
    /**
     * Building the repository reads db and prefs, so the first use of repo also creates both of
     * them.
     */
    val repo: Repo by lazy { Repo(db.dao(), prefs) }

    override fun onCreate() {
        super.onCreate()
        // Set before the notifier and worker calls, so code that reads instance during those calls
        // finds it ready.
        instance = this
        Notifier.ensureChannel(this)
        ReminderWorker.schedule(this)
    }

    companion object {
        /**
         * Reading instance before onCreate runs throws, because a lateinit property has no value
         * until it is assigned.
         */
        lateinit var instance: TodoApp
            private set
    }
}
