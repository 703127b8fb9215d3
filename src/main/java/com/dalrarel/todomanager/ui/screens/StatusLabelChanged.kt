/*
 * Writes each edited label into the status label state, untrimmed.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class StatusLabelChanged(private val label: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { label.value = value }
}
