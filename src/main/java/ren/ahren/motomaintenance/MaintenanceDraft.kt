/*
 * Holds one maintenance entry's inputs before saving, and resolves which item names it covers.
 */
package ren.ahren.motomaintenance

/**
 * itemNames defaults to empty, so single-item drafts need only itemName.
 */
data class MaintenanceDraft(
    val bike: Motorcycle,
    val itemName: String,
    val mileageKm: Int,
    val createdAt: Long,
    val intervalKm: Int?,
    val intervalDays: Int?,
    val note: String,
    val iconKey: String,
    val partsCost: Double,
    val laborCost: Double,
    val currency: CurrencyUnit,
    val itemNames: List<String> = emptyList(),
) {
    /** 去重后的保养项目名称；[itemNames] 为空时回退为 [itemName]。 */
    fun resolvedNames(): List<String> =
        distinctMaintenanceItemNames(itemNames.ifEmpty { listOf(itemName) })
}
