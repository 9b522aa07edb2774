/*
 * Scrolls the maintenance list to a project's row, then stores that project's key and increments a
 * nonce, so a repeat of the same key still produces a new state value.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun scrollToWarningOrbitProject(
    shouldShowBikeSwitcher: Boolean,
    projectIndex: Int,
    maintenanceListState: LazyListState,
    target: MaintenanceProjectSummary,
    warningOrbitProjectKey: MutableState<String?>,
    warningOrbitNonce: MutableIntState,
) {
    val targetIndex = maintenanceListIndex(
        shouldShowBikeSwitcher,
        true,
        projectIndex,
    )
    // A negative index skips the scroll, but the key and nonce are still set.
    if (targetIndex >= 0) {
        maintenanceListState.animateScrollToItem(targetIndex)
    }
    warningOrbitProjectKey.value = target.projectKey
    warningOrbitNonce.intValue += 1
}
