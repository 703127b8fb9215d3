/*
 * Adds the priority section to a lazy-list item: a small spacer, a section title, another spacer,
 * and then a full-width panel whose content is the per-priority breakdown of live built by
 * PriorityPanelContent.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle

@Composable
internal fun LazyItemScope.PriorityItem(live: List<TaskEntity>) {
    Spacer(Modifier.height(2.dp))
    SectionTitle("优先级分布")

    Spacer(Modifier.height(8.dp))
    Panel(modifier = Modifier.fillMaxWidth()) {
        PriorityPanelContent(live)
    }
}
