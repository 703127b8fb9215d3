/*
 * Hosts the whole Compose UI in one activity. It waits for the first stored preferences value,
 * themes the content with it, and hands AppRoot a callback that asks for the notification
 * permission.
 */
package com.dalrarel.todomanager

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dalrarel.todomanager.ui.AppRoot
import com.dalrarel.todomanager.ui.theme.TodoTheme

/** 唯一的界面入口：按已存主题套上 TodoTheme，显示 AppRoot。 */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a field, so the launcher exists before the activity starts; the grant result
     * is ignored.
     */
    private val notifyPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as TodoApp
        setContent {
            // Starting from null means nothing is drawn until the preferences flow emits its first
            // value.
            val prefs by app.prefs.flow.collectAsState(initial = null)
            prefs?.let { p ->
                TodoTheme(p.theme) { AppRoot(app, p) { notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS) } }
            }
        }
    }
}
