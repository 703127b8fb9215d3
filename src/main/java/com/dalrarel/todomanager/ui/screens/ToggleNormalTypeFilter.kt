/*
 * Flips a shared filter state between NORMAL and null; any other current value, such as RECURRING,
 * is replaced by NORMAL.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.domain.TaskFilter

private class ToggleNormalTypeFilter(
    private val state: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        state.value = if (state.value == TaskFilter.NORMAL) null else TaskFilter.NORMAL
    }

}
