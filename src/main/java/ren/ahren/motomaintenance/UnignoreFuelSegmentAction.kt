/*
 * Builds a handler that sets the unignore target to the segment ending at this record. If there is
 * no such segment, the target is left as it was.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun UnignoreFuelSegmentAction(
    fuelSegmentByNewerId: Map<String, FuelSegment>,
    record: FuelRecord,
    unignoreTarget: MutableState<FuelSegment?>
): () -> Unit {
    return {
        fuelSegmentByNewerId[record.id]?.let {
            unignoreTarget.value = it
        }
    }
}
