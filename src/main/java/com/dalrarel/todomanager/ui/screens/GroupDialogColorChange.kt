/*
 * Writes each picked color string into the shared color state unchanged, with no validation.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState

/** 选色回调，更新所选颜色值。 */
internal class GroupDialogColorChange(private val colorState: MutableState<String>) :
        ((String) -> Unit) {
    override fun invoke(color: String) {
        colorState.value = color
    }
}
