/*
 * A callback that sets the groupNew flag to true, and repeated calls leave it true.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class SetGroupNewAction(
    private val groupNew: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        groupNew.value = true
    }
}
