/*
 * Holds a status's id, label and color, with hidden and fixed defaulting to false.
 */
package com.dalrarel.todomanager.data

data class StatusDef(val id: String, val label: String, val color: String, val hidden: Boolean = false, val fixed: Boolean = false)
