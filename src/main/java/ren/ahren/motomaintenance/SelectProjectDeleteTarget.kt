package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

/**
 * Function object that, given a project summary, sets the shared delete target to that project,
 * replacing any earlier selection.
 */
internal class SelectProjectDeleteTarget(
    private val deleteTarget: MutableState<DeleteTarget?>,
) : (MaintenanceProjectSummary) -> Unit {
    override fun invoke(project: MaintenanceProjectSummary) {
        deleteTarget.value = DeleteTarget.Project(project)
    }
}
