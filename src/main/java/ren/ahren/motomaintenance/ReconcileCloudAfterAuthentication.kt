package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/** The notice for a cloud copy that could not be read, which leaves the local data as it was. */
internal fun cloudCopyUnreadableMessage(copy: AppCopy): String =
    copy.t("云端数据无法读取，本机数据未改动。", "Cloud data could not be read. Local data was not changed.")

/**
 * After sign-in or a restored session: looks up the cloud copy, lets decidePostLoginCloudSync pick
 * download, create upload, conflict prompt or nothing, and stores the cloud version the decision
 * names. A failed or unreadable lookup changes neither side and leaves the lookup unresolved.
 */
internal suspend fun reconcileCloudAfterAuthentication(
    context: Context,
    copy: AppCopy,
    cloudSession: MutableState<CloudSession?>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudLookupUnresolved: MutableState<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    motorcycles: SnapshotStateList<Motorcycle>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    selectedMotorcycleId: MutableState<String>,
    syncFailureCount: MutableState<Int>,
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
    successMessage: String,
) {
    val session = cloudSession.value ?: return
    val lookup = CloudSyncService.download(session)
    val snapshot = lookup.getOrNull()
    val cloudLookupFailed = lookup.isFailure
    val cloudParseFailed = snapshot?.parseFailed == true
    val localState = currentState(
        insurancePolicies = insurancePolicies,
        motorcycles = motorcycles,
        records = records,
        fuelRecords = fuelRecords,
        mileageRecords = mileageRecords,
        ignoredFuelSegments = ignoredFuelSegments,
        selectedMotorcycleId = selectedMotorcycleId,
    )
    val localRevision = MaintenanceStorage.loadCloudRevisionState(context).localRevision
    val previousVersion = MaintenanceStorage.loadCloudVersion(context)
    val plan = decidePostLoginCloudSync(
        localHasUserData = localState.hasUserRecords(),
        cloudHasUserData = snapshot?.hasUsableUserRecords() == true,
        cloudVersion = snapshot?.version ?: 0L,
        cloudParseFailed = cloudParseFailed,
        cloudLookupFailed = cloudLookupFailed,
        localIsDirty = MaintenanceStorage.isCloudStateDirty(context),
        localCloudVersion = previousVersion,
    )
    val decision = decideStoredCloudVersion(plan, cloudLookupFailed, cloudParseFailed)
    if (decision != StoredCloudVersionDecision.KeepPrevious) {
        MaintenanceStorage.saveCloudVersion(
            context,
            resolvedStoredCloudVersion(decision, previousVersion, snapshot?.version ?: 0L),
        )
    }
    persistCloudLookupUnresolved(context, cloudLookupUnresolved, keepsCloudLookupUnresolved(decision))

    when {
        cloudLookupFailed -> setSyncNotice(
            syncMessage,
            syncNoticeKind,
            cloudFailureMessage(market, copy, syncFailureCount, lookup.exceptionOrNull() ?: IllegalStateException()),
            StatusNoticeKind.Error,
        )
        cloudParseFailed -> setSyncNotice(
            syncMessage,
            syncNoticeKind,
            cloudCopyUnreadableMessage(copy),
            StatusNoticeKind.Error,
        )
        plan == PostLoginCloudSyncPlan.Download -> {
            val cloudState = snapshot?.state
            if (cloudState != null && shouldPersistDownloadedCloudState(lookup)) {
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
                    importedState = cloudState,
                )
                // The downloaded copy is what the cloud holds, so it is not uploaded back.
                MaintenanceStorage.markCloudStateClean(context)
            }
            setSyncNotice(syncMessage, syncNoticeKind, successMessage, cloudSilentDownloadNoticeKind())
        }
        plan.autoUploads -> CloudSyncService.upload(
            session = session,
            state = localState,
            expectedVersion = PostLoginCloudSyncPlan.CREATE_EXPECTED_VERSION,
            force = plan.forceOverwrite,
        ).onSuccess { outcome ->
            when (outcome) {
                is CloudSyncService.UploadOutcome.Success -> {
                    MaintenanceStorage.saveCloudVersion(context, outcome.version)
                    MaintenanceStorage.markCloudStateSynced(context, localRevision)
                    setSyncNotice(syncMessage, syncNoticeKind, successMessage, StatusNoticeKind.Success)
                }
                is CloudSyncService.UploadOutcome.Conflict -> pendingUploadConflict.value = outcome.currentVersion
            }
        }.onFailure { error ->
            setSyncNotice(syncMessage, syncNoticeKind, cloudFailureMessage(market, copy, syncFailureCount, error), StatusNoticeKind.Error)
        }
        plan == PostLoginCloudSyncPlan.PromptConflict -> {
            pendingUploadConflict.value = snapshot?.version ?: 0L
            setSyncNotice(
                syncMessage,
                syncNoticeKind,
                copy.t("本机和云端都有数据，请选择保留哪一份。", "This device and the cloud both have data. Choose which to keep."),
                StatusNoticeKind.Info,
            )
        }
        else -> setSyncNotice(syncMessage, syncNoticeKind, successMessage, StatusNoticeKind.Success)
    }
}
