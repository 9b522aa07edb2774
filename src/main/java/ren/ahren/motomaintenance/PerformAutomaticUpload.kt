package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Waits before each automatic retry after a failed upload; no retry follows the last one. */
private val AUTO_SYNC_RETRY_DELAYS_MS = longArrayOf(5_000L, 30_000L, 120_000L)

/**
 * One automatic upload of unsynced local changes against the stored cloud version. It runs only
 * when UploadConflictDeferral allows it. A conflict opens the conflict dialog through
 * pendingUploadConflict; a failure counts, shows its notice and schedules a retry. A run whose
 * generation was ended by the timeout leaves the sync state to the timeout.
 */
internal suspend fun performAutomaticUpload(
    context: Context,
    copy: AppCopy,
    cloudSyncGeneration: MutableIntState,
    cloudLookupUnresolved: MutableState<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudSession: MutableState<CloudSession?>,
    pendingUploadConflict: MutableState<Long?>,
    localUnreadable: MutableState<Boolean>,
    syncBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    autoSyncRetryJob: MutableState<Job?>,
    autoSyncRequests: Channel<Unit>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    autoSyncRetryAttempt: MutableIntState,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    motorcycles: SnapshotStateList<Motorcycle>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    selectedMotorcycleId: MutableState<String>,
    syncFailureCount: MutableState<Int>,
    cloudSyncFailureDismissed: MutableState<Boolean>,
    hooks: MarketHooks,
    mutex: Mutex,
    appSettings: MutableState<AppSettings>
) {
    val session = cloudSession.value
    val allowed = conflictDeferral.value.shouldAttemptAutomaticUpload(
        isDirty = MaintenanceStorage.isCloudStateDirty(context),
        hasSession = session != null,
        dialogVisible = pendingUploadConflict.value != null,
        localSnapshotUnreadable = localUnreadable.value,
    )
    if (session == null || !allowed) {
        autoSyncQueued.value = false
        return
    }
    val generation = cloudSyncGeneration.intValue + 1
    cloudSyncGeneration.intValue = generation
    syncBusy.value = true
    try {
        // The revision is read with the state under the persist lock, so it names exactly the
        // changes this upload carries.
        val (revision, state) = mutex.withLock {
            MaintenanceStorage.loadCloudRevisionState(context).localRevision to currentState(
                insurancePolicies = insurancePolicies,
                motorcycles = motorcycles,
                records = records,
                fuelRecords = fuelRecords,
                mileageRecords = mileageRecords,
                ignoredFuelSegments = ignoredFuelSegments,
                selectedMotorcycleId = selectedMotorcycleId,
            )
        }
        val result = CloudSyncService.upload(
            session = session,
            state = state,
            expectedVersion = MaintenanceStorage.loadCloudVersion(context),
            force = false,
        )
        // The server's answer is stored even for an ended generation; the notice is not.
        val outcome = result.getOrNull()
        if (outcome is CloudSyncService.UploadOutcome.Success) {
            MaintenanceStorage.saveCloudVersion(context, outcome.version)
            MaintenanceStorage.markCloudStateSynced(context, revision)
        }
        if (cloudSyncGeneration.intValue != generation) return
        when (outcome) {
            is CloudSyncService.UploadOutcome.Success -> {
                cloudLookupUnresolved.value = false
                clearCloudFailure(syncFailureCount)
                clearAutoSyncRetry(autoSyncRetryJob, autoSyncRetryAttempt)
                setSyncNotice(syncMessage, syncNoticeKind, copy.t("已同步到云端", "Synced to cloud"), StatusNoticeKind.Success)
            }
            is CloudSyncService.UploadOutcome.Conflict -> {
                if (conflictDeferral.value.shouldPromptConflict(CloudUploadKind.Automatic)) {
                    pendingUploadConflict.value = outcome.currentVersion
                } else {
                    setSyncNotice(syncMessage, syncNoticeKind, deferredConflictNotice(copy), StatusNoticeKind.Info)
                }
            }
            null -> {
                val error = result.exceptionOrNull() ?: IllegalStateException()
                if (CloudSyncService.isAuthExpired(error)) {
                    updateCloudSession(context, cloudSession, conflictDeferral, cloudLookupUnresolved, null)
                    setSyncNotice(syncMessage, syncNoticeKind, copy.t("登录已过期，请重新登录云同步账号。", "Session expired. Please sign in to cloud sync again."), StatusNoticeKind.Error)
                } else {
                    cloudSyncFailureDismissed.value = false
                    setSyncNotice(syncMessage, syncNoticeKind, cloudFailureMessage(hooks, copy, syncFailureCount, error), StatusNoticeKind.Error)
                    scheduleAutoSyncRetry(scope, autoSyncRetryJob, autoSyncRetryAttempt, autoSyncQueued, autoSyncRequests)
                }
            }
        }
    } finally {
        if (cloudSyncGeneration.intValue == generation) {
            syncBusy.value = false
            autoSyncQueued.value = false
        }
    }
}

/**
 * Ends a sync that is still busy or queued after the header timeout: its generation is retired so
 * a late answer changes no notice, the job is cancelled, the capsule shows the failure, and an
 * automatic retry follows when an upload would be allowed.
 */
internal fun failCloudSyncCapsuleAfterTimeout(
    copy: AppCopy,
    cloudSyncGeneration: MutableIntState,
    cloudSyncFailureDismissed: MutableState<Boolean>,
    cloudSyncJob: MutableState<Job?>,
    syncBusy: MutableState<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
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
    cloudSyncGeneration.intValue += 1
    cloudSyncJob.value?.cancel()
    cloudSyncJob.value = null
    syncBusy.value = false
    autoSyncQueued.value = false
    cloudSyncFailureDismissed.value = false
    setSyncNotice(syncMessage, syncNoticeKind, cloudSyncTerminalFailureMessage(copy), StatusNoticeKind.Error)
    // An unresolved lookup is settled by the next reconcile, not by an automatic upload.
    val retryAllowed = !cloudLookupUnresolved.value &&
        conflictDeferral.value.shouldAttemptAutomaticUpload(
            isDirty = true,
            hasSession = cloudSession.value != null,
            dialogVisible = pendingUploadConflict.value != null,
            localSnapshotUnreadable = localUnreadable.value,
        )
    if (retryAllowed) {
        scheduleAutoSyncRetry(coroutineScope, autoSyncRetryJob, autoSyncRetryAttempt, autoSyncQueued, autoSyncRequests)
    }
}

/** Queues the next automatic upload after the attempt's delay, until the delays run out. */
private fun scheduleAutoSyncRetry(
    scope: CoroutineScope,
    autoSyncRetryJob: MutableState<Job?>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncQueued: MutableState<Boolean>,
    autoSyncRequests: Channel<Unit>,
) {
    val attempt = autoSyncRetryAttempt.intValue
    if (attempt >= AUTO_SYNC_RETRY_DELAYS_MS.size) return
    autoSyncRetryAttempt.intValue = attempt + 1
    autoSyncRetryJob.value?.cancel()
    autoSyncRetryJob.value = scope.launch {
        delay(AUTO_SYNC_RETRY_DELAYS_MS[attempt])
        autoSyncQueued.value = true
        autoSyncRequests.trySend(Unit)
    }
}
