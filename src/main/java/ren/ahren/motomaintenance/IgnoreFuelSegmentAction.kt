/*
 * Builds a handler that sets the ignore target to the segment ending at this record. Records
 * without such a segment leave the target unchanged.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun IgnoreFuelSegmentAction(
    fuelSegmentByNewerId: Map<String, FuelSegment>,
    record: FuelRecord,
    ignoreTarget: MutableState<FuelSegment?>
): () -> Unit {
    return {
        fuelSegmentByNewerId[record.id]?.let {
            ignoreTarget.value = it
        }
    }
}
