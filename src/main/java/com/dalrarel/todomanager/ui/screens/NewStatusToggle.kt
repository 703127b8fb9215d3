/*
 * When invoked, it only sets statusNew to true.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class NewStatusToggle(private val statusNew: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        statusNew.value = true
    }
}
