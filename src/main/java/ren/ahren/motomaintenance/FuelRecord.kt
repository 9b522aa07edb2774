/*
 * Holds one fill-up for a motorcycle; the defaults assume grade 92, CNY, a full tank, and measured
 * rather than estimated amounts.
 */
package ren.ahren.motomaintenance

data class FuelRecord(
    val id: String,
    val motorcycleId: String,
    val mileageKm: Int,
    val liters: Double,
    val totalPrice: Double,
    val createdAt: Long,
    val gasType: String = "92",
    val currency: CurrencyUnit = CurrencyUnit.CNY,
    val tankFull: Boolean = true,
    val litersEstimated: Boolean = false,
    val totalPriceEstimated: Boolean = false,
)
