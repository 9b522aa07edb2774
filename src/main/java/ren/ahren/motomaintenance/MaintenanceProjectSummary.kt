/*
 * Summarizes one maintenance project: service mileage and time, optional next due point and
 * remaining amounts, plus its record history.
 */
package ren.ahren.motomaintenance

data class MaintenanceProjectSummary(
    val projectKey: String,
    val itemName: String,
    val serviceMileageKm: Int,
    val serviceTimeMillis: Long,
    val nextMileageKm: Int?,
    val nextTimeMillis: Long?,
    val intervalKm: Int?,
    val intervalDays: Int?,
    val note: String,
    val iconKey: String,
    val remainingKm: Int?,
    val remainingDays: Int?,
    val history: List<MaintenanceRecord>
)
