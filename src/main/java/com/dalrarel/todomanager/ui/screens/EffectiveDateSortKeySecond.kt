/*
 * Sort key taken from effectiveOf, with a fixed fallback string used whenever that result is
 * empty.
 */
package com.dalrarel.todomanager.ui.screens

import com.dalrarel.todomanager.data.TaskEntity

private object EffectiveDateSortKeySecond : (TaskEntity) -> Comparable<*> {
    override fun invoke(t: TaskEntity): Comparable<*> = effectiveOf(t).ifEmpty { "9999-99-99" }
}
