/*
 * Shared constants naming the settings for active group, grouping, sorting and custom statuses.
 */
package com.dalrarel.todomanager.data

/** Settings keys. */
object Keys {
    const val ACTIVE_GROUP = "activeGroup"
    const val GROUP_BY = "groupBy"
    const val SORT_BY = "sortBy"
    const val CUSTOM_STATUSES = "customStatuses"
}
