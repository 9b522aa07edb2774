/*
 * Signs in to the cloud with an email and password, then brings local data and cloud data into
 * line. On success it marks the cloud lookup unresolved and clears any conflict deferral,
 * persisting both, then stores the new session and resets the failure count. It then runs
 * reconcileCloudAfterAuthentication with every local list and all auto-sync state. On failure it
 * shows an error notice instead. Either way, syncBusy is cleared once the result has been handled.
 */
package ren.ahren.motomaintenance

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

internal suspend fun signInAndSync(
    trimmedEmail: String,
    password: String,
    copy: AppCopy,
    context: Context,
    cloudLookupUnresolved: MutableState<Boolean>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    firstRunPending: MutableState<Boolean>,
    firstRunCloudReconcilePending: MutableState<Boolean>,
    cloudSession: MutableState<CloudSession?>,
    syncFailureCount: MutableState<Int>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    motorcycles: SnapshotStateList<Motorcycle>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    selectedMotorcycleId: MutableState<String>,
    persistMutex: Mutex,
    autoSyncRequests: Channel<Unit>,
    localUnreadable: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    autoSyncQueued: MutableState<Boolean>,
    pendingUploadConflict: MutableState<Long?>,
    market: MarketHooks,
    coroutineScope: CoroutineScope,
    syncBusy: MutableState<Boolean>,
) {
    // The success lambda runs only for a successful sign-in. Its steps are ordered so that the
    // flags and the session are in place before the reconcile reads them.
    CloudSyncService.signIn(trimmedEmail, password).onSuccess { session ->
        persistCloudLookupUnresolved(context, cloudLookupUnresolved, true)
        // The stored deferral is replaced by its cleared form and persisted, so no deferral from
        // an earlier session carries into this sign-in.
        persistConflictDeferral(context, conflictDeferral, conflictDeferral.value.clear())
        // The first-run reconcile flag is raised only while first run is still pending. The
        // finally block below lowers it again, so it stays true only for the reconcile call.
        if (firstRunPending.value) firstRunCloudReconcilePending.value = true
        // The session is stored after both flags are updated. The same conflictDeferral and
        // cloudLookupUnresolved states are passed in alongside it.
        updateCloudSession(
            context = context,
            cloudSession = cloudSession,
            conflictDeferral = conflictDeferral,
            cloudLookupUnresolved = cloudLookupUnresolved,
            session = session,
        )
        // The failure count is reset before the reconcile, so failures counted before this sign-in
        // do not feed later cloudFailureMessage calls.
        clearCloudFailure(syncFailureCount)
        try {
            // The reconcile receives every local list, persistMutex and the auto-sync queue, retry
            // and conflict state, so it can merge and persist against the new session. The sign-in
            // text is passed as its success message.
            reconcileCloudAfterAuthentication(
                context = context,
                copy = copy,
                cloudSession = cloudSession,
                conflictDeferral = conflictDeferral,
                cloudLookupUnresolved = cloudLookupUnresolved,
                syncMessage = syncMessage,
                syncNoticeKind = syncNoticeKind,
                insurancePolicies = insurancePolicies,
                motorcycles = motorcycles,
                records = records,
                fuelRecords = fuelRecords,
                mileageRecords = mileageRecords,
                ignoredFuelSegments = ignoredFuelSegments,
                selectedMotorcycleId = selectedMotorcycleId,
                syncFailureCount = syncFailureCount,
                persistMutex = persistMutex,
                autoSyncRequests = autoSyncRequests,
                localUnreadable = localUnreadable,
                appSettings = appSettings,
                autoSyncRetryAttempt = autoSyncRetryAttempt,
                autoSyncRetryJob = autoSyncRetryJob,
                autoSyncQueued = autoSyncQueued,
                pendingUploadConflict = pendingUploadConflict,
                market = market,
                coroutineScope = coroutineScope,
                successMessage = copy.t("登录成功", "Signed in"),
            )
        } finally {
            // The pending first-run reconcile flag is cleared even if reconciliation throws.
            firstRunCloudReconcilePending.value = false
        }
    }.onFailure {
        // The sign-in error goes through cloudFailureMessage with syncFailureCount, and the result
        // is posted as an Error notice.
        setSyncNotice(syncMessage, syncNoticeKind, cloudFailureMessage(market, copy, syncFailureCount, it), StatusNoticeKind.Error)
    }
    // This line is reached after either branch has been handled, including after the reconcile
    // returns.
    syncBusy.value = false
}
