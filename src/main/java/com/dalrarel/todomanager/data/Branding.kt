package com.dalrarel.todomanager.data

/**
 * Branding defaults.
 *
 * Blank or legacy default names resolve to TODO-QIU.
 */
object Branding {
  const val DEFAULT_NAME = "TODO-QIU"
  private val LEGACY_NAMES = setOf("待办管理器")

  fun resolveName(raw: String?): String {
    val trimmed = raw?.trim().orEmpty()
    // Null, whitespace-only and legacy names become DEFAULT_NAME; others come back trimmed.
    if (trimmed.isEmpty() || trimmed in LEGACY_NAMES) return DEFAULT_NAME
    return trimmed
  }
}
