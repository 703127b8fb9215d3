/*
 * A shared function object whose call does nothing and returns Unit.
 */
package com.dalrarel.todomanager.ui.components

internal object CalendarDialogNoOp : () -> Unit {
    override fun invoke() = Unit
}
