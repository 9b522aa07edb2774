/*
 * Pairs an accent color with a background color for one theme.
 */
package ren.ahren.motomaintenance

import androidx.compose.ui.graphics.Color

data class ProjectTheme(
    val accent: Color,
    val background: Color
)
