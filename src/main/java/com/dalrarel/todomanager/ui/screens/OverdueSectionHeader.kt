/*
 * Draws a section header inside a lazy list item: a 2 dp spacer, then a title made of a label and
 * the number of tasks in the list passed in.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrarel.todomanager.data.TaskEntity
import com.dalrarel.todomanager.ui.components.SectionTitle

internal class OverdueSectionHeader(
    private val overdue: List<TaskEntity>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(2.dp))
        // The count is the list size each time Content runs, so five tasks show 5 and an empty
        // list shows 0.
        SectionTitle("逾期 · ${overdue.size}")
    }
}
