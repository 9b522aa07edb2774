/*
 * Immutable record of a conflict pause on automatic uploads. A non-null remoteVersion means
 * paused.
 */
package ren.ahren.motomaintenance

internal data class UploadConflictDeferral(
    val remoteVersion: Long? = null,
) {
    val isPaused: Boolean
        get() = remoteVersion != null

    fun defer(remoteVersion: Long): UploadConflictDeferral =
        copy(remoteVersion = remoteVersion)

    fun clear(): UploadConflictDeferral = UploadConflictDeferral()

    /**
     * All five conditions must hold, so a pause blocks automatic upload even when the data is
     * dirty and a session exists.
     */
    fun shouldAttemptAutomaticUpload(
        isDirty: Boolean,
        hasSession: Boolean,
        dialogVisible: Boolean,
        localSnapshotUnreadable: Boolean = false,
    ): Boolean =
        canUploadCloudState(localSnapshotUnreadable) &&
            isDirty &&
            hasSession &&
            !dialogVisible &&
            !isPaused

    /**
     * Manual uploads always prompt, while automatic ones stay silent during a pause.
     */
    fun shouldPromptConflict(kind: CloudUploadKind): Boolean =
        when (kind) {
            CloudUploadKind.Manual -> true
            CloudUploadKind.Automatic -> !isPaused
        }
}
