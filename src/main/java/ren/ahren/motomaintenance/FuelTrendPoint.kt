/*
 * One fuel trend point keyed by its newer record, holding litres per 100 km, cost per km and a
 * cost-display flag.
 */
package ren.ahren.motomaintenance

data class FuelTrendPoint(
    val newerRecordId: String,
    val createdAt: Long,
    val mileageKm: Int,
    val distanceKm: Int,
    val liters: Double,
    val totalPrice: Double,
    val gasType: String,
    val currency: CurrencyUnit,
    val lPer100Km: Double,
    val costPerKm: Double,
    val showsCostPerKm: Boolean = true,
)
