/*
 * Bundles groups, tasks and tombstones; tombstones default to an empty list when omitted.
 */
package com.dalrarel.todomanager.data

data class RemoteSnapshot(
    val groups: List<GroupEntity>,
    val tasks: List<TaskEntity>,
    val tombstones: List<Tombstone> = emptyList(),
)
