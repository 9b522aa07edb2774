package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

/**
 * Function object that, given a maintenance record, sets the shared edit target to a maintenance
 * edit of that record.
 */
internal class SelectMaintenanceEditTarget(
    private val editTarget: MutableState<EditTarget?>,
) : (MaintenanceRecord) -> Unit {
    override fun invoke(record: MaintenanceRecord) {
        editTarget.value = EditTarget.Maintenance(record)
    }
}
