package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

/**
 * Function object that, given a project summary, sets the shared edit target to a new maintenance
 * entry for that project.
 */
internal class SelectNewMaintenanceTarget(
    private val editTarget: MutableState<EditTarget?>,
) : (MaintenanceProjectSummary) -> Unit {
    override fun invoke(project: MaintenanceProjectSummary) {
        editTarget.value = EditTarget.NewMaintenance(project)
    }
}
