package ren.ahren.motomaintenance

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Function object that toggles one project's expansion by removing its key from the shared list
 * when the captured flag says expanded, and adding it otherwise. The flag is fixed when the
 * instance is built.
 */
internal class ToggleProjectExpansion(
    private val expanded: Boolean,
    private val expandedProjectKeys: SnapshotStateList<String>,
    private val project: MaintenanceProjectSummary,
) : () -> Unit {
    override fun invoke() {
        val projectKey = project.projectKey
        if (expanded) {
            expandedProjectKeys.remove(projectKey)
        } else {
            expandedProjectKeys.add(projectKey)
        }
    }
}
