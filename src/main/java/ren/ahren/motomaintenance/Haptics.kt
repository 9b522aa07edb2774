/*
 * Turns a requested MotoHaptic into platform haptic feedback. motoHapticRoute picks a route from
 * the haptic kind, SDK level and Compose availability. runMotoHaptic skips playback when haptics
 * are disabled and turns playback exceptions into false. dispatchMotoHaptic plays a route through
 * Compose feedback or a View constant. rememberMotoHaptics wires these to the current View and
 * Compose feedback.
 */
package ren.ahren.motomaintenance

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView

/**
 * Centralized haptic dispatcher for Android.
 *
 * Maps [MotoHaptic.Light] and [MotoHaptic.Medium] to platform-native feedback.
 */

/** SDK floor where [MotoHaptic.Medium] prefers [HapticFeedbackConstants.CONFIRM] over keyboard tap. */
internal const val MOTO_HAPTIC_CONFIRM_MIN_SDK = 30

@Composable
fun rememberMotoHaptics(): MotoHaptics {
    val view = LocalView.current
    val feedback = LocalHapticFeedback.current
    val sdk = Build.VERSION.SDK_INT
    // Rebuilt only when the View or feedback instance changes; SDK_INT is fixed for the process,
    // so it needs no key.
    return remember(view, feedback) {
        // hasComposeFeedback is true here, so Light always takes the Compose text-handle route;
        // the enabled flag is a lambda that reads the View's setting when invoked.
        MotoHaptics.create(
            sdkInt = sdk,
            hapticsEnabled = { view.isHapticFeedbackEnabled },
            hasComposeFeedback = true,
            play = { route -> dispatchMotoHaptic(route, sdk, feedback) { constant -> view.performHapticFeedback(constant) } },
        )
    }
}

internal fun motoHapticRoute(haptic: MotoHaptic, sdkInt: Int, hasComposeFeedback: Boolean): MotoHapticRoute =
    when (haptic) {
        MotoHaptic.Light ->
            if (hasComposeFeedback) MotoHapticRoute.ComposeTextHandleMove
            else MotoHapticRoute.ViewClockTick
        // Medium on API 30 or later routes to ViewConfirm; earlier devices get a keyboard tap.
        MotoHaptic.Medium ->
            if (sdkInt >= Build.VERSION_CODES.R) MotoHapticRoute.ViewConfirm
            else MotoHapticRoute.ViewKeyboardTap
    }

internal fun runMotoHaptic(
    haptic: MotoHaptic,
    sdkInt: Int,
    hapticsEnabled: Boolean,
    hasComposeFeedback: Boolean,
    play: (MotoHapticRoute) -> Boolean,
): Boolean {
    if (!hapticsEnabled) return false
    val route = motoHapticRoute(haptic, sdkInt, hasComposeFeedback)
    // An exception thrown during playback reports false instead of reaching the caller.
    return try {
        play(route)
    } catch (e: Exception) {
        false
    }
}

internal fun dispatchMotoHaptic(
    route: MotoHapticRoute,
    sdkInt: Int,
    composeFeedback: HapticFeedback?,
    performViewFeedback: (Int) -> Boolean,
): Boolean = when (route) {
    MotoHapticRoute.ComposeTextHandleMove -> {
        // With no Compose feedback, this falls back to the View clock tick.
        if (composeFeedback == null) {
            performViewFeedback(HapticFeedbackConstants.CLOCK_TICK)
        } else {
            composeFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // The Compose call returns nothing, so success is assumed.
            true
        }
    }
    MotoHapticRoute.ViewClockTick -> performViewFeedback(HapticFeedbackConstants.CLOCK_TICK)
    MotoHapticRoute.ViewKeyboardTap -> performViewFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    MotoHapticRoute.ViewConfirm -> performViewFeedback(mediumViewConstant(sdkInt))
}

/**
 * For example, sdkInt 29 yields KEYBOARD_TAP and 30 yields CONFIRM.
 */
internal fun mediumViewConstant(sdkInt: Int): Int =
    if (sdkInt >= MOTO_HAPTIC_CONFIRM_MIN_SDK) HapticFeedbackConstants.CONFIRM
    else HapticFeedbackConstants.KEYBOARD_TAP
