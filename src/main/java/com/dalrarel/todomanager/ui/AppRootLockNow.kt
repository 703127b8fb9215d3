/*
 * Locks the app at once by delegating to the app's preferences.
 */
package com.dalrarel.todomanager.ui

import com.dalrarel.todomanager.TodoApp

/** 在协程中（suspend）立即锁定。 */
suspend fun appRootLockNow(app: TodoApp) {
    app.prefs.lockNow()
}
