/*
 * Builds a click handler that, when invoked, stores this record as the pending fuel deletion
 * target.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun DeleteFuelRecordAction(
    record: FuelRecord,
    deleteTarget: MutableState<DeleteTarget?>
): () -> Unit {
    return {
        deleteTarget.value = DeleteTarget.Fuel(record)
    }
}
