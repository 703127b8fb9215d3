/*
 * Composable empty-state rows for list screens, each a LazyItemScope lambda that can be placed as
 * a lazy-list item.
 */
package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.ui.components.EmptyState

object ListEmptyStates {
    /**
     * Shown when no tasks are due today; the hint points to the add button at the bottom right.
     */
    internal val emptyToday: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "今天没有待办，轻松一下",
            hint = "点右下角 ＋ 新建任务"
        )
    }

    /**
     * Shown when no task matches the current filters; it has a message only, with no hint.
     */
    internal val noMatches: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "没有符合条件的任务"
        )
    }
}
