/*
 * Restores a saved cloud sync sign-in at startup, then decides whether to reconcile with the cloud
 * or push local changes. The stored session is published first and then refreshed if it has a
 * refresh token. An expired token clears the session, while other refresh failures keep it and
 * raise the failure count. If a session remains, the local records and the persisted dirty flag
 * choose between a full reconcile, a paused-conflict notice or a queued automatic upload.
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

/**
 * UI state arrives as mutable holders, so results are written back into them and nothing is
 * returned.
 */
internal suspend fun runCloudSyncStartup(
    context: Context,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    privacyConsentAccepted: MutableState<Boolean>,
    localHydrated: MutableState<Boolean>,
    firstRunPending: MutableState<Boolean>,
    firstRunCloudReconcilePending: MutableState<Boolean>,
    cloudSession: MutableState<CloudSession?>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudLookupUnresolved: MutableState<Boolean>,
    syncFailureCount: MutableState<Int>,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    motorcycles: SnapshotStateList<Motorcycle>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    selectedMotorcycleId: MutableState<String>,
    syncBusy: MutableState<Boolean>,
    persistMutex: Mutex,
    localUnreadable: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    autoSyncQueued: MutableState<Boolean>,
    pendingUploadConflict: MutableState<Long?>,
    market: MarketHooks,
    coroutineScope: CoroutineScope,
    cloudSessionReady: MutableState<Boolean>
) {
    // This check sits outside the try, so returning here leaves cloudSessionReady and
    // firstRunCloudReconcilePending unchanged.
    if (!privacyConsentAccepted.value || !localHydrated.value) return

    try {
        MaintenanceStorage.loadCloudSession(context)?.let { session ->
            if (firstRunPending.value) {
                // Marks the reconcile below as part of the first-run flow; the finally block
                // clears this flag however the function exits.
                firstRunCloudReconcilePending.value = true
            }
            // Publishing before the refresh means the UI sees a signed-in state while the refresh
            // is pending, and after a failure that is not an auth error.
            cloudSession.value = session
            setSyncNotice(syncMessage, syncNoticeKind, copy.t("已恢复云同步登录状态", "Cloud sync sign-in restored."), StatusNoticeKind.Success)
            // With a blank refresh token no refresh is tried, and the stored session is used as it
            // is.
            if (session.refreshToken.isNotBlank()) {
                CloudSyncService.refresh(session)
                    .onSuccess {
                        updateCloudSession(context, cloudSession, conflictDeferral, cloudLookupUnresolved, it)
                        clearCloudFailure(syncFailureCount)
                        setSyncNotice(syncMessage, syncNoticeKind, copy.t("云同步登录状态已恢复", "Cloud sync sign-in refreshed."), StatusNoticeKind.Success)
                    }
                    .onFailure {
                        // Only an expired-auth failure passes null, which leaves cloudSession
                        // null, so the check below skips reconcile and upload.
                        if (CloudSyncService.isAuthExpired(it)) {
                            updateCloudSession(context, cloudSession, conflictDeferral, cloudLookupUnresolved, null)
                            setSyncNotice(syncMessage, syncNoticeKind, copy.t("登录已过期，请重新登录云同步账号。", "Session expired. Please sign in to cloud sync again."), StatusNoticeKind.Error)
                        } else {
                            // Any other failure keeps the session and only increments the failure
                            // count.
                            syncFailureCount.value += 1
                            setSyncNotice(syncMessage, syncNoticeKind, copy.t("已保留登录状态，网络恢复后可继续同步", "Sign-in kept. Sync will resume when the network recovers."), StatusNoticeKind.Info)
                        }
                    }
            }
            // Checked again because the refresh may have cleared the session.
            if (cloudSession.value != null) {
                val cloudStateIsDirty = MaintenanceStorage.isCloudStateDirty(context)
                val currentState = currentState(insurancePolicies, motorcycles, records, fuelRecords, mileageRecords, ignoredFuelSegments, selectedMotorcycleId)
                // Reconcile runs when there are no local user records, the earlier cloud lookup is
                // unresolved, or local data has no unsynced changes. For example, three local
                // records with the dirty flag set and a resolved lookup skip reconcile and fall
                // through to the branches below. Zero records reconcile even when the flag is set.
                if (!currentState.hasUserRecords() || cloudLookupUnresolved.value || !cloudStateIsDirty) {
                    // syncBusy is true only during the reconcile, and the finally block resets it,
                    // so an exception does not leave it set.
                    syncBusy.value = true
                    try {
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
                            successMessage = copy.t("云同步登录状态已恢复", "Cloud sync sign-in refreshed.")
                        )
                    } finally {
                        syncBusy.value = false
                    }
                } else if (conflictDeferral.value.isPaused) {
                    // While conflict handling is paused, dirty local changes are neither uploaded
                    // nor reconciled; only a notice is shown.
                    setSyncNotice(syncMessage, syncNoticeKind, deferredConflictNotice(copy), StatusNoticeKind.Info)
                } else if (canUploadCloudState(localUnreadable.value)) {
                    // Local records have unsynced changes: queue an automatic upload
                    autoSyncQueued.value = true
                    // trySend returns without suspending and its result is not checked;
                    // autoSyncQueued is already set either way.
                    autoSyncRequests.trySend(Unit)
                }
            }
        }
    } finally {
        // Runs on the no-session path and after exceptions too, so the first-run reconcile flag
        // never stays set past this attempt.
        firstRunCloudReconcilePending.value = false
        // Marks session restoration as finished, whether the session was restored, cleared or
        // never stored.
        cloudSessionReady.value = true
    }
}
