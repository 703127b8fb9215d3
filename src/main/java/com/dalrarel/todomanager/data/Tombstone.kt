/*
 * Immutable value pairing a kind string and an id with a Long at.
 */
package com.dalrarel.todomanager.data

data class Tombstone(val kind: String, val id: String, val at: Long)
