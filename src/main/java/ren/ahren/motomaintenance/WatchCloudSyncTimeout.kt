/*
 * Watches a single cloud sync for a stall. If a sync is in flight, it clears the dismissed flag,
 * waits a fixed timeout, and then hands all shared sync state to failCloudSyncCapsuleAfterTimeout
 * if the busy or queued flag is still set. The flags are read after the wait, so changes made
 * during it decide the outcome.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

internal suspend fun watchCloudSyncTimeout(
    cloudSyncInFlight: Boolean,
    cloudSyncFailureDismissed: MutableState<Boolean>,
    syncBusy: MutableState<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
    copy: AppCopy,
    cloudSyncGeneration: MutableIntState,
    cloudSyncJob: MutableState<Job?>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    cloudLookupUnresolved: MutableState<Boolean>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudSession: MutableState<CloudSession?>,
    pendingUploadConflict: MutableState<Long?>,
    localUnreadable: MutableState<Boolean>,
    autoSyncRetryAttempt: MutableIntState,
    coroutineScope: CoroutineScope,
    autoSyncRetryJob: MutableState<Job?>,
    autoSyncRequests: Channel<Unit>,
) {
    // When no sync is running there is nothing to watch, and the dismissed flag is left as it is.
    if (!cloudSyncInFlight) return
    // Cleared before the wait so that an earlier dismissal does not carry over to this sync.
    cloudSyncFailureDismissed.value = false
    // If the calling coroutine is cancelled during this delay, the failure step never runs.
    delay(HEADER_CLOUD_SYNC_BUSY_TIMEOUT_MS)
    // Still syncing after the timeout: mark the capsule as failed.
    if (syncBusy.value || autoSyncQueued.value) {
        failCloudSyncCapsuleAfterTimeout(
            copy,
            cloudSyncGeneration,
            cloudSyncFailureDismissed,
            cloudSyncJob,
            syncBusy,
            autoSyncQueued,
            syncMessage,
            syncNoticeKind,
            cloudLookupUnresolved,
            conflictDeferral,
            cloudSession,
            pendingUploadConflict,
            localUnreadable,
            autoSyncRetryAttempt,
            coroutineScope,
            autoSyncRetryJob,
            autoSyncRequests,
        )
    }
}
