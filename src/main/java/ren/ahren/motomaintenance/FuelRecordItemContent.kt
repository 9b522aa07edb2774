/*
 * Builds one row of the fuel records list. It reads the record at the given position, looks up the
 * trend point and the fuel segment stored under that record's id, and passes them to
 * FuelRecordDetailedCard with callbacks. The class keeps no state of its own. It carries shared
 * Compose states and snapshot lists that the callbacks hand to small action objects. The edit,
 * delete and catch-up callbacks run their action first and then point overlay at the matching
 * OverlayContent. The dismiss path also receives the storage and sync states, because it is the
 * one that saves data.
 */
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
    private val fuelTrendRecordId: MutableState<String?>,
    private val entryRouteKind: MutableState<EntryRouteKind>,
    private val entryInitialTab: MutableIntState,
    private val fuelOcrHintExpanded: MutableState<Boolean>,
    private val mergeMileageId: MutableState<String?>,
    private val catchUpOlderId: MutableState<String?>,
    private val catchUpNewerId: MutableState<String?>,
    private val fabExpanded: MutableState<Boolean>,
    private val overlaySavedName: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val persistMutex: Mutex,
    private val context: Context,
    private val selectedMotorcycleId: MutableState<String>,
    private val autoSyncRequests: Channel<Unit>,
    private val latestRecords: State<List<FuelRecord>>,
    private val appSettings: MutableState<AppSettings>,
    private val dismissingFuelInsightId: MutableState<String?>,
    private val editTarget: MutableState<EditTarget?>,
    private val deleteTarget: MutableState<DeleteTarget?>,
    private val ignoreTarget: MutableState<FuelSegment?>,
    private val unignoreTarget: MutableState<FuelSegment?>,
    private val fuelCardActionTarget: MutableState<FuelRecord?>,
    private val ignoredFuelSegments: SnapshotStateList<IgnoredFuelSegment>,
    private val motorcycles: SnapshotStateList<Motorcycle>,
    private val insurancePolicies: SnapshotStateList<InsurancePolicy>,
    private val records: SnapshotStateList<MaintenanceRecord>,
    private val fuelRecords: SnapshotStateList<FuelRecord>,
    private val mileageRecords: SnapshotStateList<MileageRecord>,
    private val localUnreadable: MutableState<Boolean>,
    private val syncMessage: MutableState<String>,
    private val syncNoticeKind: MutableState<StatusNoticeKind>,
    private val autoSyncRetryAttempt: MutableIntState,
    private val autoSyncRetryJob: MutableState<Job?>,
    private val conflictDeferral: MutableState<UploadConflictDeferral>,
    private val cloudSession: MutableState<CloudSession?>,
    private val cloudLookupUnresolved: MutableState<Boolean>,
    private val autoSyncQueued: MutableState<Boolean>,
    private val overlay: MutableState<OverlayContent?>,
) {
    // The index addresses both items and the latestRecords list, so both must share the same order and
    // length.
    @Composable
    fun Content(index: Int) {
        // items[index] throws if index is outside items, so callers must pass only positions that
        // exist in items.
        val record = items[index]
        // Reading latestRecords.value inside the composable ties this row to that state, so the
        // row recomposes when the list changes. With five records, index 0 gets the first-row flag
        // and index 4 gets the last-row flag.
        val sortedRecords = latestRecords.value
        // For an empty sortedRecords, lastIndex is -1, so the last-row flag cannot be true.
        FuelRecordDetailedCard(
            record,
            previousFullFill(sortedRecords, index),
            fuelTrendByNewerId[record.id],
            fuelTrendPoints,
            index == 0,
            index == sortedRecords.lastIndex,
            copy,
            appSettings.value,
            {
                // The action object is built with this record and editTarget and runs right away,
                // before the overlay changes. This order means the Entry overlay opens only after
                // the action has run.
                EditFuelRecordAction(record, editTarget)()
                // Setting overlay is what shows the entry screen. The action above does not switch
                // the overlay itself.
                overlay.value = OverlayContent.Entry
            },
            {
                // The action runs with deleteTarget before the confirmation overlay opens, the
                // same order the edit callback uses.
                DeleteFuelRecordAction(record, deleteTarget)()
                // This only opens the confirmation overlay and deletes nothing. Whatever the
                // confirm dialog does with deleteTarget happens later.
                overlay.value = OverlayContent.DeleteConfirm
            },
            SelectFuelTrendRecordAction(record, fuelTrendRecordId),
            fuelSegmentByNewerId[record.id],
            IgnoreFuelSegmentAction(fuelSegmentByNewerId, record, ignoreTarget),
            UnignoreFuelSegmentAction(fuelSegmentByNewerId, record, unignoreTarget),
            {
                // Opens the catch-up entry for the gap that ends at this record; when no segment
                // ends here, the click does nothing.
                if (fuelSegmentByNewerId[record.id] != null) {
                    // The action gets the segment map together with the entry route, tab, hint,
                    // merge and catch-up states, the FAB flag and the saved-name state. It is
                    // built and invoked only after the null check above has passed.
                    OpenFuelEntryAction(
                        fuelSegmentByNewerId,
                        record,
                        entryRouteKind,
                        entryInitialTab,
                        fuelOcrHintExpanded,
                        mergeMileageId,
                        catchUpOlderId,
                        catchUpNewerId,
                        fabExpanded,
                        overlaySavedName,
                    )()
                    // This line sits inside the null check, so a click on a record with no ending
                    // segment leaves the overlay unchanged.
                    overlay.value = OverlayContent.Entry
                }
            },
            SetFuelCardActionTargetAction(record, fuelCardActionTarget),
            dismissingFuelInsightId.value,
            // Once the dismiss motion settles, the segment is committed as ignored and saved.
            DismissFuelInsightAction(
                fuelSegmentByNewerId,
                record,
                ignoredFuelSegments,
                dismissingFuelInsightId,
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
            ),
        )
    }
}
