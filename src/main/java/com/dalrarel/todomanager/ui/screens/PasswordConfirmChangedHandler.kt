/*
 * Stores each edit of the confirmation password and empties the shared error state while the user
 * types.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordConfirmChangedHandler(private val pwd2: MutableState<String>, private val err: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { pwd2.value = value; err.value = "" }
}
