/*
 * Finishes first-run onboarding once every readiness condition holds. The reset itself is done by
 * completeFirstRunOnboarding: it clears the stored first-run flags, then sets the four first-run
 * states to false.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Can be called after any relevant state change. After one completion firstRunPending is false, so
 * later calls do nothing until onboarding is pending again.
 */
internal fun completeFirstRunIfReady(
    firstRunStep: FirstRunStep,
    firstRunPending: MutableState<Boolean>,
    localHydrated: MutableState<Boolean>,
    cloudSessionReady: MutableState<Boolean>,
    context: Context,
    firstRunAuthSkipped: MutableState<Boolean>,
    firstRunAddMotorcycleDismissed: MutableState<Boolean>,
    firstRunCloudReconcilePending: MutableState<Boolean>
) {
    // All four must hold: onboarding is pending, no step is showing, local data is hydrated and
    // the cloud session is ready. If any is false, every flag stays untouched.
    if (
        firstRunPending.value &&
        firstRunStep == FirstRunStep.None &&
        localHydrated.value &&
        cloudSessionReady.value
    ) {
        completeFirstRunOnboarding(
            context = context,
            firstRunPending = firstRunPending,
            firstRunAuthSkipped = firstRunAuthSkipped,
            firstRunAddMotorcycleDismissed = firstRunAddMotorcycleDismissed,
            firstRunCloudReconcilePending = firstRunCloudReconcilePending
        )
    }
}

/**
 * Ends onboarding: the stored first-run flags are cleared and every first-run state is reset.
 */
internal fun completeFirstRunOnboarding(
    context: Context,
    firstRunPending: MutableState<Boolean>,
    firstRunAuthSkipped: MutableState<Boolean>,
    firstRunAddMotorcycleDismissed: MutableState<Boolean>,
    firstRunCloudReconcilePending: MutableState<Boolean>,
) {
    MaintenanceStorage.clearFirstRunOnboarding(context)
    firstRunPending.value = false
    firstRunAuthSkipped.value = false
    firstRunAddMotorcycleDismissed.value = false
    firstRunCloudReconcilePending.value = false
}
