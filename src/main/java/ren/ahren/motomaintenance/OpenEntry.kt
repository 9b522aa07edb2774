package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Opens the fuel and maintenance entry form on [targetTab]. Leftover FAB, overlay, merge and OCR
 * hint state is cleared first, so the form carries only the ids of [catchUpContext], or none when
 * it is null. The route kind is set last, after the ids it depends on are in place.
 */
internal fun openEntry(
    entryRouteKind: MutableState<EntryRouteKind>,
    entryInitialTab: MutableIntState,
    fuelOcrHintExpanded: MutableState<Boolean>,
    mergeMileageId: MutableState<String?>,
    catchUpOlderId: MutableState<String?>,
    catchUpNewerId: MutableState<String?>,
    fabExpanded: MutableState<Boolean>,
    overlaySavedName: MutableState<String?>,
    targetTab: Int,
    catchUpContext: FuelCatchUpContext? = null,
) {
    fabExpanded.value = false
    overlaySavedName.value = null
    mergeMileageId.value = null
    catchUpOlderId.value = catchUpContext?.olderRecordId
    catchUpNewerId.value = catchUpContext?.newerRecordId
    fuelOcrHintExpanded.value = fuelOcrHintStartsExpanded()
    entryInitialTab.intValue = targetTab
    entryRouteKind.value = EntryRouteKind.FuelMaintenance
}
