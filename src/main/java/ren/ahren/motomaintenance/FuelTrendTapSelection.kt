/*
 * Maps a tap on the fuel trend chart to the nearest point index, treating points as evenly spaced
 * between 18 dp side insets.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.awaitFuelTrendTap(
    points: List<FuelTrendPoint>,
    onSelectedIndex: (Int) -> Unit,
) {
    detectTapGestures { offset ->
        // Map the tap's x position to the nearest evenly spaced point.
        val padding = 18.dp.toPx()
        val chartWidth = (size.width - 2f * padding).coerceAtLeast(1f)
        val step = if (points.size > 1) chartWidth / (points.size - 1) else chartWidth
        // With 4 points over 300 px, the step is 100, so a tap 160 px past the inset rounds 1.6 to
        // index 2.
        val index = ((offset.x - padding) / step).roundToInt().coerceIn(0, points.lastIndex)
        onSelectedIndex(index)
    }
}
