package com.dalrarel.todomanager.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val LocalTodoColors = staticCompositionLocalOf<TodoColors> { DarkColors }

private val DarkColors = TodoColors(
    Color(0xFF141414), Color(0xFF1F1F1F), Color(0xFF242424),
    Color(0xFF292929), Color(0xFF3A3A3A), Color(0xFF3A3A3A),
    Color(0xFF4A4A4A), Color(0xEBFFFFFF), Color(0xA6FFFFFF),
    Color(0x73FFFFFF), Color(0xFF0CBF5B),
    Color(0xFF0A9450), Color(0xFF0CBF5B),
    Color(0xFFFF7800), Color(0xFFF64041),
    Color(0xFF00C29A), Color(0xFF7C3AED),
    Color(0xFFEC4899), Color(0xFF00C29A),
    true,
)

/**
 * Same positional order as DarkColors; only the values differ.
 */
private val LightColors = TodoColors(
    Color(0xFFF2F2F2), Color(0xFFFFFFFF), Color(0xFFF7F7F7),
    Color(0xFFF2F2F2), Color(0xFFE6E6E6), Color(0xFFE6E6E6),
    Color(0xFFDEDEDE), Color(0xFF000000), Color(0xB3000000),
    Color(0x80000000), Color(0xFF0CBF5B),
    Color(0xFF088F50), Color(0xFF0CBF5B),
    Color(0xFFFF7800), Color(0xFFF64041),
    Color(0xFF00C29A), Color(0xFF7C3AED),
    Color(0xFFDB2777), Color(0xFF14B8A6),
    false,
)

/**
 * Several values repeat literals from DarkColors, so a palette change needs the matching edit
 * here; roles not set keep darkColorScheme's defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF0CBF5B), onPrimary = Color.White,
    primaryContainer = Color(0xFF0A9450), onPrimaryContainer = Color.White,
    secondary = Color(0xFF00C29A), onSecondary = Color.White,
    tertiary = Color(0xFFFF7800), onTertiary = Color.White,
    background = Color(0xFF141414), onBackground = Color(0xEBFFFFFF),
    surface = Color(0xFF1F1F1F), onSurface = Color(0xEBFFFFFF),
    surfaceVariant = Color(0xFF242424), onSurfaceVariant = Color(0xA6FFFFFF),
    error = Color(0xFFF64041), onError = Color.White,
    errorContainer = Color(0x26F64041), onErrorContainer = Color(0xFFF64041),
    outline = Color(0xFF3A3A3A), outlineVariant = Color(0xFF4A4A4A),
    scrim = Color(0xCC000000),
    surfaceContainer = Color(0xFF242424), surfaceContainerHigh = Color(0xFF292929),
)

private val LightScheme = lightColorScheme(
    primary = Color(0xFF0CBF5B), onPrimary = Color.White,
    primaryContainer = Color(0xFF088F50), onPrimaryContainer = Color.White,
    secondary = Color(0xFF00C29A), onSecondary = Color.White,
    tertiary = Color(0xFFFF7800), onTertiary = Color.White,
    background = Color(0xFFF2F2F2), onBackground = Color(0xFF000000),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF000000),
    surfaceVariant = Color(0xFFF7F7F7), onSurfaceVariant = Color(0xB3000000),
    error = Color(0xFFF64041), onError = Color.White,
    errorContainer = Color(0x1AF64041), onErrorContainer = Color(0xFFF64041),
    outline = Color(0xFFE6E6E6), outlineVariant = Color(0xFFDEDEDE),
    scrim = Color(0x66000000),
    surfaceContainer = Color(0xFFF7F7F7), surfaceContainerHigh = Color(0xFFF2F2F2),
)

/**
 * Styles not listed keep Material's defaults; the listed ones all set letterSpacing to zero.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp),
    bodyLarge = TextStyle(fontSize = 15.sp, letterSpacing = 0.sp),
    bodyMedium = TextStyle(fontSize = 13.5.sp, letterSpacing = 0.sp),
    bodySmall = TextStyle(fontSize = 12.sp, letterSpacing = 0.sp),
    labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp),
    labelMedium = TextStyle(fontSize = 11.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp),
    labelSmall = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp),
)

/**
 * 主题入参：themeMode = "dark" | "light" | "system"
 * - dark   → 暗色
 * - light  → 亮色
 * - system → 跟随系统
 * 其他值按暗色处理
 */
@Composable
fun TodoTheme(themeMode: String = "dark", content: @Composable () -> Unit) {
    // Matching is exact and case-sensitive, so "Light" or "" falls to the else branch and gives
    // dark.
    val dark = when (themeMode) {
        "light" -> false
        "system" -> isSystemInDarkTheme()
        else -> true
    }
    // Both this and the colorScheme below read the same flag, which keeps the custom palette and
    // the Material scheme in step.
    val colors = if (dark) DarkColors else LightColors
    CompositionLocalProvider(LocalTodoColors provides colors) {
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = AppTypography,
            content = content,
        )
    }
}

/** 解析 "#RRGGBB" / "#AARRGGBB"，长度不符或解析失败时返回 fallback */
fun hexColor(hex: String, fallback: Color = Color(0xFF6B7280)): Color = try {
    // Surrounding spaces and one leading "#" are dropped, so " #0CBF5B " and "0CBF5B" parse the
    // same.
    val h = hex.trim().removePrefix("#")
    when (h.length) {
        // Six digits get full alpha forced in: "0CBF5B" gives 0x0CBF5B, OR 0xFF000000 gives
        // 0xFF0CBF5B. Non-hex text throws and the catch returns fallback.
        6 -> Color(h.toLong(16) or 0xFF000000)
        // Eight digits are taken as they are, alpha first, so "800CBF5B" is half-transparent.
        8 -> Color(h.toLong(16))
        else -> fallback
    }
} catch (_: Exception) { fallback }

/**
 * copy replaces the alpha instead of scaling it, so a color already at 0.5 alpha also ends up at
 * 0.15.
 */
fun Color.alphaBg(alpha: Float = 0.15f): Color =
    copy(alpha = alpha)
