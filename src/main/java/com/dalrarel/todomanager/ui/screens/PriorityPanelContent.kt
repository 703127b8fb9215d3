/*
 * Shows one DistRow per Prio value, with the number of tasks in live whose priority equals that
 * value's id. Every row gets the same largest count, so all rows share one scale.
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
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.theme.hexColor

@Composable
internal fun ColumnScope.PriorityPanelContent(
    live: List<TaskEntity>
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Counts each priority once to find the largest count. For example, three tasks at one
        // priority and one task at another give 3. Tasks whose priority matches no Prio id are not
        // counted anywhere.
        val max = Prio.values().map { p -> live.count { it.priority == p.id } }.maxOrNull() ?: 0
        for (p in Prio.values()) {
            val count = live.count { it.priority == p.id }
            DistRow(p.label, count, max, hexColor(p.hex))
        }
    }
}
