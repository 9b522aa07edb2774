package ren.ahren.motomaintenance

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleProjectExpansion(
    private val exp: Boolean,
    private val expIds: SnapshotStateList<String>,
    private val proj: MaintenanceProjectSummary,
) : () -> Unit {
    override fun invoke() {
        val projectKey = proj.projectKey
        // The add does not check for duplicates, and remove drops only one matching key.
        if (exp) {
            expIds.remove(projectKey)
        } else {
            expIds.add(projectKey)
        }
    }
}
