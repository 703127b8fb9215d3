/*
 * Composable pieces for the statistics screen's recurring-task section: a lazy-list header and an
 * empty-state panel. The empty text is a ColumnScope lambda, so emptyPanel can pass it straight to
 * Panel as its content.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrarel.todomanager.ui.components.EmptyState
import com.dalrarel.todomanager.ui.components.Panel
import com.dalrarel.todomanager.ui.components.SectionTitle

object StatsRecurringSection {
    /**
     * Title for the recurring-task completion rate over the last 30 days, with 2dp of space above
     * it and 8dp below.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
        SectionTitle("循环任务完成率（近 30 天）")
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Its hint tells the user to set a repeat on the task edit page.
     */
    internal val emptyBody: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            "暂无循环任务",
            hint = "在任务编辑页设置「重复」"
        )
    }

    /**
     * Puts emptyBody in a full-width Panel, so the empty-state text is defined only once.
     */
    internal val emptyPanel: @Composable LazyItemScope.() -> Unit = {
        Panel(
            modifier = Modifier.fillMaxWidth(),
            content = emptyBody
        )
    }
}
