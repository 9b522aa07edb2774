/*
 * Turns the live lists into a saved snapshot and asks for automatic uploads after local changes.
 * persistAwait is the only path that writes. It holds persistMutex, which performAutomaticUpload
 * also takes while it reads the revision and state, so an upload never straddles a save. persist
 * and persistAndRequestSync launch that save without waiting for it. applyState and mergeState
 * change the live lists in place and then await the save. An upload is requested only after a save
 * succeeds, and only through requestAutoSync, which asks UploadConflictDeferral first.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The AppState held by the root's live lists and selection. Each list is copied, so later edits
 * to the live lists never reach the returned state.
 */
internal fun currentState(
    insurancePolicies: List<InsurancePolicy>,
    motorcycles: List<Motorcycle>,
    records: List<MaintenanceRecord>,
    fuelRecords: List<FuelRecord>,
    mileageRecords: List<MileageRecord>,
    ignoredFuelSegments: List<IgnoredFuelSegment>,
    selectedMotorcycleId: State<String?>,
): AppState = AppState(
    motorcycles = motorcycles.toList(),
    records = records.toList(),
    fuelRecords = fuelRecords.toList(),
    selectedMotorcycleId = selectedMotorcycleId.value.orEmpty(),
    mileageRecords = mileageRecords.toList(),
    ignoredFuelSegments = ignoredFuelSegments.toList(),
    insurancePolicies = insurancePolicies.toList(),
)

/**
 * Saves the live state without waiting for the result. The save itself is persistAwait's.
 */
@Suppress("LongParameterList")
internal fun persist(
    coroutineScope: CoroutineScope,
    persistMutex: Mutex,
    context: Context,
    motorcycles: List<Motorcycle>,
    insurancePolicies: List<InsurancePolicy>,
    records: List<MaintenanceRecord>,
    fuelRecords: List<FuelRecord>,
    mileageRecords: List<MileageRecord>,
    ignoredFuelSegments: List<IgnoredFuelSegment>,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    selectedMotorcycleId: State<String?>,
    localUnreadable: State<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: State<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: State<UploadConflictDeferral?>,
    cloudSession: State<CloudSession?>,
    cloudLookupUnresolved: State<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
) {
    // The launched Job is not kept, so the caller cannot await or cancel the save. The only
    // feedback is persistAwait's notice when the save is refused.
    coroutineScope.launch {
        persistAwait(
            persistMutex, context, motorcycles, insurancePolicies, records, fuelRecords, mileageRecords,
            ignoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId, localUnreadable,
            syncMessage, syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob,
            conflictDeferral, cloudSession, cloudLookupUnresolved, autoSyncQueued
        )
    }
}

/**
 * Saves the live state under persistMutex and returns the snapshot store's result. The state is
 * read once the lock is held, so a queued save always writes the newest lists. A successful save
 * marks the cloud state dirty; a refused one is reported through the sync notice.
 */
@Suppress("LongParameterList")
internal suspend fun persistAwait(
    persistMutex: Mutex,
    context: Context,
    motorcycles: List<Motorcycle>,
    insurancePolicies: List<InsurancePolicy>,
    records: List<MaintenanceRecord>,
    fuelRecords: List<FuelRecord>,
    mileageRecords: List<MileageRecord>,
    ignoredFuelSegments: List<IgnoredFuelSegment>,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    selectedMotorcycleId: State<String?>,
    localUnreadable: State<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: State<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: State<UploadConflictDeferral?>,
    cloudSession: State<CloudSession?>,
    cloudLookupUnresolved: State<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
): Boolean {
    // The snapshot, the write and the dirty mark all happen under one lock hold. An upload that
    // takes the same lock therefore sees either all three or none of them.
    val saved = persistMutex.withLock {
        // The arguments are positional and follow currentState's order, which starts with
        // insurancePolicies and differs from this function's own order. Keep them aligned if
        // either signature changes.
        val state = currentState(
            insurancePolicies, motorcycles, records, fuelRecords, mileageRecords, ignoredFuelSegments,
            selectedMotorcycleId
        )
        // The state is marked dirty only when the write returns true. A refused save leaves both
        // the file and the dirty flag as they were.
        MaintenanceStorage.saveOnIo(context, state).also { ok ->
            if (ok) MaintenanceStorage.markCloudStateDirty(context)
        }
    }
    // The failure notice is set after the lock is released, so updating the notice never holds up
    // a waiting save or upload.
    if (!saved) {
        setSyncNotice(
            syncMessage,
            syncNoticeKind,
            copy.t("本机数据未保存，已保留原文件。", "Local data was not saved. The original file was kept."),
            StatusNoticeKind.Error
        )
    }
    // Callers use this result to decide whether to request an upload.
    return saved
}

/**
 * Saves the live state, then queues an automatic upload when one may run: signed in, uploads not
 * paused by a deferred conflict, and local data readable.
 */
@Suppress("LongParameterList")
internal fun persistAndRequestSync(
    coroutineScope: CoroutineScope,
    persistMutex: Mutex,
    context: Context,
    motorcycles: List<Motorcycle>,
    insurancePolicies: List<InsurancePolicy>,
    records: List<MaintenanceRecord>,
    fuelRecords: List<FuelRecord>,
    mileageRecords: List<MileageRecord>,
    ignoredFuelSegments: List<IgnoredFuelSegment>,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    selectedMotorcycleId: State<String?>,
    localUnreadable: State<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: State<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: State<UploadConflictDeferral?>,
    cloudSession: State<CloudSession?>,
    cloudLookupUnresolved: State<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
) {
    // The save and the sync request run in one coroutine, in order, so the request can never come
    // before its own save finishes.
    coroutineScope.launch {
        val saved = persistAwait(
            persistMutex, context, motorcycles, insurancePolicies, records, fuelRecords, mileageRecords,
            ignoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId, localUnreadable,
            syncMessage, syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob,
            conflictDeferral, cloudSession, cloudLookupUnresolved, autoSyncQueued
        )
        // An upload is requested only when the save succeeded. A refused save leaves the earlier
        // local state as the one to upload.
        if (saved) requestAutoSync(autoSyncRequests, localUnreadable, conflictDeferral, cloudSession, autoSyncQueued)
    }
}

/**
 * Replaces the live lists and the selection with importedState, saves, and requests an upload.
 */
@Suppress("LongParameterList")
internal suspend fun applyState(
    targetMotorcycles: MutableList<Motorcycle>,
    targetRecords: MutableList<MaintenanceRecord>,
    targetFuelRecords: MutableList<FuelRecord>,
    targetMileageRecords: MutableList<MileageRecord>,
    targetIgnoredFuelSegments: MutableList<IgnoredFuelSegment>,
    targetInsurancePolicies: MutableList<InsurancePolicy>,
    context: Context,
    selectedMotorcycleId: MutableState<String>,
    persistMutex: Mutex,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    localUnreadable: State<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: State<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: State<UploadConflictDeferral?>,
    cloudSession: State<CloudSession?>,
    cloudLookupUnresolved: State<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
    importedState: AppState,
) {
    // Each list is cleared and refilled in place, so every holder of these list objects sees the
    // imported contents without being handed new lists.
    targetMotorcycles.clear(); targetMotorcycles.addAll(importedState.motorcycles)
    targetRecords.clear(); targetRecords.addAll(importedState.records)
    targetFuelRecords.clear(); targetFuelRecords.addAll(importedState.fuelRecords)
    targetMileageRecords.clear(); targetMileageRecords.addAll(importedState.mileageRecords)
    targetIgnoredFuelSegments.clear(); targetIgnoredFuelSegments.addAll(importedState.ignoredFuelSegments)
    targetInsurancePolicies.clear(); targetInsurancePolicies.addAll(importedState.insurancePolicies)
    // The selection is replaced as it stands, even when the imported one is blank.
    selectedMotorcycleId.value = importedState.selectedMotorcycleId
    // The freshly filled targets are passed on, so the saved snapshot is exactly the imported
    // state.
    val saved = persistAwait(
        persistMutex, context, targetMotorcycles, targetInsurancePolicies, targetRecords, targetFuelRecords,
        targetMileageRecords, targetIgnoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId,
        localUnreadable, syncMessage, syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob,
        conflictDeferral, cloudSession, cloudLookupUnresolved, autoSyncQueued
    )
    if (saved) requestAutoSync(autoSyncRequests, localUnreadable, conflictDeferral, cloudSession, autoSyncQueued)
}

/**
 * Adds what importedState holds and the live lists lack, then saves and requests an upload. On
 * the same id the local entry stays, except insurance policies, where mergeInsurancePolicies
 * keeps the newer one. A blank selection takes the imported one.
 */
@Suppress("LongParameterList")
internal suspend fun mergeState(
    motorcycles: MutableList<Motorcycle>,
    records: MutableList<MaintenanceRecord>,
    fuelRecords: MutableList<FuelRecord>,
    mileageRecords: MutableList<MileageRecord>,
    insurancePolicies: MutableList<InsurancePolicy>,
    ignoredFuelSegments: MutableList<IgnoredFuelSegment>,
    selectedMotorcycleId: MutableState<String>,
    persistMutex: Mutex,
    context: Context,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    localUnreadable: State<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: State<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: State<UploadConflictDeferral?>,
    cloudSession: State<CloudSession?>,
    cloudLookupUnresolved: State<Boolean>,
    autoSyncQueued: MutableState<Boolean>,
    importedState: AppState,
) {
    // The local entry wins on a shared id. For example, with local [A] and imported [A, B], only B
    // is added. Each filter finishes before its addAll, so two imported entries that share a new
    // id are both added.
    motorcycles.addAll(importedState.motorcycles.filter { new -> motorcycles.none { it.id == new.id } })
    records.addAll(importedState.records.filter { new -> records.none { it.id == new.id } })
    fuelRecords.addAll(importedState.fuelRecords.filter { new -> fuelRecords.none { it.id == new.id } })
    mileageRecords.addAll(importedState.mileageRecords.filter { new -> mileageRecords.none { it.id == new.id } })
    // Ignored segments have no id here. An imported segment is skipped when a local one already
    // matches its older and newer record pair.
    ignoredFuelSegments.addAll(
        importedState.ignoredFuelSegments.filter { new ->
            ignoredFuelSegments.none { it.matches(new.olderRecordId, new.newerRecordId) }
        }
    )
    // The local policies are copied first because the next line clears the same list that the
    // merge reads.
    val mergedPolicies = mergeInsurancePolicies(insurancePolicies.toList(), importedState.insurancePolicies)
    insurancePolicies.clear(); insurancePolicies.addAll(mergedPolicies)
    // A selection that is not blank is kept. Only an empty or whitespace one takes the imported
    // value.
    if (selectedMotorcycleId.value.isBlank()) selectedMotorcycleId.value = importedState.selectedMotorcycleId
    val saved = persistAwait(
        persistMutex, context, motorcycles, insurancePolicies, records, fuelRecords, mileageRecords,
        ignoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId, localUnreadable,
        syncMessage, syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob,
        conflictDeferral, cloudSession, cloudLookupUnresolved, autoSyncQueued
    )
    // As in applyState, an upload is requested only after the merged state is on disk.
    if (saved) requestAutoSync(autoSyncRequests, localUnreadable, conflictDeferral, cloudSession, autoSyncQueued)
}

// The rule is UploadConflictDeferral's; the just-saved state counts as dirty and no dialog is open.
private fun requestAutoSync(
    autoSyncRequests: Channel<Unit>,
    localUnreadable: State<Boolean>,
    conflictDeferral: State<UploadConflictDeferral?>,
    cloudSession: State<CloudSession?>,
    autoSyncQueued: MutableState<Boolean>,
) {
    // A null deferral is replaced by a default UploadConflictDeferral, so a missing one is judged
    // by the default rules and does not simply block the request.
    val deferral = conflictDeferral.value ?: UploadConflictDeferral()
    if (
        deferral.shouldAttemptAutomaticUpload(
            isDirty = true,
            hasSession = cloudSession.value != null,
            dialogVisible = false,
            localSnapshotUnreadable = localUnreadable.value,
        )
    ) {
        // The queued flag is set before the send. trySend never suspends and its result is not
        // checked, so if the channel cannot take the request, the request is dropped while the
        // flag stays true.
        autoSyncQueued.value = true
        autoSyncRequests.trySend(Unit)
    }
}
