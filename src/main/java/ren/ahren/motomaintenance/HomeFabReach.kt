/*
 * Tracks and limits where the collapsed floating action button sits vertically, and turns pointer
 * input on it into taps or vertical drag deltas. homeFabReachNextOffsetPx moves a live pixel
 * offset by a drag delta. homeFabReachCommitDp turns a finished drag into a dp value. Both run
 * through homeFabReachClampOffsetPx, which keeps the button between the status bar and the bottom
 * bar described by a HomeFabReachFrame. Density converts between px and dp, and a density that is
 * not positive yields zero.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import java.util.concurrent.CancellationException
import kotlin.math.abs

const val HOME_FAB_REACH_VERTICAL_ONLY = true
const val HOME_FAB_REACH_WHEN_EXPANDED = false
const val HOME_FAB_REACH_WRITES_CLOUD_STATE = false
const val HOME_FAB_REACH_SHARES_FUEL_INSIGHT_GESTURE = false
const val HOME_FAB_REACH_DEFAULT_OFFSET_DP = 0f
const val HOME_FAB_REACH_OFFSET_DP_KEY = "collapsed_vertical_offset_dp"
const val HOME_FAB_REACH_PREFS_NAME = "moto_home_fab_reach"
const val HOME_FAB_SCAFFOLD_SPACING_DP = 16

const val HOME_FAB_DRAG_REST_ELEVATION_DP = 4
const val HOME_FAB_DRAG_READY_ELEVATION_DP = 12
const val HOME_FAB_DRAG_REST_SCALE = 1f
const val HOME_FAB_DRAG_READY_SCALE = 1.08f

fun homeFabReachAllowsVerticalDrag(expanded: Boolean): Boolean =
    HOME_FAB_REACH_VERTICAL_ONLY && (HOME_FAB_REACH_WHEN_EXPANDED || !expanded)

/**
 * A slop of zero or less never arms the drag; with slop 8, an accumulated 8px of vertical movement
 * arms it.
 */
fun homeFabReachDragArmed(totalAbsYPx: Float, touchSlopPx: Float): Boolean =
    touchSlopPx > 0f && totalAbsYPx >= touchSlopPx

fun homeFabDragEnterHaptic(): MotoHaptic = MotoHaptic.Light
fun homeFabDragTrackHaptic(): MotoHaptic? = null
fun homeFabDragReleaseHaptic(): MotoHaptic? = null

/**
 * The Light haptic depends only on enteredDrag for any non-negative sample count, so an entered
 * drag with zero samples still gets it.
 */
fun homeFabDragHapticSequence(enteredDrag: Boolean, dragSamples: Int): List<MotoHaptic> =
    if (enteredDrag && dragSamples >= 0) listOf(homeFabDragEnterHaptic()) else emptyList()

fun homeFabReachHorizontalOffsetPx(dragXPx: Float): Float = 0f

fun homeFabReachOffsetDp(offsetPx: Float, density: Float): Float {
    // This guards the division: 48px at density 3 gives 16dp, while density 0 gives 0 instead of
    // infinity.
    if (density <= 0f) return 0f
    return offsetPx / density
}

fun homeFabReachStoredOffsetPx(storedDp: Float?, density: Float): Float =
    if (storedDp == null || density <= 0f) 0f else storedDp * density

/**
 * Until the frame is ready, homeFabReachClampOffsetPx passes the requested offset through
 * unchanged.
 */
fun homeFabReachFrameReady(frame: HomeFabReachFrame): Boolean =
    frame.buttonHeightPx > 0f &&
        frame.defaultButtonTopPx.isFinite() &&
        frame.statusBarBottomPx.isFinite() &&
        frame.bottomBarTopPx.isFinite() &&
        frame.bottomBarTopPx > frame.statusBarBottomPx

fun homeFabReachClampOffsetPx(requestedOffsetPx: Float, frame: HomeFabReachFrame): Float {
    if (!homeFabReachFrameReady(frame)) return requestedOffsetPx
    // With status bar bottom 80, default top 1800, height 150 and bottom bar top 2000, the range
    // is -1720..50. When the space is too small and min exceeds max, the offset is pinned to max
    // so the button's bottom stays above the bottom bar.
    val minOffsetPx = frame.statusBarBottomPx - frame.defaultButtonTopPx
    val maxOffsetPx = frame.bottomBarTopPx - frame.buttonHeightPx - frame.defaultButtonTopPx
    return if (minOffsetPx > maxOffsetPx) maxOffsetPx
    else requestedOffsetPx.coerceIn(minOffsetPx, maxOffsetPx)
}

/** Pushes the button down further when content drawn above it would slide under the status bar. */
fun homeFabReachDisplayOffsetPx(
    requestedOffsetPx: Float,
    frame: HomeFabReachFrame,
    contentAboveButtonPx: Float,
): Float {
    var offset = homeFabReachClampOffsetPx(requestedOffsetPx, frame)
    if (homeFabReachFrameReady(frame) && !(contentAboveButtonPx <= 0f)) {
        // Top edge of the content drawn above the button. With default top 1800, offset -1700 and
        // 60px of content, this is 40, which is 40px under a status bar ending at 80. The offset
        // is then pushed down by 40 and clamped again.
        val buttonTopPx = frame.defaultButtonTopPx + offset - contentAboveButtonPx
        if (!(buttonTopPx >= frame.statusBarBottomPx)) {
            offset = homeFabReachClampOffsetPx(
                offset + (frame.statusBarBottomPx - buttonTopPx),
                frame,
            )
        }
    }
    return offset
}

fun homeFabReachNextOffsetPx(
    offsetPx: Float,
    dragYPx: Float,
    expanded: Boolean,
    frame: HomeFabReachFrame,
): Float =
    if (!homeFabReachAllowsVerticalDrag(expanded)) homeFabReachClampOffsetPx(offsetPx, frame)
    else homeFabReachClampOffsetPx(offsetPx + dragYPx, frame)

fun homeFabReachCommitDp(
    storedDp: Float?,
    dragYPx: Float,
    moved: Boolean,
    density: Float,
    frame: HomeFabReachFrame,
): Float? {
    // A press without movement returns the stored value as is, even null.
    if (!moved) return storedDp
    // At density 2, a stored -100dp becomes -200px; a drag of -60 gives -260px, and after clamping
    // that is saved as -130dp.
    val clampedPx = homeFabReachClampOffsetPx(
        homeFabReachStoredOffsetPx(storedDp, density) + dragYPx,
        frame,
    )
    return homeFabReachOffsetDp(clampedPx, density)
}

fun resolveHomeFabReachPointer(
    expanded: Boolean,
    longPressed: Boolean,
    dragged: Boolean,
): HomeFabReachPointer = when {
    // Only a collapsed long press followed by a drag repositions. Any long press that does not
    // lead to that case is ignored, except an expanded long press with no drag. That case and
    // every plain tap toggle the dial.
    !expanded && longPressed && dragged -> HomeFabReachPointer.Reposition
    !expanded && longPressed -> HomeFabReachPointer.Ignore
    expanded && longPressed && dragged -> HomeFabReachPointer.Ignore
    else -> HomeFabReachPointer.ToggleDial
}

fun homeFabDragReadyElevationDp(ready: Boolean): Int =
    if (ready) HOME_FAB_DRAG_READY_ELEVATION_DP else HOME_FAB_DRAG_REST_ELEVATION_DP

fun homeFabDragReadyScale(ready: Boolean): Float =
    if (ready) HOME_FAB_DRAG_READY_SCALE else HOME_FAB_DRAG_REST_SCALE

fun homeFabReachBottomBarTopPx(
    defaultButtonTopPx: Float,
    buttonHeightPx: Float,
    scaffoldSpacingPx: Float,
): Float =
    defaultButtonTopPx + buttonHeightPx + scaffoldSpacingPx

fun homeFabShowsReachHint(expanded: Boolean): Boolean = !expanded

fun homeFabToggleDescription(copy: AppCopy, expanded: Boolean): String =
    if (expanded) copy.t("收起", "Close") else copy.fabCollapsedContentDescription()

fun homeFabAccessibilityDescription(copy: AppCopy, expanded: Boolean): String {
    val toggle = homeFabToggleDescription(copy, expanded)
    // The drag hint is added only while collapsed, because repositioning is only possible then.
    return if (!homeFabShowsReachHint(expanded)) toggle
    else copy.t(
        chinese = "$toggle，长按后可上下拖动调整位置",
        english = "$toggle. ${copy.fabReachHint()}",
    )
}

/**
 * A short tap toggles the dial; when dragging is enabled, a long press followed by vertical
 * movement past the touch slop reports drag deltas instead.
 */
suspend fun PointerInputScope.detectCollapsedFabReachGesture(
    dragEnabled: () -> Boolean,
    onDown: (Offset) -> Unit,
    onUp: (Boolean) -> Unit,
    onTap: () -> Unit,
    onDragReady: () -> Unit,
    onDragY: (Float) -> Unit,
    onDragEnd: (Boolean) -> Unit,
    onDragCancel: () -> Unit,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets the gesture start even if another handler already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        onDown(down.position)
        try {
            // Without drag, a release is a tap. A cancellation reports onUp(true) and does not
            // fire a tap.
            if (!dragEnabled()) {
                val up = waitForUpOrCancellation()
                if (up != null) {
                    up.consume()
                    onUp(false)
                    onTap()
                } else {
                    onUp(true)
                }
                return@awaitEachGesture
            }
            val longPress = awaitLongPressOrCancellation(down.id)
            if (longPress == null) {
                // A null long press with a pointer still down means the wait ended without a
                // release, so no tap fires.
                val anyPressed = currentEvent.changes.any { it.pressed }
                onUp(anyPressed)
                if (!anyPressed) onTap()
                return@awaitEachGesture
            }
            onDragReady()
            var total = 0f
            var armed = false
            val slop = viewConfiguration.touchSlop
            val dragged = drag(longPress.id) { change ->
                val dy = change.positionChange().y
                change.consume()
                // Before arming, deltas are summed and sent as one delta once they reach the slop,
                // so no movement is lost. With slop 8, moves of 3, 3 and 3 emit 9.
                if (!armed) {
                    total += dy
                    if (homeFabReachDragArmed(abs(total), slop)) {
                        armed = true
                        onDragY(total)
                    }
                } else if (dy != 0f) {
                    onDragY(dy)
                }
            }
            // drag returns false when the pointer is cancelled rather than lifted.
            if (dragged) {
                // Consuming the up keeps other handlers from treating the release as a click.
                currentEvent.changes.forEach { if (it.changedToUp()) it.consume() }
                onUp(false)
                // armed tells onDragEnd whether movement passed the slop or the long press ended
                // without a real drag.
                onDragEnd(armed)
            } else {
                onUp(true)
                onDragCancel()
            }
        } catch (c: CancellationException) {
            // On coroutine cancellation, the up and cancel callbacks still run before the
            // exception is rethrown.
            onUp(true)
            onDragCancel()
            throw c
        }
    }
}

fun homeFabReachStore(context: Context): HomeFabReachStore {
    // Private preferences file wrapped by the store implementation.
    val prefs = context.getSharedPreferences(HOME_FAB_REACH_PREFS_NAME, Context.MODE_PRIVATE)
    return SharedPreferencesHomeFabReachStore(prefs)
}
