/*
 * Keeps the offset in a field; reads return null until the first write.
 */
package ren.ahren.motomaintenance

/** In-memory [HomeFabReachStore]. */
class MemoryHomeFabReachStore(
    private var storedDp: Float? = null,
) : HomeFabReachStore {
    override fun readOffsetDp(): Float? = storedDp

    override fun writeOffsetDp(offsetDp: Float) {
        storedDp = offsetDp
    }
}
