/*
 * Builds a handler that stores the whole record as the fuel card action target, replacing any
 * previous one.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun SetFuelCardActionTargetAction(
    record: FuelRecord,
    fuelCardActionTarget: MutableState<FuelRecord?>
): () -> Unit {
    return {
        fuelCardActionTarget.value = record
    }
}
