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
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Implements the lazy item content type, so an instance can be passed where a LazyItemScope
     * lambda is expected. The scope parameter is not used.
     */
    @Composable override fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(2.dp))
        SectionTitle("状态分布")
        Spacer(Modifier.height(8.dp))
        Panel(Modifier.fillMaxWidth()) {
            StatusPanelContent(statuses = statuses, live = live)
        }
    }
}
