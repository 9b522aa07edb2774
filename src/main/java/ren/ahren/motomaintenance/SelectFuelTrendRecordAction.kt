/*
 * Builds a handler that stores this fuel record's id as the selected trend record.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun SelectFuelTrendRecordAction(
    record: FuelRecord,
    fuelTrendRecordId: MutableState<String?>
): () -> Unit {
    return {
        fuelTrendRecordId.value = record.id
    }
}
