package com.dalrarel.todomanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalrarel.todomanager.ui.components.EmptyState

object CalendarEmptyStates {
    /**
     * Empty-state row for a day with nothing scheduled. Its hint suggests trying another
     * date.
     */
    internal val emptyDay: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "这天没有安排",
            hint = "换个日期看看"
        )
    }

    /**
     * Empty state for the 60-day look-ahead. It shows only a message, with no hint.
     */
    internal val emptyUpcoming: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "未来 60 天没有安排"
        )
    }
}
