/*
 * Immutable set of container, content and border Compose colors for one surface.
 */
package ren.ahren.motomaintenance

import androidx.compose.ui.graphics.Color

internal data class NoticeSurfaceColors(
    val container: Color,
    val content: Color,
    val border: Color,
)
