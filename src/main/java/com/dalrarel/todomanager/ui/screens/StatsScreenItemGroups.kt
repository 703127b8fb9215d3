package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max

import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle
import com.dalrarel.todomanager.ui.theme.TodoColors
import com.dalrarel.todomanager.ui.theme.hexColor

// ── 分组分布面板 ──────────────────────────────────────────────────

internal class StatsScreenItemGroups(
    private val groups: List<GroupEntity>,
    private val live: List<TaskEntity>,
    private val c: TodoColors,
) {
    @Composable operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(2.dp))
        SectionTitle("分组分布")
        Spacer(Modifier.height(8.dp))
        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Largest task count among named groups, or 0 when there are no groups. Every row
                // is scaled to the larger of this and the ungrouped count.
                val maxGroup = groups.maxOfOrNull { g -> live.count { t -> t.groupId == g.id } } ?: 0
                // Tasks with an empty groupId count as ungrouped. A task whose groupId matches no
                // group is counted in no row.
                val ungrouped = live.count { it.groupId.isEmpty() }
                groups.forEach { g ->
                    DistRow(
                        g.name,
                        live.count { t -> t.groupId == g.id },
                        max(maxGroup, ungrouped),
                        hexColor(g.color),
                    )
                }
                // The ungrouped row appears only when it has tasks, on the same scale as the groups:
                // max group 3, ungrouped 5 → scale 5 for every row.
                if (ungrouped > 0) {
                    DistRow(
                        "无分组",
                        ungrouped,
                        max(maxGroup, ungrouped),
                        c.textMuted,
                    )
                }
            }
        }
    }
}
