/*
 * Tracks local edits against the last synced point using two counters; the state is dirty while
 * the local counter is ahead. Every method returns a new copy.
 */
package ren.ahren.motomaintenance

internal data class CloudSyncRevisionState(
    val localRevision: Long,
    val syncedRevision: Long,
) {
    val isDirty: Boolean
        get() = localRevision > syncedRevision

    fun withLocalChange(): CloudSyncRevisionState {
        // At Long.MAX_VALUE the counters restart at (1, 0) instead of overflowing, which keeps the
        // state dirty.
        if (localRevision == Long.MAX_VALUE) return CloudSyncRevisionState(1L, 0L)
        return copy(localRevision = localRevision + 1L)
    }

    fun withSyncedThrough(revision: Long): CloudSyncRevisionState {
        // The revision is clamped to 0..localRevision and never moves backward. Example: synced 2,
        // local 5; revision 9 gives 5, revision 1 keeps 2.
        return copy(syncedRevision = maxOf(syncedRevision, revision.coerceIn(0L, localRevision)))
    }

    fun clean(): CloudSyncRevisionState = copy(syncedRevision = localRevision)
}
