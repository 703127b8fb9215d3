/*
 * Renders the task editor's priority picker by mapping each Prio constant to an id, label and
 * color triple, then writing the picked id back into the shared draft.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.Prio
import com.dalrarel.todomanager.ui.components.SegmentedColored
import com.dalrarel.todomanager.ui.theme.hexColor

// Segmented selector for the draft's priority, one colored segment per Prio value.
internal class PrioritySegmentContent(
    private val draft: MutableState<TaskDraft>,
) {
    @Composable
    operator fun invoke() {
        // Segments appear in Prio declaration order, and the list is rebuilt on every
        // recomposition.
        val items = Prio.values().map { Triple(it.id, it.label, hexColor(it.hex)) }
        SegmentedColored(
            options = items,
            value = draft.value.priority,
            onChange = { v -> draft.value = draft.value.copy(priority = v) },
        )
    }
}
