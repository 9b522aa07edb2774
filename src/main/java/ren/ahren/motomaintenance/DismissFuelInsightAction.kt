/*
 * Builds a handler that dismisses the fuel insight for the segment whose newer record is this one,
 * records the segment as ignored, and saves. It finds the segment by the record id and asks
 * commitIgnoredFuelSegmentAfterDismiss whether the ignored list should be committed. It then
 * clears the in-progress dismiss id and persists only when that check returned true. It passes
 * every record list and sync state holder through to persist. When the record ends no segment, it
 * only resets the dismissing id to null.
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

@Suppress("FunctionName", "LongParameterList")
internal fun DismissFuelInsightAction(
    fuelSegmentByNewerId: Map<String, FuelSegment>,
    record: FuelRecord,
    ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    dismissingFuelInsightId: MutableState<String?>,
    coroutineScope: CoroutineScope,
    persistMutex: Mutex,
    context: Context,
    motorcycles: SnapshotStateList<Motorcycle>,
    insurancePolicies: SnapshotStateList<InsurancePolicy>,
    records: SnapshotStateList<MaintenanceRecord>,
    fuelRecords: SnapshotStateList<FuelRecord>,
    mileageRecords: SnapshotStateList<MileageRecord>,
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
    autoSyncQueued: MutableState<Boolean>,
): () -> Unit = {
    fuelSegmentByNewerId[record.id]?.let { segment ->
        val shouldCommit = commitIgnoredFuelSegmentAfterDismiss(
            ignoredFuelSegments,
            olderRecordId = segment.older.id,
            newerRecordId = segment.newer.id,
            phase = FuelInsightDismissPhase.Settled,
        )
        // This runs whether or not anything was committed, so the dismiss state is reset in both
        // cases. clearFuelInsightDismiss gets the current id and both segment ids to work out the
        // new value.
        dismissingFuelInsightId.value = clearFuelInsightDismiss(
            dismissingSegmentId = dismissingFuelInsightId.value,
            olderRecordId = segment.older.id,
            newerRecordId = segment.newer.id,
        )
        // Only persist when the dismissal actually added an ignored segment.
        if (shouldCommit) {
            // ignoredFuelSegments is passed here after the commit step above may have changed it,
            // so the commit has to come before this call.
            persist(
                coroutineScope,
                persistMutex,
                context,
                motorcycles,
                insurancePolicies,
                records,
                fuelRecords,
                mileageRecords,
                ignoredFuelSegments,
                copy,
                autoSyncRequests,
                selectedMotorcycleId,
                localUnreadable,
                syncMessage,
                syncNoticeKind,
                appSettings,
                autoSyncRetryAttempt,
                autoSyncRetryJob,
                conflictDeferral,
                cloudSession,
                cloudLookupUnresolved,
                autoSyncQueued,
            )
        }
    } ?: run { dismissingFuelInsightId.value = null }
}
