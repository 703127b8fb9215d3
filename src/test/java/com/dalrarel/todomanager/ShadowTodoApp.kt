package com.dalrarel.todomanager

import androidx.work.testing.WorkManagerTestInitHelper
import com.dalrarel.todomanager.data.TodoDatabase
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Test-only. Robolectric runs no manifest ContentProvider (androidx.startup) before Application.onCreate, so this
 * initialises a test WorkManager first, then runs the real TodoApp.onCreate. Each test gets a fresh app data folder,
 * so the process-wide database and DataStore singletons of the previous test are dropped here too.
 */
@Implements(TodoApp::class)
class ShadowTodoApp : ShadowApplication() {
    @RealObject private lateinit var app: TodoApp

    @Implementation
    fun onCreate() {
        TodoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val delegate = Class.forName("com.dalrarel.todomanager.data.SettingsKt").getDeclaredField("ds\$delegate")
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        reflector(TodoAppReflector::class.java, app).onCreate()
    }

    @ForType(TodoApp::class)
    interface TodoAppReflector {
        @Direct fun onCreate()
    }
}
