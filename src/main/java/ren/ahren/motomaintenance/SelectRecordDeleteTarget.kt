package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

/**
 * Function object that, given a maintenance record, sets the shared delete target to that record,
 * replacing any earlier value.
 */
internal class SelectRecordDeleteTarget(
    private val deleteTarget: MutableState<DeleteTarget?>,
) : (MaintenanceRecord) -> Unit {
    override fun invoke(record: MaintenanceRecord) {
        deleteTarget.value = DeleteTarget.Record(record)
    }
}
