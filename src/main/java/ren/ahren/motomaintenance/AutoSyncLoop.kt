/*
 * Debounces automatic upload requests arriving on a channel and runs one upload at a time. After
 * each received request the loop waits 1.5 s, and adds another 1.5 s for every further request
 * already queued, so a burst collapses into a single upload. It then cancels the job held in
 * cloudSyncJob, launches a new upload in scope, stores it there, and waits for it before reading
 * the next request. The loop ends when the channel closes or the surrounding coroutine is
 * cancelled.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Every state argument is passed unchanged to performAutomaticUpload. The upload is launched in
 * scope, while coroutineScope is handed on as the upload's own scope.
 */
internal suspend fun autoSyncLoop(
    scope: CoroutineScope,
    autoSyncRequests: Channel<Unit>,
    cloudSyncJob: MutableState<Job?>,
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
    coroutineScope: CoroutineScope,
    autoSyncRetryJob: MutableState<Job?>,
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
        for (ignored in autoSyncRequests) {
            // Wait until requests stop arriving before uploading once
            delay(1500L)
            // tryReceive succeeds only while a request is already buffered, and each success
            // restarts the wait. For example, three extra queued requests give 1.5 + 3 × 1.5 = 6 s
            // before the upload starts.
            while (autoSyncRequests.tryReceive().isSuccess) {
                delay(1500L)
            }
            // Cancels whatever job cloudSyncJob still holds, so two uploads tracked there never
            // overlap.
            cloudSyncJob.value?.cancel()
            val job = scope.launch {
                performAutomaticUpload(
                    context = context,
                    copy = copy,
                    cloudSyncGeneration = cloudSyncGeneration,
                    cloudLookupUnresolved = cloudLookupUnresolved,
                    autoSyncQueued = autoSyncQueued,
                    conflictDeferral = conflictDeferral,
                    cloudSession = cloudSession,
                    pendingUploadConflict = pendingUploadConflict,
                    localUnreadable = localUnreadable,
                    syncBusy = syncBusy,
                    scope = coroutineScope,
                    autoSyncRetryJob = autoSyncRetryJob,
                    autoSyncRequests = autoSyncRequests,
                    syncMessage = syncMessage,
                    syncNoticeKind = syncNoticeKind,
                    autoSyncRetryAttempt = autoSyncRetryAttempt,
                    insurancePolicies = insurancePolicies,
                    motorcycles = motorcycles,
                    records = records,
                    fuelRecords = fuelRecords,
                    mileageRecords = mileageRecords,
                    ignoredFuelSegments = ignoredFuelSegments,
                    selectedMotorcycleId = selectedMotorcycleId,
                    syncFailureCount = syncFailureCount,
                    cloudSyncFailureDismissed = cloudSyncFailureDismissed,
                    hooks = hooks,
                    mutex = mutex,
                    appSettings = appSettings
                )
            }
            // Publishing the job lets other code holding cloudSyncJob cancel this upload.
            cloudSyncJob.value = job
            try {
                // Joining keeps uploads serial: no new request is handled until this one finishes
                // or is cancelled.
                job.join()
            } catch (cancellation: CancellationException) {
                // Rethrows only if scope itself was cancelled, which ends the loop. Any other
                // cancellation is swallowed so later requests are still served.
                if (!scope.isActive) throw cancellation
            }
        }
}
