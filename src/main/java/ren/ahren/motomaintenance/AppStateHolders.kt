package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/**
 * The root's state holders, created once by [MotoMaintenanceApp] and handed to every part, so that
 * the pages, overlays and flows all read and write the same lists, selection and sync state.
 */
internal class AppStateHolders(
    val context: Context,
    val marketHooks: MarketHooks,
    val coroutineScope: CoroutineScope,
    val isOverseasBuild: Boolean,
    initialSettings: AppSettings,
) {
    val appSettings: MutableState<AppSettings> = mutableStateOf(initialSettings)
    val copy: AppCopy get() = appCopy(appSettings.value.resolvedLanguage())

    // Stored data.
    val motorcycles = mutableStateListOf<Motorcycle>()
    val records = mutableStateListOf<MaintenanceRecord>()
    val fuelRecords = mutableStateListOf<FuelRecord>()
    val mileageRecords = mutableStateListOf<MileageRecord>()
    val ignoredFuelSegments = mutableStateListOf<IgnoredFuelSegment>()
    val insurancePolicies = mutableStateListOf<InsurancePolicy>()
    val selectedMotorcycleId: MutableState<String> = mutableStateOf("")
    val localUnreadable: MutableState<Boolean> = mutableStateOf(false)
    val localHydrated: MutableState<Boolean> = mutableStateOf(false)

    // Consent and first run.
    val privacyConsentAccepted: MutableState<Boolean> = mutableStateOf(MaintenanceStorage.hasPrivacyConsent(context))
    val firstRunPending: MutableState<Boolean> = mutableStateOf(MaintenanceStorage.isFirstRunPending(context))
    val firstRunAuthSkipped: MutableState<Boolean> = mutableStateOf(MaintenanceStorage.hasFirstRunAuthSkip(context))
    val firstRunCloudReconcilePending: MutableState<Boolean> = mutableStateOf(false)
    val firstRunAddMotorcycleDismissed: MutableState<Boolean> = mutableStateOf(false)

    // Notices.
    val syncMessage: MutableState<String> = mutableStateOf("")
    val syncNoticeKind: MutableState<StatusNoticeKind> = mutableStateOf(StatusNoticeKind.Info)
    val feedbackMessage: MutableState<String> = mutableStateOf("")
    val feedbackNoticeKind: MutableState<StatusNoticeKind?> = mutableStateOf(null)

    // Cloud sync.
    val cloudSession: MutableState<CloudSession?> = mutableStateOf(null)
    val cloudSessionReady: MutableState<Boolean> = mutableStateOf(false)
    val cloudLookupUnresolved: MutableState<Boolean> = mutableStateOf(MaintenanceStorage.isCloudLookupUnresolved(context))
    val conflictDeferral: MutableState<UploadConflictDeferral> =
        mutableStateOf(UploadConflictDeferral(MaintenanceStorage.loadDeferredUploadConflictVersion(context)))
    val pendingUploadConflict: MutableState<Long?> = mutableStateOf(null)
    val syncBusy: MutableState<Boolean> = mutableStateOf(false)
    val syncFailureCount: MutableState<Int> = mutableStateOf(0)
    val cloudSyncFailureDismissed: MutableState<Boolean> = mutableStateOf(false)
    val cloudSyncJob: MutableState<Job?> = mutableStateOf(null)
    val cloudSyncGeneration: MutableIntState = mutableIntStateOf(0)
    val autoSyncRetryAttempt: MutableIntState = mutableIntStateOf(0)
    val autoSyncRetryJob: MutableState<Job?> = mutableStateOf(null)
    val autoSyncQueued: MutableState<Boolean> = mutableStateOf(false)
    val persistMutex = Mutex()
    val autoSyncRequests = Channel<Unit>(Channel.UNLIMITED)

    // What the root shows.
    val overlay: MutableState<OverlayContent?> = mutableStateOf(null)
    val editTarget: MutableState<EditTarget?> = mutableStateOf(null)
    val deleteTarget: MutableState<DeleteTarget?> = mutableStateOf(null)
    val pagerPage: MutableState<MainPagerPage> = mutableStateOf(MainPagerPage.Home)
    /** The main pager, set by the root while it shows the pages. */
    var pagerState: PagerState? = null
    val feedbackOpen: MutableState<Boolean> = mutableStateOf(false)
    val legalOpen: MutableState<Boolean> = mutableStateOf(false)

    // Entry route.
    val entryRouteKind: MutableState<EntryRouteKind> = mutableStateOf(EntryRouteKind.FuelMaintenance)
    val entryInitialTab: MutableIntState = mutableIntStateOf(EntryFormTab.Fuel.index)
    val fuelOcrHintExpanded: MutableState<Boolean> = mutableStateOf(false)
    val mergeMileageId: MutableState<String?> = mutableStateOf(null)
    val catchUpOlderId: MutableState<String?> = mutableStateOf(null)
    val catchUpNewerId: MutableState<String?> = mutableStateOf(null)
    val fabExpanded: MutableState<Boolean> = mutableStateOf(false)
    val overlaySavedName: MutableState<String?> = mutableStateOf(null)

    /** The fuel record whose card the Fuel page scrolls to next; set by [openFuelCard]. */
    val fuelCardTargetId: MutableState<String?> = mutableStateOf(null)

    val selectedMotorcycle: Motorcycle?
        get() = motorcycles.firstOrNull { it.id == selectedMotorcycleId.value } ?: motorcycles.firstOrNull()

    /** The live lists and selection as one [AppState]. */
    fun currentState(): AppState = currentState(
        insurancePolicies, motorcycles, records, fuelRecords, mileageRecords, ignoredFuelSegments, selectedMotorcycleId,
    )

    /** Saves the live state and, when signed in, asks the auto-sync loop for an upload. */
    fun persistAndRequestSync() = persistAndRequestSync(
        coroutineScope, persistMutex, context, motorcycles, insurancePolicies, records, fuelRecords, mileageRecords,
        ignoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId, localUnreadable, syncMessage,
        syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob, conflictDeferral, cloudSession,
        cloudLookupUnresolved, autoSyncQueued,
    )

    /** Saves the live state and waits for the result. */
    suspend fun persistAwait(): Boolean = persistAwait(
        persistMutex, context, motorcycles, insurancePolicies, records, fuelRecords, mileageRecords,
        ignoredFuelSegments, copy, autoSyncRequests, selectedMotorcycleId, localUnreadable, syncMessage,
        syncNoticeKind, appSettings, autoSyncRetryAttempt, autoSyncRetryJob, conflictDeferral, cloudSession,
        cloudLookupUnresolved, autoSyncQueued,
    )

    /** Stores new settings at once; texts, units and theme follow. */
    fun updateSettings(settings: AppSettings) {
        appSettings.value = settings
        MaintenanceStorage.saveSettings(context, settings)
    }

    /** The insurance overlay's screen, set by whoever opens it (Home's card); null opens the bike's first screen. */
    val insuranceEditorScreen: MutableState<InsuranceEditorScreen?> = mutableStateOf(null)

    /** The bike the motorcycle form edits; null while it adds a new one. */
    val editingMotorcycle: MutableState<Motorcycle?> = mutableStateOf(null)
}
