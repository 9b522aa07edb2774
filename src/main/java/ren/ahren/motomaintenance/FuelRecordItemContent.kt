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
    private val entryRouteKindDelegate: MutableState<EntryRouteKind>,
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
    private val selectedMotorcycleIdDelegate: MutableState<String>,
    private val autoSyncRequests: Channel<Unit>,
    private val sFuelDelegate: State<List<FuelRecord>>,
    private val appSettingsDelegate: MutableState<AppSettings>,
    private val dismissingFuelInsightIdDelegate: MutableState<String?>,
    private val editTargetDelegate: MutableState<EditTarget?>,
    private val deleteTargetDelegate: MutableState<DeleteTarget?>,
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
    private val conflictDeferralDelegate: MutableState<UploadConflictDeferral>,
    private val cloudSessionDelegate: MutableState<CloudSession?>,
    private val cloudLookupUnresolvedDelegate: MutableState<Boolean>,
    private val autoSyncQueuedDelegate: MutableState<Boolean>,
    private val overlayDelegate: MutableState<OverlayContent?>,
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
            {
                EditFuelRecordAction(record, editTargetDelegate)()
                overlayDelegate.value = OverlayContent.Entry
            },
            {
                DeleteFuelRecordAction(record, deleteTargetDelegate)()
                overlayDelegate.value = OverlayContent.DeleteConfirm
            },
            SelectFuelTrendRecordAction(record, fuelTrendRecordIdDelegate),
            fuelSegmentByNewerId[record.id],
            IgnoreFuelSegmentAction(fuelSegmentByNewerId, record, ignoreTargetDelegate),
            UnignoreFuelSegmentAction(fuelSegmentByNewerId, record, unignoreTargetDelegate),
            {
                // Opens the catch-up entry for the gap that ends at this record; when no segment
                // ends here, the click does nothing.
                if (fuelSegmentByNewerId[record.id] != null) {
                    OpenFuelEntryAction(
                        fuelSegmentByNewerId,
                        record,
                        entryRouteKindDelegate,
                        entryInitialTabDelegate,
                        fuelOcrHintExpandedDelegate,
                        mergeMileageIdDelegate,
                        catchUpOlderIdDelegate,
                        catchUpNewerIdDelegate,
                        fabExpandedDelegate,
                        overlaySavedNameDelegate,
                    )()
                    overlayDelegate.value = OverlayContent.Entry
                }
            },
            SetFuelCardActionTargetAction(record, fuelCardActionTargetDelegate),
            dismissingFuelInsightIdDelegate.value,
            // Once the dismiss motion settles, the segment is committed as ignored and saved.
            DismissFuelInsightAction(
                fuelSegmentByNewerId,
                record,
                ignoredFuelSegments,
                dismissingFuelInsightIdDelegate,
                coroutineScope,
                persistMutex,
                context,
                motorcycles,
                insurancePolicies,
                records,
                fuelRecords,
                mileageRecords,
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
            ),
        )
    }
}
