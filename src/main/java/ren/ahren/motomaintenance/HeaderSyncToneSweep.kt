package ren.ahren.motomaintenance

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Cross-fades from [from] to [to] with a soft-edged horizontal sweep driven by [progress].
 */
internal class HeaderSyncToneSweep(initial: Color) {
    var from by mutableStateOf(initial)
    var to by mutableStateOf(initial)
    /**
     * Starting at 1 draws a solid [to] fill, which equals [initial].
     */
    val progress = Animatable(1f)

    fun DrawScope.draw() {
        val reveal = progress.value
        if (reveal >= 1f) {
            drawRect(to)
            return
        }
        // The leading edge overshoots by 0.18 so the trailing edge still reaches the far side.
        val sweep = reveal * 1.18f
        // At reveal 0.5, sweep is 0.59, so colours blend between 0.41 and 0.59.
        val wallX = sweep.coerceIn(0f, 1f)
        // toneX never exceeds wallX, so the gradient stops stay in order.
        val toneX = (sweep - 0.18f).coerceIn(0f, 1f)
        drawRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to to,
                    toneX to to,
                    wallX to from,
                    1f to from,
                ),
                startX = 0f,
                endX = size.width,
            ),
        )
    }
}
