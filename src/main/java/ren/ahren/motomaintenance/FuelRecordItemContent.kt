package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/** Renders one row of the fuel records list as a detailed fuel card. */
internal class FuelRecordItemContent(
    private val items: List<FuelRecord>,
    private val fuelTrendByNewerId: Map<String, FuelTrendPoint>,
    private val fuelSegmentByNewerId: Map<String, FuelSegment>,
    private val fuelTrendPoints: List<FuelTrendPoint>,
    private val copy: AppCopy,
    private val fuelTrendRecordIdDelegate: MutableState<String?>,
    private val entryRouteKindDelegate: MutableState<EntryRouteKind?>,
    private val entryInitialTabDelegate: MutableIntState,
    private val fuelOcrHintExpandedDelegate: MutableState<Boolean>,
    private val mergeMileageIdDelegate: MutableState<String?>,
    private val catchUpOlderIdDelegate: MutableState<String?>,
    private val catchUpNewerIdDelegate: MutableState<String?>,
    private val fabExpandedDelegate: MutableState<Boolean>,
    private val overlaySavedNameDelegate: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val persistMutex: Mutex,
    private val context: Context,
    private val selectedMotorcycleIdDelegate: MutableState<String?>,
    private val autoSyncRequests: Channel<Unit>,
    private val sFuelDelegate: State<List<FuelRecord>>,
    private val appSettingsDelegate: MutableState<AppSettings>,
    private val dismissingFuelInsightIdDelegate: MutableState<String?>,
    private val editTargetDelegate: MutableState<FuelRecord?>,
    private val deleteTargetDelegate: MutableState<FuelRecord?>,
    private val ignoreTargetDelegate: MutableState<FuelSegment?>,
    private val unignoreTargetDelegate: MutableState<FuelSegment?>,
    private val fuelCardActionTargetDelegate: MutableState<FuelRecord?>,
    private val ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    private val motorcycles: SnapshotStateList<Motorcycle>,
    private val insurancePolicies: SnapshotStateList<InsurancePolicy>,
    private val records: SnapshotStateList<MaintenanceRecord>,
    private val fuelRecords: SnapshotStateList<FuelRecord>,
    private val mileageRecords: SnapshotStateList<MileageRecord>,
    private val localUnreadableDelegate: MutableState<Boolean>,
    private val syncMessageDelegate: MutableState<String>,
    private val syncNoticeKindDelegate: MutableState<StatusNoticeKind>,
    private val autoSyncRetryAttemptDelegate: MutableIntState,
    private val autoSyncRetryJobDelegate: MutableState<Job?>,
    private val conflictDeferralDelegate: MutableState<UploadConflictDeferral?>,
    private val cloudSessionDelegate: MutableState<CloudSession?>,
    private val cloudLookupUnresolvedDelegate: MutableState<Boolean>,
    private val autoSyncQueuedDelegate: MutableState<Boolean>,
) {
    // The index addresses both items and the sFuel list, so both must share the same order and
    // length.
    @Composable
    fun Content(index: Int) {
        // Throws IndexOutOfBoundsException if the index falls outside items.
        val record = items[index]
        // Reading the state here makes this row recompose when the fuel list changes.
        val sFuel = sFuelDelegate.value
        // For an empty sFuel, lastIndex is -1, so the last-row flag cannot be true.
        FuelRecordDetailedCard(
            record,
            previousFullFill(sFuel, index),
            fuelTrendByNewerId[record.id],
            fuelTrendPoints,
            index == 0,
            index == sFuel.lastIndex,
            copy,
            appSettingsDelegate.value,
            { editTargetDelegate.value = record },
            { deleteTargetDelegate.value = record },
            { fuelTrendRecordIdDelegate.value = record.id },
            fuelSegmentByNewerId[record.id],
            { ignoreTargetDelegate.value = fuelSegmentByNewerId[record.id] },
            { unignoreTargetDelegate.value = fuelSegmentByNewerId[record.id] },
            {
                // Opens the catch-up entry for the gap that ends at this record.
                val segment = fuelSegmentByNewerId[record.id]
                // When no segment ends at this record, the click does nothing.
                if (segment != null) {
                    // Clears leftover FAB, overlay and merge state so the catch-up entry carries
                    // only this segment's ids.
                    fabExpandedDelegate.value = false
                    overlaySavedNameDelegate.value = null
                    mergeMileageIdDelegate.value = null
                    catchUpOlderIdDelegate.value = segment.older.id
                    catchUpNewerIdDelegate.value = segment.newer.id
                    fuelOcrHintExpandedDelegate.value = false
                    entryInitialTabDelegate.intValue = 0
                    // The route kind is set last, after the older and newer ids it depends on are
                    // in place.
                    entryRouteKindDelegate.value = EntryRouteKind.FuelMaintenance
                }
            },
            { fuelCardActionTargetDelegate.value = record },
            dismissingFuelInsightIdDelegate.value,
            {
                // Ignores the segment behind this insight, then persists and queues a sync.
                val segment = fuelSegmentByNewerId[record.id]
                // When no segment ends at this record, nothing is ignored or saved.
                if (segment != null) {
                    // The card gets this id back as dismissingFuelInsightId, which marks its
                    // insight as being dismissed.
                    dismissingFuelInsightIdDelegate.value = record.id
                    ignoreFuelSegment(ignoredFuelSegments, segment.older.id, segment.newer.id)
                    // The segment is added before this call, so the persisted data includes the
                    // newly ignored segment.
                    persistAndRequestSync(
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
                        selectedMotorcycleIdDelegate,
                        localUnreadableDelegate,
                        syncMessageDelegate,
                        syncNoticeKindDelegate,
                        appSettingsDelegate,
                        autoSyncRetryAttemptDelegate,
                        autoSyncRetryJobDelegate,
                        conflictDeferralDelegate,
                        cloudSessionDelegate,
                        cloudLookupUnresolvedDelegate,
                        autoSyncQueuedDelegate,
                    )
                }
            },
        )
    }
}
