/*
 * Stores each password edit and empties the shared error state, so stale errors vanish while
 * typing.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordChangedHandler(private val pwd: MutableState<String>, private val err: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { pwd.value = value; err.value = "" }
}
