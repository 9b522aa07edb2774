/*
 * Checks the app's sync rule functions and the stored revision counters, then runs
 * watchCloudSyncTimeout on runTest's virtual clock. The upload, persist and header tests name
 * every input, so each row changes one condition from a baseline. The revision test writes through
 * MaintenanceStorage and reads the flags back. InFlight builds the holders of one running sync,
 * and the timeout test drives two of them, which differ only in whether the cloud lookup is
 * unresolved, on the same clock.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cloud sync rules: when an upload may run or prompt, the stored revisions, the header pill, the sync timeout. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun automaticUploadsNeedChangesASessionNoDialogAndNoDeferredConflict() {
        // A deferral that was never paused, the baseline for the next rows, each of which turns
        // off one condition.
        val free = UploadConflictDeferral()
        assertTrue(free.shouldAttemptAutomaticUpload(isDirty = true, hasSession = true, dialogVisible = false))
        assertFalse(free.shouldAttemptAutomaticUpload(isDirty = false, hasSession = true, dialogVisible = false))
        assertFalse(free.shouldAttemptAutomaticUpload(isDirty = true, hasSession = false, dialogVisible = false))
        assertFalse(free.shouldAttemptAutomaticUpload(isDirty = true, hasSession = true, dialogVisible = true))
        // Unreadable local data never replaces the cloud copy.
        assertFalse(free.shouldAttemptAutomaticUpload(true, true, false, localSnapshotUnreadable = true))
        val paused = free.defer(remoteVersion = 4L)
        assertFalse(paused.shouldAttemptAutomaticUpload(isDirty = true, hasSession = true, dialogVisible = false))
        // A deferred conflict silences automatic uploads only; a manual one still asks.
        assertFalse(paused.shouldPromptConflict(CloudUploadKind.Automatic))
        assertTrue(paused.shouldPromptConflict(CloudUploadKind.Manual))
        assertFalse(paused.clear().isPaused)
        // The dialog offers its actions in this order, and only OverwriteCloud counts as a danger
        // action.
        assertEquals(
            listOf(CloudConflictDialogAction.DownloadFirst, CloudConflictDialogAction.OverwriteCloud, CloudConflictDialogAction.Cancel),
            cloudConflictDialogActions(),
        )
        assertEquals(listOf(CloudConflictDialogAction.OverwriteCloud), cloudConflictDialogActions().filter(::cloudConflictActionIsDanger))
    }

    @Test
    fun aChangeSavedDuringAnUploadStaysUnsyncedAndAStoredVersionEndsTheDeferral() {
        // The first change's revision is kept, then a second change follows. Marking only the
        // first as synced leaves the device dirty, and marking the second, uploaded + 1, clears
        // it.
        val uploaded = MaintenanceStorage.markCloudStateDirty(context).localRevision
        MaintenanceStorage.markCloudStateDirty(context)
        MaintenanceStorage.markCloudStateSynced(context, uploaded)
        assertTrue(MaintenanceStorage.isCloudStateDirty(context))
        MaintenanceStorage.markCloudStateSynced(context, uploaded + 1)
        assertFalse(MaintenanceStorage.isCloudStateDirty(context))
        // The counter wraps to a dirty state instead of overflowing.
        assertEquals(CloudSyncRevisionState(1L, 0L), CloudSyncRevisionState(Long.MAX_VALUE, 3L).withLocalChange())
        // A synced-through value of 9 on local revision 2 is capped, so the synced revision
        // becomes 2.
        assertEquals(2L, CloudSyncRevisionState(2L, 0L).withSyncedThrough(9L).syncedRevision)

        MaintenanceStorage.saveDeferredUploadConflictVersion(context, 5L)
        MaintenanceStorage.markCloudLookupUnresolved(context)
        // Saving a cloud version clears both the deferred conflict and the unresolved lookup that
        // were set before it.
        MaintenanceStorage.saveCloudVersion(context, 5L)
        assertNull(MaintenanceStorage.loadDeferredUploadConflictVersion(context))
        assertFalse(MaintenanceStorage.isCloudLookupUnresolved(context))
    }

    @Test
    fun onlyAReadableCloudStateIsStoredAfterADownload() {
        // An empty AppState still counts as readable; a null state, a parse failure and a failed
        // download are each refused.
        val state = AppState(emptyList(), emptyList(), emptyList(), "")
        assertTrue(shouldPersistDownloadedCloudState(Result.success(CloudSyncService.CloudStateSnapshot(state, 3L))))
        assertFalse(shouldPersistDownloadedCloudState(Result.success(CloudSyncService.CloudStateSnapshot(null, 3L))))
        assertFalse(shouldPersistDownloadedCloudState(Result.success(CloudSyncService.CloudStateSnapshot(state, 3L, parseFailed = true))))
        assertFalse(shouldPersistDownloadedCloudState(Result.failure(IllegalStateException())))
    }

    @Test
    fun headerPillShowsWorkFirstAndAFailureThatOnlyDismissalHides() {
        // The defaults describe an idle, signed-in sync with an Info notice, so each row names
        // only what differs.
        fun visual(
            busy: Boolean = false,
            kind: StatusNoticeKind = StatusNoticeKind.Info,
            loggedIn: Boolean = true,
            paused: Boolean = false,
            timedOut: Boolean = false,
            dismissed: Boolean = false,
        ) = headerCloudSyncVisual(busy, kind, loggedIn, paused, busyTimedOut = timedOut, failureDismissed = dismissed)
        // Signed out, the pill is idle even while busy; signed in, busy wins over an Error notice
        // and a pause.
        assertEquals(HeaderCloudSyncVisual.Idle, visual(busy = true, loggedIn = false))
        assertEquals(HeaderCloudSyncVisual.Busy, visual(busy = true, kind = StatusNoticeKind.Error, paused = true))
        // Once the sync is no longer busy, a paused sync with an Error shows as idle, not as a
        // failure.
        assertEquals(HeaderCloudSyncVisual.Idle, visual(kind = StatusNoticeKind.Error, paused = true))
        // A stuck job fails even under a stale success notice.
        assertEquals(HeaderCloudSyncVisual.Failure, visual(busy = true, kind = StatusNoticeKind.Success, timedOut = true))
        assertEquals(HeaderCloudSyncVisual.Success, visual(kind = StatusNoticeKind.Success))
        // Dismissal hides an Error but not a Success.
        assertEquals(HeaderCloudSyncVisual.Idle, visual(kind = StatusNoticeKind.Error, dismissed = true))
        assertEquals(HeaderCloudSyncVisual.Success, visual(kind = StatusNoticeKind.Success, dismissed = true))

        // Busy, Success and Failure are the visible states, in the enum's order, and of those only
        // Failure can be tapped.
        val shown = HeaderCloudSyncVisual.entries.filter(::headerCloudSyncStatusVisible)
        assertEquals(listOf(HeaderCloudSyncVisual.Busy, HeaderCloudSyncVisual.Success, HeaderCloudSyncVisual.Failure), shown)
        assertEquals(listOf(HeaderCloudSyncVisual.Failure), shown.filter(::headerCloudSyncStatusClickable))
        assertEquals(HeaderCloudSyncPresentation(false, true, false, false), headerCloudSyncPresentation(HeaderCloudSyncVisual.Busy))
        assertEquals(HeaderCloudSyncPresentation(true, false, false, true), headerCloudSyncPresentation(HeaderCloudSyncVisual.Success))
        // The measured label joins the failure text and the retry word with a space.
        assertEquals("同步失败 重试", headerCloudSyncMeasuredLabel(ChineseCopy, HeaderCloudSyncVisual.Failure))
        // The data is saved on this device; the failure must not say otherwise.
        assertFalse(cloudSyncTerminalFailureMentionsUnsaved(cloudSyncTerminalFailureMessage(ChineseCopy)))
        assertFalse(cloudSyncTerminalFailureMentionsUnsaved(cloudSyncTerminalFailureMessage(EnglishCopy)))
    }

    /** One sync in flight, as the root's holders hold it, watched by watchCloudSyncTimeout. */
    private class InFlight(lookupUnresolved: Boolean) {
        /**
         * Each InFlight starts busy, at generation 3, with a live job, so the watcher has a
         * running sync to end.
         */
        val busy = mutableStateOf(true)
        val generation = mutableIntStateOf(3)
        val job = mutableStateOf<Job?>(Job())
        val message = mutableStateOf("")
        val retryJob = mutableStateOf<Job?>(null)
        /**
         * The channel is unlimited, so a retry request stays buffered for tryReceive without any
         * receiver waiting.
         */
        val requests = Channel<Unit>(Channel.UNLIMITED)
        private val unresolved = mutableStateOf(lookupUnresolved)

        /**
         * Busy, generation, job, message, retryJob, requests and the unresolved flag are kept in
         * fields the test reads; every other holder is created fresh here.
         */
        suspend fun watch(scope: CoroutineScope) = watchCloudSyncTimeout(
            true, mutableStateOf(true), busy, mutableStateOf(false), ChineseCopy, generation, job, message,
            mutableStateOf(StatusNoticeKind.Info), unresolved, mutableStateOf(UploadConflictDeferral()),
            mutableStateOf(CloudSession("u", "a", "")), mutableStateOf(null), mutableStateOf(false),
            mutableIntStateOf(0), scope, retryJob, requests,
        )
    }

    @Test
    fun aSyncStillRunningAfterTwentySecondsFailsAndRetriesUnlessTheLookupIsUnresolved() = runTest {
        val upload = InFlight(lookupUnresolved = false)
        val lookup = InFlight(lookupUnresolved = true)
        // Both watchers run in runTest's scope, so their delays follow the virtual clock that the
        // test moves below.
        launch { upload.watch(this) }
        launch { lookup.watch(this) }
        // At 19 999 ms the sync is still busy; 2 ms more takes the clock past 20 000 ms, where
        // both watchers end their syncs.
        advanceTimeBy(19_999)
        runCurrent()
        assertTrue(upload.busy.value)
        advanceTimeBy(2)
        runCurrent()
        // Both syncs end the same way: not busy, generation raised from 3 to 4, job cleared, and
        // the terminal failure message set.
        for (ended in listOf(upload, lookup)) {
            assertFalse(ended.busy.value)
            // The ended generation can no longer change the notice.
            assertEquals(4, ended.generation.intValue)
            assertNull(ended.job.value)
            assertEquals(cloudSyncTerminalFailureMessage(ChineseCopy), ended.message.value)
        }
        // The unresolved lookup gets no retry job.
        assertNull(lookup.retryJob.value)
        // 5 001 ms later, the upload's retry has put one request into its channel, while the
        // lookup's channel stays empty.
        advanceTimeBy(5_001)
        runCurrent()
        assertTrue(upload.requests.tryReceive().isSuccess)
        assertTrue(lookup.requests.tryReceive().isFailure)
    }
}
