/*
 * Renders the status-distribution section of a lazy list: a section title between fixed spacers,
 * then a full-width panel whose body is handed to StatusPanelContent along with the status
 * definitions and live tasks given to the constructor.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle

// ── 状态分布面板 ──────────────────────────────────────────────────

internal class StatsScreenItemStatus(
    private val statuses: List<StatusDef>,
    private val live: List<TaskEntity>,
) {
    /**
     * Lazy item content: call it inside an item block, e.g. with(instance) { invoke() }. The
     * LazyItemScope receiver is not used.
     */
    @Composable operator fun LazyItemScope.invoke() {
        // The 2 dp gap above the title and 8 dp below it match the group-distribution section.
        Spacer(Modifier.height(2.dp))
        SectionTitle("状态分布")
        Spacer(Modifier.height(8.dp))
        Panel(Modifier.fillMaxWidth()) {
            // StatusPanelContent does the counting and draws the rows; this class only passes in
            // its inputs.
            StatusPanelContent(statuses = statuses, live = live)
        }
    }
}
