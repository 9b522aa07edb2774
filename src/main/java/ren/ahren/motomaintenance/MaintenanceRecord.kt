package ren.ahren.motomaintenance

data class MaintenanceRecord(
    val id: String,
    val motorcycleId: String,
    val itemName: String,
    val mileageKm: Int,
    val intervalKm: Int?,
    val intervalDays: Int?,
    val note: String,
    val createdAt: Long,
    val iconKey: String = "default",
    val partsCost: Double = 0.0,
    val laborCost: Double = 0.0,
    val currency: CurrencyUnit = CurrencyUnit.CNY,
    val itemNames: List<String> = emptyList(),
) {
    /**
     * Null when intervalKm is null.
     */
    val nextMileageKm: Int? get() = intervalKm?.let { mileageKm + it }
    /**
     * DAY_IN_MILLIS is a Long, which keeps this from overflowing Int, since 30 days is 2,592,000,000 ms.
     */
    val nextTimeMillis: Long? get() = intervalDays?.let { createdAt + it * DAY_IN_MILLIS }
}
