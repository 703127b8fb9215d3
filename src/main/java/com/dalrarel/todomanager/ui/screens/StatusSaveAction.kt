/*
 * Saves only a label with non-blank text, passing it trimmed with its colour, then dismisses; a
 * blank label skips both calls.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class StatusSaveAction(private val onSave: (String, String) -> Unit, private val onDismiss: () -> Unit, private val label: MutableState<String>, private val color: MutableState<String>) : () -> Unit {
    override fun invoke() { if (label.value.isNotBlank()) { onSave(label.value.trim(), color.value); onDismiss() } }
}
