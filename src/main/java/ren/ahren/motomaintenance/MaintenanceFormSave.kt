/*
 * Carries what one maintenance form save submits, including parts and labor costs.
 */
package ren.ahren.motomaintenance

data class MaintenanceFormSave(
    val itemNames: List<String>,
    val mileageKm: Int,
    val createdAt: Long,
    val intervalKm: Int?,
    val intervalDays: Int?,
    val note: String,
    val iconKey: String,
    val partsCost: Double,
    val laborCost: Double,
    val currency: CurrencyUnit
) {
    /**
     * Recomputed from itemNames on every read, never stored.
     */
    val itemName: String
        get() = maintenanceCompatItemName(itemNames)
}
