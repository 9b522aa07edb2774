/*
 * Builds a click handler that marks this fuel record as the current edit target.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun EditFuelRecordAction(
    record: FuelRecord,
    editTarget: MutableState<EditTarget?>
): () -> Unit {
    return {
        editTarget.value = EditTarget.Fuel(record)
    }
}
