/*
 * Decides whether enough counted fuel segments exist to show an average, computes that average in
 * litres per 100 km, and maps the state to a display value, unit, hint and call to action.
 */
package ren.ahren.motomaintenance

const val FUEL_AVERAGE_MIN_COUNTED_SEGMENTS = 2
/**
 * Two or more segments give Ready, and zero segments with no records give Absent. One segment, or
 * records with no segments, give Insufficient.
 */
fun fuelAverageSampleState(countedSegments: Int, hasFuelRecords: Boolean): FuelSampleState =
    when {
        countedSegments >= FUEL_AVERAGE_MIN_COUNTED_SEGMENTS -> FuelSampleState.Ready
        countedSegments <= 0 && !hasFuelRecords -> FuelSampleState.Absent
        else -> FuelSampleState.Insufficient
    }
internal fun countedFuelAverageLPer100Km(points: List<FuelTrendPoint>): Double {
    // Totals are summed before dividing, so 10 L over 200 km plus 5 L over 50 km gives 15 / 250 *
    // 100 = 6.0. A non-positive total distance returns 0.0.
    val totalDistance = points.sumOf { it.distanceKm }.takeIf { it > 0 } ?: return 0.0
    val totalFuel = points.sumOf { it.liters }
    return totalFuel / totalDistance * 100.0
}
internal fun fuelAverageReading(
    countedPoints: List<FuelTrendPoint>,
    hasFuelRecords: Boolean,
    averageLPer100Km: Double,
    copy: AppCopy,
    settings: AppSettings,
): FuelAverageReading {
    val state = fuelAverageSampleState(countedPoints.size, hasFuelRecords)
    return when (state) {
        FuelSampleState.Ready -> {
            val pair = formatFuelEconomyFromLPer100(averageLPer100Km, settings)
            FuelAverageReading(
                state = state,
                value = pair.first,
                unit = pair.second,
                hint = null,
                cta = null,
            )
        }
        FuelSampleState.Insufficient ->
            FuelAverageReading(
                state = state,
                value = copy.noFuelAverageTitle(),
                unit = "",
                hint = copy.fuelSampleHint(),
                cta = copy.goLogFuelCta(),
            )
        FuelSampleState.Absent ->
            FuelAverageReading(
                state = state,
                value = "--",
                unit = "",
                hint = null,
                cta = null,
            )
    }
}
internal fun showsFuelSampleInsightCard(
    hasFuelRecords: Boolean,
    segments: List<FuelSegment>,
): Boolean = hasFuelRecords && segments.isEmpty()
