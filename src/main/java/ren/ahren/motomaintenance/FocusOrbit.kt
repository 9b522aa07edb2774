/*
 * Draws a highlight that travels once around a rounded border and then fades. It also has helpers
 * that pick the maintenance project to point at and find its row in the list. The modifier drives
 * two Animatables from a LaunchedEffect keyed on the trigger: progress sweeps linearly from 0 to
 * 1, then alpha fades out. On each draw frame it builds the border path, measures it and gets the
 * lit distance ranges from focusOrbitPathSegments. It then copies those ranges into one path and
 * strokes it.
 */
package ren.ahren.motomaintenance

import android.graphics.PathMeasure
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal const val FOCUS_ORBIT_DURATION_MS = 700
internal const val FOCUS_ORBIT_FADE_MS = 150
internal const val FOCUS_ORBIT_STROKE_DP = 2
internal const val FOCUS_ORBIT_PEAK_ALPHA = 0.85f
internal const val FOCUS_ORBIT_CORNER_CARD_DP = 20
internal const val FOCUS_ORBIT_CORNER_FIELD_DP = 16

/** 亮段占周长的比例 */
internal const val FOCUS_ORBIT_TRAIL_FRACTION = 0.28f

/**
 * 绕边框闭合路径的亮光范围（距离 start→end，可能跨起点）。
 */
internal fun focusOrbitPathSegments(
    progress: Float,
    length: Float,
    trailFraction: Float = FOCUS_ORBIT_TRAIL_FRACTION
): List<Pair<Float, Float>> {
    // A path with no length gives no segments, so the caller draws nothing.
    if (length <= 0f) return emptyList()
    val head = progress.coerceIn(0f, 1f) * length
    // The trail is never shorter than 1 and never longer than the whole path; for example, with
    // length 400 and the default fraction it is 112.
    val trailLength = (trailFraction * length).coerceIn(1f, length)
    val tail = head - trailLength
    // When the tail falls before the path start, the lit range wraps around. For example, progress
    // 0.1 with length 400 gives head 40 and tail -72, so the segments are 328..400 and 0..40.
    return if (tail >= 0f) {
        listOf(tail to head)
    } else {
        val segments = mutableListOf<Pair<Float, Float>>()
        segments += (tail + length) to length
        // At progress 0 the head is 0, so only the wrapped piece is kept and no zero-length piece
        // is added.
        if (head > 0f) {
            segments += 0f to head
        }
        segments
    }
}

/** 最需要关注的保养项目（逾期优先，否则即将到期） */
internal fun mostUrgentMaintenanceProject(
    projects: List<MaintenanceProjectSummary>,
    advanceKm: Int,
    advanceDays: Int
): MaintenanceProjectSummary? {
    // Overdue projects win over soon ones, and list order picks among them; null is returned when
    // neither kind exists.
    val overdue = projects.filter { it.status(advanceKm, advanceDays) == ProjectStatus.OVERDUE }
    if (overdue.isNotEmpty()) return overdue.first()
    return projects.firstOrNull { it.status(advanceKm, advanceDays) == ProjectStatus.SOON }
}

/**
 * 光晕一次性环绕一圈后自动消失。
 */
@Composable
internal fun Modifier.focusOrbitHighlight(
    trigger: Any?,
    cornerRadius: Dp = FOCUS_ORBIT_CORNER_CARD_DP.dp
): Modifier {
    val orbitProgress = remember { Animatable(0f) }
    val orbitAlpha = remember { Animatable(0f) }
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { FOCUS_ORBIT_STROKE_DP.dp.toPx() }
    val orbitColor = focusOrbitColor(MaterialTheme.colorScheme.primary)

    // Keying on the trigger makes each new value restart the lap; a null trigger clears both
    // values at once.
    LaunchedEffect(trigger) {
        if (trigger == null) {
            orbitAlpha.snapTo(0f)
            orbitProgress.snapTo(0f)
            return@LaunchedEffect
        }
        // Progress is reset before alpha is raised so the trail does not flash at its old
        // position.
        orbitProgress.snapTo(0f)
        orbitAlpha.snapTo(FOCUS_ORBIT_PEAK_ALPHA)
        orbitProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = FOCUS_ORBIT_DURATION_MS,
                easing = LinearEasing
            )
        )
        // animateTo suspends until the lap ends, so the fade starts only after progress reaches 1.
        orbitAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = FOCUS_ORBIT_FADE_MS,
                easing = FastOutLinearInEasing
            )
        )
    }

    return this.drawWithContent {
        drawContent()
        val orbitAlphaValue = orbitAlpha.value
        // Near-invisible alpha skips all path building and measuring.
        if (orbitAlphaValue <= 0.01f) return@drawWithContent
        // The border is inset by half the stroke width so the stroke stays inside the drawn
        // bounds.
        val inset = strokeWidthPx / 2f
        val borderPath = Path().apply {
            addRoundRect(
                RoundRect(
                    left = inset,
                    top = inset,
                    right = size.width - inset,
                    bottom = size.height - inset,
                    cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
                )
            )
        }
        val measure = PathMeasure(borderPath.asAndroidPath(), false)
        val pathLength = measure.length
        if (pathLength <= 0f) return@drawWithContent
        val style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round)
        val progress = orbitProgress.value
        // At the end of the lap, and during the fade, the whole border is stroked instead of a
        // trailing segment.
        if (progress >= 0.999f) {
            drawPath(
                path = borderPath,
                color = orbitColor.copy(alpha = orbitAlphaValue),
                style = style
            )
            return@drawWithContent
        }
        val androidPath = android.graphics.Path()
        for ((start, end) in focusOrbitPathSegments(progress, pathLength)) {
            // Passing true starts each range as its own contour, so a wrapped pair is not joined
            // by a line.
            measure.getSegment(
                start,
                end,
                androidPath,
                true
            )
        }
        drawPath(
            path = androidPath.asComposePath(),
            color = orbitColor.copy(alpha = orbitAlphaValue),
            style = style
        )
    }
}

internal fun focusOrbitColor(primary: Color): Color = primary

/** 保养列表项在 LazyColumn 中的下标 */
internal fun maintenanceListIndex(
    hasBikeSwitcher: Boolean,
    hasWarningBanner: Boolean,
    projectIndex: Int
): Int {
    // A negative project index, such as a missed lookup, maps to -1.
    if (projectIndex < 0) return -1
    // For example, with both switcher and banner shown and projectIndex 2, the result is 1 + 1 + 1
    // + 2 = 5.
    var index = if (hasBikeSwitcher) 1 else 0
    if (hasWarningBanner) index++
    index++ // 项目前的固定一行
    return index + projectIndex
}
