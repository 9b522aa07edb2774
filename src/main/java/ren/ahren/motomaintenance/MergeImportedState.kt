/*
 * Merges a backup the user chose to import into the current data. The imported AppState goes to
 * mergeState together with the live lists, the selection, the persistence lock, and the sync and
 * cloud state. After that, the pending import is dropped and a success notice is shown. All merge,
 * persistence and sync work happens inside mergeState; this function only orders it before the
 * cleanup.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/**
 * Every state mergeState needs arrives as a parameter and is passed on unchanged by name.
 */
internal suspend fun mergeImportedState(
    importedState: AppState,
    copy: AppCopy,
    motorcycles: SnapshotStateList<Motorcycle>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    selectedMotorcycleId: MutableState<String>,
    persistMutex: Mutex,
    context: Context,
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
    mergeState(
        motorcycles = motorcycles,
        records = records,
        fuelRecords = fuelRecords,
        mileageRecords = mileageRecords,
        insurancePolicies = insurancePolicies,
        ignoredFuelSegments = ignoredFuelSegments,
        selectedMotorcycleId = selectedMotorcycleId,
        persistMutex = persistMutex,
        context = context,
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
    // Cleared only after mergeState returns, so a merge that throws keeps the pending import and
    // shows no success notice.
    pendingImportState.value = null
    // Reports the merge through the shared sync notice fields, with kind Success.
    setSyncNotice(
        syncMessage,
        syncNoticeKind,
        copy.t("已合并导入本地备份。", "Backup merged into local data."),
        StatusNoticeKind.Success
    )
}
