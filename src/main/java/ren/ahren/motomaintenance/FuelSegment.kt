/*
 * Links an older and a newer fuel record as a classified segment whose distance is their mileage
 * difference.
 */
package ren.ahren.motomaintenance

data class FuelSegment(
    val older: FuelRecord,
    val newer: FuelRecord,
    val windowFills: List<FuelRecord>,
    val kind: FuelSegmentKind,
    val reason: FuelGapReason? = null,
) {
    val distanceKm: Int
        get() = newer.mileageKm - older.mileageKm
}
