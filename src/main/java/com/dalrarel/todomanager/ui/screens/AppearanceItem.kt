/*
 * Renders the appearance section as a lazy-list item: a title, an 8 dp gap, then a full-width
 * panel whose content comes from MoreScreenPanel. The class only holds its four dependencies and
 * passes them on.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrarel.todomanager.data.AppPrefs
import com.dalrarel.todomanager.data.SettingsStore
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.TodoColors

import kotlinx.coroutines.CoroutineScope

internal class AppearanceItem(
    private val c: TodoColors,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val store: SettingsStore,
) {
    /**
     * Because invoke extends LazyItemScope, it can only be called inside a lazy list's item block,
     * for example with(item) { invoke() }.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("外观")
        Spacer(Modifier.height(8.dp))
        // MoreScreenPanel gets the same colors, prefs, scope and store this item was built
        // with.
        Panel(Modifier.fillMaxWidth()) { with(MoreScreenPanel(c, prefs, scope, store)) { invoke() } }
    }
}
