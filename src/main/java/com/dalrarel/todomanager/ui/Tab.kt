package com.dalrarel.todomanager.ui

/**
 * Holds a tab's key, visible label and glyph as plain immutable values.
 */
data class Tab(val key: String, val label: String, val glyph: String)
