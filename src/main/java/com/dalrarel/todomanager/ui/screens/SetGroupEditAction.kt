/*
 * A callback that puts its group into the groupEdit state, replacing any group held there before.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.GroupEntity

internal class SetGroupEditAction(
    private val g: GroupEntity,
    private val groupEdit: MutableState<GroupEntity?>,
) : () -> Unit {
    override fun invoke() {
        groupEdit.value = g
    }
}
