/*
 * Wraps group deletion as a no-argument callback: each call starts a coroutine in the given scope
 * that runs a new DeleteGroupAction.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrarel.todomanager.data.GroupEntity
import com.dalrarel.todomanager.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteGroupLauncher(
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val g: GroupEntity,
    private val toast: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the deletion and toast run later inside the scope's coroutine.
        scope.launch { DeleteGroupAction(repo, g, toast).invoke() }
    }
}
