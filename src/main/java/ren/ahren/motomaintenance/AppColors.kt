package ren.ahren.motomaintenance

import androidx.compose.ui.graphics.Color

// 颜色定义
object AppColors {
    // 浅色模式
    val Background = Color(0xFFF2F4F7)
    val CardBackground = Color.White
    val Accent = Color(0xFF007AFF)           // 主色
    val TextPrimary = Color(0xFF1D1D1F)
    val TextSecondary = Color(0xFF515154)
    val TextMuted = Color(0xFF717172)
    val Success = Color(0xFF248A3D)
    val Warning = Color(0xFF995A00)
    val Error = Color(0xFFD70015)
    val SurfaceVariant = Color(0xFFE8ECEE)

    // 深色模式
    val DarkBackground = Color(0xFF000000)
    val DarkCardBackground = Color(0xFF1C1C1E)
    val DarkTextPrimary = Color(0xFFFFFFFF)
    val DarkTextSecondary = Color(0xFFAEAEB2)
    val DarkTextMuted = Color(0xFF8E8E93)
    val DarkSurfaceVariant = Color(0xFF2C2C2E)
}
