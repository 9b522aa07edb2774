package ren.ahren.motomaintenance

/**
 * The lowest and highest points of a fuel consumption trend, as shown to the user.
 */
internal data class FuelTrendDisplayExtrema(
    val lowest: FuelTrendPoint,
    val highest: FuelTrendPoint,
) {
    /**
     * True when the point labelled lowest also has lower or equal L/100 km; a tie counts as
     * efficient.
     */
    val lowestIsEfficient: Boolean
        get() = lowest.lPer100Km <= highest.lPer100Km
}
