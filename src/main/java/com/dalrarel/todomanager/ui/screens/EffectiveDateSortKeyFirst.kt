package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private object EffectiveDateSortKeyFirst : (TaskEntity) -> Comparable<*> {
    // Tasks without a date sort after all dated ones
    override fun invoke(task: TaskEntity): Comparable<*> =
        effectiveOf(task).ifEmpty { "9999-99-99" }
}
