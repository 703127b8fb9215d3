/*
 * Delegates to the preferences' unlockFor24h to lift the lock.
 */
package com.dalrarel.todomanager.ui

import com.dalrarel.todomanager.TodoApp

/** 在协程中（suspend）解锁 24 小时。 */
suspend fun appRootUnlockFor24h(app: TodoApp) {
    app.prefs.unlockFor24h()
}
