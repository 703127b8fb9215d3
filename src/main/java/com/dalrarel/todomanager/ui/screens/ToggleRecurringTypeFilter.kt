/*
 * Flips a shared filter state between RECURRING and null; any other current value, such as NORMAL,
 * is replaced by RECURRING.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.domain.TaskFilter

private class ToggleRecurringTypeFilter(
    private val state: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        state.value = if (state.value == TaskFilter.RECURRING) null else TaskFilter.RECURRING
    }

}
