/*
 * Pairs an older and a newer fuel record with their mileage and creation times.
 */
package ren.ahren.motomaintenance

data class FuelCatchUpContext(
    val olderRecordId: String,
    val newerRecordId: String,
    val olderMileageKm: Int,
    val newerMileageKm: Int,
    val olderCreatedAt: Long,
    val newerCreatedAt: Long
) {
    /**
     * Taking min and max keeps the range ordered even if mileages are swapped: 500 and 480 give
     * 480 to 500.
     */
    val lowMileageKm: Int get() = minOf(olderMileageKm, newerMileageKm)
    val highMileageKm: Int get() = maxOf(olderMileageKm, newerMileageKm)
}
