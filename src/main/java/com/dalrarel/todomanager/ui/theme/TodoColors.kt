/*
 * Bundles surface, border, text, accent and status colors plus an isDark flag into one immutable
 * palette value.
 */
package com.dalrarel.todomanager.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes compare and copy field by field.
 */
data class TodoColors(
    val bgBase: Color,
    val bgSurface: Color,
    val bgElevated: Color,
    val bgHover: Color,
    val bgActive: Color,
    val border: Color,
    val borderLight: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val accentHover: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val info: Color,
    val purple: Color,
    val pink: Color,
    val teal: Color,
    val isDark: Boolean
)
