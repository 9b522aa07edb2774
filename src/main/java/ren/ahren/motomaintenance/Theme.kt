/*
 * Builds one fixed light and one fixed dark Material 3 color scheme, mostly from AppColors values
 * plus a few literal colors. A wrapper picks one of them with a boolean. MotoMaintenanceTheme
 * passes its dark flag through appColorScheme into MaterialTheme, so every composable inside
 * content reads these colors. No dynamic or wallpaper-based color is used.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * This is the light palette. The primary and secondary containers use AppColors.accent as their
 * text color over a tinted fill. Any slot not set here keeps the default from lightColorScheme.
 */
private val LightColorScheme = lightColorScheme(
    // 主色
    primary          = AppColors.accent,
    onPrimary        = androidx.compose.ui.graphics.Color.White,
    primaryContainer = androidx.compose.ui.graphics.Color(0xFFE5F1FF),
    onPrimaryContainer = AppColors.accent,
    // 背景/表面
    background       = AppColors.background,
    onBackground     = AppColors.textPrimary,
    surface          = AppColors.cardBackground,
    onSurface        = AppColors.textPrimary,
    surfaceVariant   = AppColors.surfaceVariant,
    onSurfaceVariant = AppColors.textMuted,
    // 次要色
    secondary          = AppColors.textSecondary,
    onSecondary        = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = androidx.compose.ui.graphics.Color(0xFFE5F1FF),
    onSecondaryContainer = AppColors.accent,
    // 语义色
    tertiary    = AppColors.success,
    tertiaryContainer = androidx.compose.ui.graphics.Color(0xFFE7F4E9),
    onTertiaryContainer = AppColors.success,
    error       = AppColors.error,
    errorContainer = androidx.compose.ui.graphics.Color(0xFFFFDAD6),
    onErrorContainer = AppColors.error,
    // 边框/分隔
    outline       = androidx.compose.ui.graphics.Color(0xFFD1D1D6),
    outlineVariant = androidx.compose.ui.graphics.Color(0xFFE5E7EB),
)

/**
 * The dark palette keeps the same accent, success and error colors as the light one. It swaps
 * background, surface and text colors for their AppColors dark variants, and it uses darker
 * container fills with lighter text on them.
 */
private val DarkColorScheme = darkColorScheme(
    // 主色
    primary          = AppColors.accent,
    onPrimary        = androidx.compose.ui.graphics.Color.White,
    primaryContainer = androidx.compose.ui.graphics.Color(0xFF00458F),  // 深海军蓝
    onPrimaryContainer = androidx.compose.ui.graphics.Color(0xFFD1E4FF),
    // 背景/表面
    background       = AppColors.darkBackground,
    onBackground     = AppColors.darkTextPrimary,
    surface          = AppColors.darkCardBackground,
    onSurface        = AppColors.darkTextPrimary,
    surfaceVariant   = AppColors.darkSurfaceVariant,
    onSurfaceVariant = AppColors.darkTextMuted,
    // 次要色
    secondary          = AppColors.darkTextSecondary,
    onSecondary        = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = androidx.compose.ui.graphics.Color(0xFF003870),
    onSecondaryContainer = androidx.compose.ui.graphics.Color(0xFFD1E4FF),
    // 语义色
    tertiary    = AppColors.success,
    tertiaryContainer = androidx.compose.ui.graphics.Color(0xFF00531A),
    onTertiaryContainer = androidx.compose.ui.graphics.Color(0xFFADE3B9),
    error       = AppColors.error,
    errorContainer = androidx.compose.ui.graphics.Color(0xFF93000A),
    onErrorContainer = androidx.compose.ui.graphics.Color(0xFFFFDAD6),
    // 边框/分隔
    outline       = androidx.compose.ui.graphics.Color(0xFF48484A),
    outlineVariant = androidx.compose.ui.graphics.Color(0xFF38383A),
)

/**
 * This is a plain choice with no composable calls, so it also works outside composition. For
 * example, true returns DarkColorScheme and false returns LightColorScheme.
 */
internal fun appColorScheme(darkTheme: Boolean): ColorScheme =
    if (darkTheme) DarkColorScheme else LightColorScheme

/**
 * darkTheme defaults to the system setting, read during composition. A caller that holds a
 * ThemePreference can pass its resolveDarkTheme result instead.
 */
@Composable
fun MotoMaintenanceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = appColorScheme(darkTheme),
        content = content,
    )
}
