/*
 * Builds a handler that opens the entry form on the fuel tab, using catch-up context from the
 * segment whose newer record is this one. It passes every form state holder through to openEntry.
 * When the record is not the newer end of any segment, invoking it does nothing.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun OpenFuelEntryAction(
    fuelSegmentByNewerId: Map<String, FuelSegment>,
    record: FuelRecord,
    entryRouteKind: MutableState<EntryRouteKind>,
    entryInitialTab: MutableIntState,
    fuelOcrHintExpanded: MutableState<Boolean>,
    mergeMileageId: MutableState<String?>,
    catchUpOlderId: MutableState<String?>,
    catchUpNewerId: MutableState<String?>,
    fabExpanded: MutableState<Boolean>,
    overlaySavedName: MutableState<String?>,
): () -> Unit = {
    fuelSegmentByNewerId[record.id]?.let { segment ->
        openEntry(
            entryRouteKind,
            entryInitialTab,
            fuelOcrHintExpanded,
            mergeMileageId,
            catchUpOlderId,
            catchUpNewerId,
            fabExpanded,
            overlaySavedName,
            targetTab = EntryFormTab.Fuel.index,
            catchUpContext = segment.toCatchUpContext(),
        )
    }
}
