/*
 * Renders the status picker from the caller's status definitions by turning each into an id, label
 * and color triple, then storing the picked id in the shared draft.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.StatusDef
import com.dalrarel.todomanager.ui.components.SegmentedColored
import com.dalrarel.todomanager.ui.theme.hexColor

// Segmented selector for the draft's status, one colored segment per status definition.
internal class StatusSegmentContent(
    private val statuses: List<StatusDef>,
    private val draft: MutableState<TaskDraft>,
) {
    @Composable
    operator fun invoke() {
        // Segment order follows the statuses list, and an empty list yields no segments.
        val items = statuses.map { Triple(it.id, it.label, hexColor(it.color)) }
        SegmentedColored(
            options = items,
            value = draft.value.status,
            onChange = { v -> draft.value = draft.value.copy(status = v) },
        )
    }
}
