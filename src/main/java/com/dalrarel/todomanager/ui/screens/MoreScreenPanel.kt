/*
 * Settings panel, drawn inside a ColumnScope, that stacks a three-option theme selector and an
 * app-name text field in a padded column. Both controls take their starting values from the
 * AppPrefs passed in. Each change goes to SettingsStore in a coroutine launched on the given
 * scope, so the callbacks return without waiting for the write.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.Branding
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.ui.components.Segmented
import com.dalrarel.todomanager.ui.theme.TodoColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 「更多」页：主题模式与应用名称设置，变更时写入偏好。
 */
internal class MoreScreenPanel(
        private val colors: TodoColors,
        private val prefs: AppPrefs,
        private val scope: CoroutineScope,
        private val store: SettingsStore
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(12.dp)) {
            Text("主题", color = colors.textPrimary, fontSize = 13.5.sp)
            Spacer(Modifier.height(8.dp))
            // Each option pairs a key with its label, and the current selection comes from
            // prefs.theme rather than from local state.
            Segmented(
                    listOf("dark" to "暗色", "light" to "浅色", "system" to "跟随系统"),
                    prefs.theme,
                    onChange = { scope.launch { store.setTheme(it) } }
            )
            Spacer(Modifier.height(14.dp))
            Text("应用名称", color = colors.textPrimary, fontSize = 13.5.sp)
            Spacer(Modifier.height(8.dp))
            // The field keeps the text as typed; every keystroke launches a setAppName write, which
            // stores it through Branding.resolveName (trimmed, blank becomes the default name).
            val name = remember { mutableStateOf(prefs.appName) }
            // The remembered value ignores later prefs.appName changes while the panel stays
            // composed, so the field keeps showing the typed text, not the resolved stored name.
            InputBox(
                    name.value,
                    Branding.DEFAULT_NAME,
                    onValueChange = { name.value = it; scope.launch { store.setAppName(it) } }
            )
        }
    }
}
