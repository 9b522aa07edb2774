/*
 * Catch-up values whose defaults are zero liters and price, with no estimated or mileage-only
 * flags.
 */
package ren.ahren.motomaintenance

data class FuelCatchUpResolution(
    val mileageOnly: Boolean = false,
    val liters: Double = 0.0,
    val totalPrice: Double = 0.0,
    val litersEstimated: Boolean = false,
    val totalPriceEstimated: Boolean = false
)
