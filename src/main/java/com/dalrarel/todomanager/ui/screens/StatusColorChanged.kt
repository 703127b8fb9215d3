/*
 * Writes each chosen colour string straight into the status colour state.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class StatusColorChanged(private val color: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { color.value = value }
}
