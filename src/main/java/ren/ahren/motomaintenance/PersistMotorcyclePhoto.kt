/*
 * Saves the app state through persistAwait under the given mutex, then uses the save's result to
 * decide which photo URI a motorcycle keeps and which app-owned photo file is removed.
 * motorcyclePhotoPersistPlan combines the files directory, the previous URI, the stored name and
 * that result into a plan. The bike's list entry is then updated to the plan's URI, and any owned
 * file named by the plan is deleted last, after the list write.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

internal suspend fun persistMotorcyclePhoto(
    context: Context,
    previousUri: String,
    storedName: String?,
    motorcycles: androidx.compose.runtime.snapshots.SnapshotStateList<Motorcycle>,
    bike: Motorcycle,
    persistMutex: Mutex,
    insurancePolicies: androidx.compose.runtime.snapshots.SnapshotStateList<InsurancePolicy>,
    records: androidx.compose.runtime.snapshots.SnapshotStateList<MaintenanceRecord>,
    fuelRecords: androidx.compose.runtime.snapshots.SnapshotStateList<FuelRecord>,
    mileageRecords: androidx.compose.runtime.snapshots.SnapshotStateList<MileageRecord>,
    ignoredFuelSegments: androidx.compose.runtime.snapshots.SnapshotStateList<IgnoredFuelSegment>,
    copy: AppCopy,
    autoSyncRequests: Channel<Unit>,
    selectedMotorcycleId: MutableState<String>,
    localUnreadable: MutableState<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    appSettings: MutableState<AppSettings>,
    autoSyncRetryAttempt: MutableIntState,
    autoSyncRetryJob: MutableState<Job?>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudSession: MutableState<CloudSession?>,
    cloudLookupUnresolved: MutableState<Boolean>,
    autoSyncQueued: MutableState<Boolean>
) {
    // persistAwait runs while the arguments are built, so the save suspends and completes before
    // the plan is computed from its result.
    val plan = motorcyclePhotoPersistPlan(
        filesDir = context.filesDir,
        previousUri = previousUri,
        storedName = storedName,
        saved = persistAwait(
            persistMutex, context, motorcycles, insurancePolicies, records, fuelRecords, mileageRecords,
            ignoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId, localUnreadable,
            syncMessage, syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob,
            conflictDeferral, cloudSession, cloudLookupUnresolved, autoSyncQueued
        )
    )
    // Writes back only when the stored URI differs, which avoids a needless list update. The bike
    // is looked up again by id and its current entry is kept, since the list may change while the
    // save suspends; a bike deleted meanwhile is not written back.
    val current = motorcycles.indexOfFirst { it.id == bike.id }
    if (current >= 0 && motorcycles[current].photoUri != plan.uriToKeep) {
        motorcycles[current] = motorcycles[current].copy(photoUri = plan.uriToKeep)
    }
    // The owned file is deleted only after the list write, and is skipped when the plan names no
    // file.
    plan.ownedUriToDelete?.let { deleteOwnedMotorcyclePhoto(context.filesDir, it) }
}
