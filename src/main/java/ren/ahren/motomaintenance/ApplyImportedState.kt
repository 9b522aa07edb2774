/*
 * Replaces all local app data with an imported backup by passing every Compose state holder, the
 * persistence mutex and the auto-sync channel to applyState. It then clears the held import and
 * shows a success notice. Both of those steps run only after applyState returns normally.
 */
package ren.ahren.motomaintenance

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

// 用导入的备份覆盖本地数据。
internal suspend fun applyImportedState(
    importedState: AppState,
    copy: AppCopy,
    motorcycles: SnapshotStateList<Motorcycle>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    context: Context,
    selectedMotorcycleId: MutableState<String>,
    persistMutex: Mutex,
    autoSyncRequests: Channel<Unit>,
    localUnreadable: MutableState<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: MutableState<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudSession: MutableState<CloudSession?>,
    cloudLookupUnresolved: MutableState<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
    pendingImportState: MutableState<AppState?>
) {
    // Every target list and sync flag is passed straight through, and importedState is the data to
    // install. Because applyState suspends, the lines below wait until it has finished.
    applyState(
        targetMotorcycles = motorcycles,
        targetRecords = records,
        targetFuelRecords = fuelRecords,
        targetMileageRecords = mileageRecords,
        targetIgnoredFuelSegments = ignoredFuelSegments,
        targetInsurancePolicies = insurancePolicies,
        context = context,
        selectedMotorcycleId = selectedMotorcycleId,
        persistMutex = persistMutex,
        copy = copy,
        autoSyncRequests = autoSyncRequests,
        localUnreadable = localUnreadable,
        syncMessage = syncMessage,
        syncNoticeKind = syncNoticeKind,
        appSettings = appSettings,
        autoSyncRetryAttempt = autoSyncRetryAttempt,
        autoSyncRetryJob = autoSyncRetryJob,
        conflictDeferral = conflictDeferral,
        cloudSession = cloudSession,
        cloudLookupUnresolved = cloudLookupUnresolved,
        autoSyncQueued = autoSyncQueued,
        importedState = importedState
    )
    // This is cleared only after a completed apply. If applyState throws, the imported state stays
    // held.
    pendingImportState.value = null
    // copy.t chooses between the Chinese and English text. The notice is marked Success through
    // setSyncNotice.
    setSyncNotice(
        syncMessage,
        syncNoticeKind,
        copy.t("已覆盖导入本地备份。", "Local data replaced from backup."),
        StatusNoticeKind.Success
    )
}
