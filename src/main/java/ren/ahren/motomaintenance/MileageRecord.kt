/*
 * One saved odometer reading for a motorcycle, with a creation timestamp and an optional note.
 */
package ren.ahren.motomaintenance

data class MileageRecord(
    val id: String,
    val motorcycleId: String,
    val mileageKm: Int,
    val createdAt: Long,
    val note: String = ""
)
