/*
 * Wraps a dismiss callback as a function object that forwards each call to it.
 */
package com.dalrarel.todomanager.ui.components

internal class CalendarDialogDismiss(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}
