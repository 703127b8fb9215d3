package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleRecurringTypeFilter(
    private val state: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // A second call returns to null; from "normal" it switches straight to recurring.
        state.value = if (state.value == "recurring") null else "recurring"
    }

}
