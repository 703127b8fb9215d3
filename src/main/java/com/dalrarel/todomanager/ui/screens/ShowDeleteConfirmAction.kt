/*
 * Sets the shared delete-confirmation flag to true and never clears it.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDeleteConfirmAction(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = true
    }
}
