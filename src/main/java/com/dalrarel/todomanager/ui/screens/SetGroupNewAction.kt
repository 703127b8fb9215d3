package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class SetGroupNewAction(
    private val groupNewDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only ever sets true; this action never clears the flag.
        groupNewDelegate.value = true
    }
}
