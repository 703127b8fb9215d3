/*
 * Shows one DistRow per StatusDef, in the order of statuses, with the number of tasks in live
 * whose status equals that definition's id. All rows receive the same largest count, which gives
 * them a common scale.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.theme.hexColor

@Composable
internal fun ColumnScope.StatusPanelContent(
    statuses: List<StatusDef>,
    live: List<TaskEntity>
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The largest per-status count. For example, two tasks in one status and five in another
        // give 5. If statuses is empty, max is 0 and no rows are drawn.
        val max = statuses.map { s -> live.count { it.status == s.id } }.maxOrNull() ?: 0
        for (s in statuses) {
            val count = live.count { it.status == s.id }
            DistRow(s.label, count, max, hexColor(s.color))
        }
    }
}
