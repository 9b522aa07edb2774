/*
 * Plays a three-phase dismiss (acknowledge, exit, collapse) on a fuel-interval insight or
 * gap-banner row. Pure functions turn elapsed milliseconds into a pose: phase, alpha, scale,
 * vertical offset and height fraction. The composable slot advances that pose every frame and
 * calls onSettled when it ends. The dismissing row is tracked by a segment id built from its two
 * record ids, so setting, matching and clearing a dismiss agree whatever order the ids are passed
 * in. The ignored segment is committed only when the pose has reached Settled.
 */
package ren.ahren.motomaintenance

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Whether a finished dismiss advances the insight deck; stays off. */
const val FUEL_INSIGHT_DISMISS_ADVANCES_DECK: Boolean = false

/** Whether the dismiss uses lazy item animation; the slot animates the row itself instead. */
const val FUEL_INSIGHT_DISMISS_ANIMATES_LAZY_ITEM: Boolean = false

/** Peak alpha of the acknowledge wash drawn over the row. */
const val FUEL_INSIGHT_DISMISS_WASH_ALPHA: Float = 0.16f

/**
 * Timing and targets for one dismiss, with durations in milliseconds; the pose code eases every
 * phase through fuelInsightDismissEase rather than reading exitEase.
 */
data class FuelInsightDismissSpec(
    val acknowledgeMs: Int,
    val exitMs: Int,
    val collapseMs: Int,
    val acknowledgeAlpha: Float,
    val exitAlphaStart: Float,
    val exitAlphaEnd: Float,
    val scaleStart: Float,
    val scaleEnd: Float,
    val translateYDp: Float,
    val exitEase: String,
    val advancesDeck: Boolean,
    val animatesLazyItem: Boolean,
)

/** Acknowledge, exit and collapse phases: 280 + 220 + 48 ms. */
fun fuelInsightDismissSpec(): FuelInsightDismissSpec =
    FuelInsightDismissSpec(
        acknowledgeMs = 280,
        exitMs = 220,
        collapseMs = 48,
        acknowledgeAlpha = 0.72f,
        exitAlphaStart = 1f,
        exitAlphaEnd = 0.0f,
        scaleStart = 1.0f,
        scaleEnd = 1.08f,
        translateYDp = -32f,
        exitEase = "FastOutLinearIn",
        advancesDeck = FUEL_INSIGHT_DISMISS_ADVANCES_DECK,
        animatesLazyItem = FUEL_INSIGHT_DISMISS_ANIMATES_LAZY_ITEM,
    )

/**
 * With the default spec this is 280 + 220 + 48 = 548 ms, the elapsed time from which
 * fuelInsightDismissPose returns Settled and the slot stops its frame loop.
 */
fun fuelInsightDismissTotalMs(spec: FuelInsightDismissSpec = fuelInsightDismissSpec()): Int =
    spec.acknowledgeMs + spec.exitMs + spec.collapseMs

/** FastOutLinearIn easing of the clamped progress, clamped to 0..1. */
fun fuelInsightDismissEase(progress: Float): Float =
    FastOutLinearInEasing.transform(progress.coerceIn(0f, 1f)).coerceIn(0f, 1f)

/**
 * Base tint of the wash; its alpha is replaced every frame by fuelInsightDismissWashAlpha.
 */
fun fuelInsightDismissAcknowledgeColor(): Color = AppColors.textMuted

/**
 * Exact Color equality against the error, warning and status warning colors.
 */
fun fuelInsightDismissAcknowledgeIsAlarm(color: Color): Boolean =
    color == AppColors.error || color == AppColors.warning || color == StatusWarningColor

/**
 * Which dismissable element an interval row carries, if any.
 */
enum class FuelIntervalAttachment {
    Insight,
    GapBanner,
    None,
}

/**
 * Insight is tested first, so a segment that qualifies for both gets Insight.
 */
fun fuelIntervalAttachment(hasTrendPoint: Boolean, kind: FuelSegmentKind): FuelIntervalAttachment =
    when {
        showsFuelIntervalInsight(hasTrendPoint, kind) -> FuelIntervalAttachment.Insight
        showsFuelGapBanner(kind) -> FuelIntervalAttachment.GapBanner
        else -> FuelIntervalAttachment.None
    }

/**
 * Both attachment kinds share one motion; None yields null, so there is no motion to play.
 */
fun fuelInsightDismissMotion(attachment: FuelIntervalAttachment): FuelInsightDismissSpec? =
    when (attachment) {
        FuelIntervalAttachment.Insight, FuelIntervalAttachment.GapBanner -> fuelInsightDismissSpec()
        FuelIntervalAttachment.None -> null
    }

fun fuelInsightDismissShowsAttachment(attachment: FuelIntervalAttachment): Boolean =
    attachment != FuelIntervalAttachment.None

/**
 * String min and max make the id independent of argument order: ("b", "a") and ("a", "b") both
 * give "a|b".
 */
fun fuelInsightDismissSegmentId(olderRecordId: String, newerRecordId: String): String =
    "${minOf(olderRecordId, newerRecordId)}|${maxOf(olderRecordId, newerRecordId)}"

/**
 * A null key never matches, even when no dismiss is running and both values are null.
 */
fun fuelInsightDismissActive(dismissingSegmentId: String?, segmentKey: String?): Boolean =
    segmentKey != null && dismissingSegmentId == segmentKey

/**
 * An unconfirmed prompt yields null, so no dismiss starts.
 */
fun fuelInsightDismissIdAfterConfirm(confirmed: Boolean, olderRecordId: String, newerRecordId: String): String? =
    if (confirmed) fuelInsightDismissSegmentId(olderRecordId, newerRecordId) else null

/** Clear calls must name the segment they own; a row clearing only its own id never silently cancels another row's running dismiss. */
fun clearFuelInsightDismiss(
    dismissingSegmentId: String?,
    olderRecordId: String,
    newerRecordId: String,
): String? =
    if (dismissingSegmentId == fuelInsightDismissSegmentId(olderRecordId, newerRecordId)) null else dismissingSegmentId

/**
 * The row's state at one instant; heightFraction scales the measured height during Collapse.
 */
data class FuelInsightDismissPose(
    val phase: FuelInsightDismissPhase,
    val alpha: Float,
    val scale: Float,
    val translateYDp: Float,
    val heightFraction: Float,
)

/**
 * Eased fade from exitAlphaStart to exitAlphaEnd, which is 1 to 0 by default.
 */
fun fuelInsightDismissExitAlpha(
    progress: Float,
    spec: FuelInsightDismissSpec = fuelInsightDismissSpec(),
): Float = lerp(spec.exitAlphaStart, spec.exitAlphaEnd, fuelInsightDismissEase(progress))

/** Wash follows the fade of the pose alpha, capped at FUEL_INSIGHT_DISMISS_WASH_ALPHA; zero when Idle or Settled. */
fun fuelInsightDismissWashAlpha(
    pose: FuelInsightDismissPose,
    spec: FuelInsightDismissSpec = fuelInsightDismissSpec(),
): Float {
    if (pose.phase == FuelInsightDismissPhase.Idle || pose.phase == FuelInsightDismissPhase.Settled) return 0f
    /**
     * The floor of 0.01 avoids dividing by zero or a negative number when acknowledgeAlpha is 1 or
     * more.
     */
    val exitDenom = (1f - spec.acknowledgeAlpha).coerceAtLeast(0.01f)
    /**
     * With the default 0.72, pose alpha 0.86 gives progress 0.5 and a wash of 0.08. The wash peaks
     * at 0.16 when the acknowledge ends at 0.72 and stays clamped there through Exit and Collapse.
     */
    val washProgress = ((1f - pose.alpha) / exitDenom).coerceIn(0f, 1f)
    return FUEL_INSIGHT_DISMISS_WASH_ALPHA * washProgress
}

fun fuelInsightDismissPose(
    elapsedMs: Int,
    spec: FuelInsightDismissSpec = fuelInsightDismissSpec(),
): FuelInsightDismissPose {
    // A negative elapsed time gives an Idle pose: full alpha, no offset, full height.
    if (elapsedMs < 0) {
        return FuelInsightDismissPose(FuelInsightDismissPhase.Idle, 1f, spec.scaleStart, 0f, 1f)
    }
    // Phase ends are cumulative; the defaults give 280, 500 and 548 ms.
    val tAck = spec.acknowledgeMs
    val tExit = tAck + spec.exitMs
    val tCollapse = tExit + spec.collapseMs
    // Checked first, so each later branch runs only when its phase has a positive length, and its
    // division never divides by zero.
    if (elapsedMs >= tCollapse) {
        return FuelInsightDismissPose(FuelInsightDismissPhase.Settled, 0f, spec.scaleEnd, spec.translateYDp, 0f)
    }
    if (elapsedMs < tAck) {
        // At 140 ms the raw progress is 0.5; its eased value moves alpha from 1 toward 0.72.
        val p = fuelInsightDismissEase(elapsedMs.toFloat() / tAck)
        return FuelInsightDismissPose(
            FuelInsightDismissPhase.Acknowledge,
            lerp(1f, spec.acknowledgeAlpha, p),
            spec.scaleStart,
            0f,
            1f,
        )
    }
    if (elapsedMs < tExit) {
        val p = fuelInsightDismissEase((elapsedMs - tAck).toFloat() / spec.exitMs)
        val exitRaw = lerp(spec.exitAlphaStart, spec.exitAlphaEnd, p)
        // Exit alpha is scaled by acknowledgeAlpha, so the fade continues from 0.72 instead of
        // jumping back to 1 and ends at 0.72 × 0 = 0.
        val alpha = spec.acknowledgeAlpha * exitRaw
        return FuelInsightDismissPose(
            FuelInsightDismissPhase.Exit,
            alpha,
            lerp(spec.scaleStart, spec.scaleEnd, p),
            lerp(0f, spec.translateYDp, p),
            1f,
        )
    }
    // In Collapse the row is invisible and held at the end of the exit motion; only its height
    // shrinks from 1 to 0.
    val p = fuelInsightDismissEase((elapsedMs - tExit).toFloat() / spec.collapseMs)
    return FuelInsightDismissPose(
        FuelInsightDismissPhase.Collapse,
        0f,
        spec.scaleEnd,
        spec.translateYDp,
        lerp(1f, 0f, p),
    )
}

/** Commits the ignored segment only once the dismiss has settled. */
fun commitIgnoredFuelSegmentAfterDismiss(
    ignored: MutableList<IgnoredFuelSegment>,
    olderRecordId: String,
    newerRecordId: String,
    phase: FuelInsightDismissPhase,
): Boolean =
    if (phase == FuelInsightDismissPhase.Settled) {
        // The ignore is confirmed only at Settled; earlier phases return false without calling it.
        confirmIgnoreFuelSegment(ignored, olderRecordId, newerRecordId, true)
    } else {
        false
    }

/**
 * The fraction is clamped, so progress outside 0..1 holds the nearer end value.
 */
private fun lerp(start: Float, stop: Float, fraction: Float): Float =
    start + (stop - start) * fraction.coerceIn(0f, 1f)

/**
 * Wraps one list item. While playing, runs the dismiss motion on the row and calls onSettled once it ends.
 */
@Composable
fun FuelInsightDismissSlot(
    playing: Boolean,
    onSettled: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // When playing turns false, the playing branch leaves composition and its remembered state is
    // dropped, so a later replay starts again at 0 ms.
    if (!playing) {
        Box(modifier = modifier) { content() }
        return
    }
    FuelInsightDismissPlaying(onSettled, modifier, content)
}

@Composable
private fun FuelInsightDismissPlaying(
    onSettled: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val spec = fuelInsightDismissSpec()
    val totalMs = fuelInsightDismissTotalMs(spec)
    // Written on every frame, which recomposes the slot with a new pose.
    var elapsedMs by remember { mutableIntStateOf(0) }
    // The effect is launched once, keyed on Unit; this state lets it call the latest onSettled
    // rather than the one captured at launch.
    val onSettledState = rememberUpdatedState(onSettled)
    LaunchedEffect(Unit) {
        // The first frame time is the zero point, so timing counts from the first frame rather
        // than from composition.
        val start = withFrameNanos { it }
        while (true) {
            val t = withFrameNanos { it }
            val tMs = ((t - start) / 1_000_000L).toInt()
            if (tMs >= totalMs) {
                // Clamped to totalMs so the pose is exactly Settled.
                elapsedMs = totalMs
                // Hold the final pose for one frame before settling.
                withFrameNanos { }
                break
            }
            elapsedMs = tMs
        }
        // Reached only after the loop ends; if the slot leaves composition first, the effect is
        // cancelled and onSettled is never called.
        onSettledState.value()
    }
    val pose = fuelInsightDismissPose(elapsedMs, spec)
    // Settled is included so the row stays clipped at zero height during the held final frame.
    val collapsing = pose.phase == FuelInsightDismissPhase.Collapse || pose.phase == FuelInsightDismissPhase.Settled
    val density = LocalDensity.current
    // Last measured height in pixels before collapsing; it stays 0 until the first measurement.
    var heightPx by remember { mutableIntStateOf(0) }
    val washAlpha = fuelInsightDismissWashAlpha(pose, spec)
    val sized = modifier
        .onSizeChanged { size ->
            // Capture only while not collapsing; the last measured height is kept for the clip.
            if (!collapsing) heightPx = size.height
        }
    val clipped = sized.then(
        if (collapsing && heightPx > 0) {
            Modifier
                .height(with(density) { (heightPx * pose.heightFraction).toDp() })
                .clipToBounds()
        } else {
            Modifier
        },
    )
    // The wash is drawn over the content inside the same layer, so it follows the exit motion.
    Box(
        modifier = clipped
            .graphicsLayer {
                alpha = pose.alpha
                scaleX = pose.scale
                scaleY = pose.scale
                // The dp offset is converted with the layer's density; the default -32 dp moves
                // the row upward.
                translationY = pose.translateYDp.dp.toPx()
                // The layer does not clip, so content scaled up to 1.08 is not cut off; during
                // collapse the outer clipToBounds limits drawing to the shrinking height.
                clip = false
            },
    ) {
        content()
        // The overlay is skipped when the wash is zero, as in Idle and Settled.
        if (washAlpha > 0f) {
            FuelInsightDismissWash(color = fuelInsightDismissAcknowledgeColor().copy(alpha = washAlpha))
        }
    }
}

@Composable
private fun BoxScope.FuelInsightDismissWash(color: Color) {
    // Covers exactly the parent box, which is the content's size, not the collapse height.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(color),
    )
}
