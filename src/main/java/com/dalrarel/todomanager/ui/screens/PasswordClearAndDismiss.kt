/*
 * Runs the clear callback first, then the dismiss callback, as one click action.
 */
package com.dalrarel.todomanager.ui.screens

internal class PasswordClearAndDismiss(private val onClear: () -> Unit, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() { onClear(); onDismiss() }
}
