package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/*
 * The catch-up side of the fuel entry form. The Fuel page's catch-up (OpenFuelEntryAction) opens
 * the entry with app.catchUpOlderId / catchUpNewerId set; the fuel form (EntryOverlay) drafts with
 * FuelFormDraft.from(catchUp = fuelCatchUpContext(app)), shows FuelCatchUpWindow, and resolves its
 * values through resolveCatchUpFill before it saves.
 */

/** The window of the catch-up the entry was opened for, or null for a plain entry. */
internal fun fuelCatchUpContext(app: AppStateHolders): FuelCatchUpContext? {
    val older = app.fuelRecords.firstOrNull { it.id == app.catchUpOlderId.value } ?: return null
    val newer = app.fuelRecords.firstOrNull { it.id == app.catchUpNewerId.value } ?: return null
    return FuelSegment(older, newer, listOf(newer), FuelSegmentKind.Gap).toCatchUpContext()
}

/** The window hint, and the bike's mileage-only jots inside the window; tapping one uses its mileage. */
@Composable
internal fun FuelCatchUpWindow(app: AppStateHolders, window: FuelCatchUpContext, onUseMileage: (MileageRecord) -> Unit) {
    val copy = app.copy
    val settings = app.appSettings.value
    Column {
        Text(fuelCatchUpWindowHint(window, copy, settings), color = StatusWarningColor)
        pendingMileageForCatchUp(app.mileageRecords, app.selectedMotorcycle?.id, window).forEach { jot ->
            TextButton(onClick = { onUseMileage(jot) }) {
                Text("${formatDistance(jot.mileageKm, settings)} · ${copy.useThisMileageCta()}")
            }
        }
    }
}

/**
 * The catch-up rules on the form's values: null when the mileage is refused for the window or no
 * volume or price can be derived; else the liters and price to save, a missing one derived from the
 * bike's last known unit price and marked estimated, or mileageOnly when neither was entered.
 */
internal fun resolveCatchUpFill(
    app: AppStateHolders,
    window: FuelCatchUpContext,
    mileageKm: Int?,
    volumeText: String,
    priceText: String,
    liters: Double?,
    totalPrice: Double?,
    gasType: String,
    currency: CurrencyUnit,
): FuelCatchUpResolution? {
    if (fuelCatchUpMileageBlockingError(mileageKm, window) != null) return null
    val unitPrice = lastKnownUnitPrice(
        app.fuelRecords.sortedWith(FuelRecordCreatedAtDescending()), app.selectedMotorcycle?.id, gasType, currency,
    )
    return resolveFuelCatchUp(volumeText, priceText, liters, totalPrice, unitPrice)
}
