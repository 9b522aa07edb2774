/*
 * Stores the ids of two fuel records that mark an ignored segment.
 */
package ren.ahren.motomaintenance

data class IgnoredFuelSegment(
    val olderRecordId: String,
    val newerRecordId: String
) {
    /**
     * Ignores order, so a stored pair (a, b) also matches the call matches(b, a).
     */
    fun matches(olderId: String, newerId: String): Boolean {
        return (olderRecordId == olderId && newerRecordId == newerId) ||
            (olderRecordId == newerId && newerRecordId == olderId)
    }
}
