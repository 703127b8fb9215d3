/*
 * Forwards each invocation unchanged to the close callback it was given.
 */
package com.dalrarel.todomanager.ui.screens

internal class CloseAction(
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
