/*
 * Defines fixed ARGB colour constants in a light palette and a dark palette, with dark entries
 * named by adding a dark prefix to their light counterparts.
 */
package ren.ahren.motomaintenance

import androidx.compose.ui.graphics.Color

// 颜色定义
object AppColors {
    // 浅色模式
    val background = Color(0xFFF2F4F7)
    val cardBackground = Color.White
    val accent = Color(0xFF007AFF)           // 主色
    val textPrimary = Color(0xFF1D1D1F)
    val textSecondary = Color(0xFF515154)
    val textMuted = Color(0xFF717172)
    val success = Color(0xFF248A3D)
    val warning = Color(0xFF995A00)
    val error = Color(0xFFD70015)
    val surfaceVariant = Color(0xFFE8ECEE)

    // 深色模式
    val darkBackground = Color(0xFF000000)
    val darkCardBackground = Color(0xFF1C1C1E)
    val darkTextPrimary = Color(0xFFFFFFFF)
    val darkTextSecondary = Color(0xFFAEAEB2)
    val darkTextMuted = Color(0xFF8E8E93)
    val darkSurfaceVariant = Color(0xFF2C2C2E)
}
