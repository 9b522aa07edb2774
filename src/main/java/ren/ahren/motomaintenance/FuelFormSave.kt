/*
 * Carries parsed fuel-form values for saving, with flags marking estimated liters or price.
 */
package ren.ahren.motomaintenance

data class FuelFormSave(
    val mileageKm: Int,
    val liters: Double,
    val totalPrice: Double,
    val createdAt: Long,
    val gasType: String,
    val tankFull: Boolean,
    val currency: CurrencyUnit,
    val litersEstimated: Boolean = false,
    val totalPriceEstimated: Boolean = false,
)
