/*
 * Wraps haptic playback: perform reads the enabled flag fresh on each call, then passes it, the
 * fixed SDK level, the Compose-feedback flag and the play callback to runMotoHaptic and returns
 * that result. Instances can only be built through create.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.Stable

@Stable
class MotoHaptics private constructor(
    private val sdkInt: Int,
    private val hapticsEnabled: () -> Boolean,
    private val hasComposeFeedback: Boolean,
    private val play: (MotoHapticRoute) -> Boolean,
) {
    fun perform(haptic: MotoHaptic): Boolean {
        return try {
            runMotoHaptic(
                haptic = haptic,
                sdkInt = sdkInt,
                hapticsEnabled = hapticsEnabled(),
                hasComposeFeedback = hasComposeFeedback,
                play = play,
            )
        } catch (_: Exception) {
            // Any Exception from the enabled-flag lambda, runMotoHaptic or play is caught here and
            // reported as not played, so a haptic failure never reaches the caller.
            false
        }
    }

    companion object {
        fun create(
            sdkInt: Int,
            hapticsEnabled: () -> Boolean,
            hasComposeFeedback: Boolean,
            play: (MotoHapticRoute) -> Boolean,
        ): MotoHaptics = MotoHaptics(
            sdkInt = sdkInt,
            hapticsEnabled = hapticsEnabled,
            hasComposeFeedback = hasComposeFeedback,
            play = play,
        )
    }
}
