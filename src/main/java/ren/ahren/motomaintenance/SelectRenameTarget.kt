package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

/**
 * Private function object that stores the given project summary as the shared rename target,
 * replacing any previous one.
 */
private class SelectRenameTarget(
    private val renameTarget: MutableState<MaintenanceProjectSummary?>,
) : (MaintenanceProjectSummary) -> Unit {
    override fun invoke(project: MaintenanceProjectSummary) {
        renameTarget.value = project
    }
}
