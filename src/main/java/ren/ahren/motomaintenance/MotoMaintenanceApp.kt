/*
 * Builds the app's root: it creates the shared state holders once, starts the local load and the
 * cloud sync effects, and shows either the privacy gate or the main shell under a theme taken from
 * the settings. MainShell keeps the pager and app.pagerPage in step in both directions, so a
 * swipe, a bottom-bar tap or code that sets pagerPage all land on the same page. At most one
 * OverlayContent overlay is composed at a time, plus the feedback and legal overlays. These are
 * composed after the Scaffold and the splash is composed last, so each one draws above what came
 * before it.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/**
 * The app's root. It creates the state holders once ([AppStateHolders]) and hands the same ones to
 * every part: the stored lists, the selection, the sync state, the persist mutex and the auto-sync
 * channel.
 */
@Composable
internal fun MotoMaintenanceApp(
    marketHooks: MarketHooks,
    splashController: ColdStartSplashHandle,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the holders, the overseas flag and the initial settings are built
    // only on the first composition. The initial settings are read from storage with the defaults
    // for this build, then resolved for the same flag.
    val app = remember {
        val isOverseasBuild = context.resources.getBoolean(R.bool.is_overseas_build)
        AppStateHolders(
            context = context,
            marketHooks = marketHooks,
            coroutineScope = scope,
            isOverseasBuild = isOverseasBuild,
            initialSettings = resolveAppSettings(
                MaintenanceStorage.loadSettings(context, defaultAppSettings(isOverseasBuild)),
                isOverseasBuild,
            ),
        )
    }
    val copy = app.copy

    // This effect runs once when the root enters composition. The load gets the holders' own lists
    // and states, so anything it writes reaches every screen through those same objects.
    LaunchedEffect(Unit) {
        loadStoredData(
            context = context,
            motorcycles = app.motorcycles,
            records = app.records,
            fuelRecords = app.fuelRecords,
            mileageRecords = app.mileageRecords,
            ignoredFuelSegments = app.ignoredFuelSegments,
            insurancePolicies = app.insurancePolicies,
            copy = copy,
            selectedMotorcycleId = app.selectedMotorcycleId,
            localUnreadable = app.localUnreadable,
            syncMessage = app.syncMessage,
            syncNoticeKind = app.syncNoticeKind,
            localHydrated = app.localHydrated,
        )
    }
    CloudSyncEffects(app)

    // The flag is remembered locally so that onFinished can remove the overlay without touching
    // the controller.
    var showSplashOverlay by remember { mutableStateOf(splashController.showComposeOverlay) }
    // With no Compose overlay, onFirstFrame is never called, so the splash is dismissed from an
    // effect that runs once instead.
    if (!splashController.showComposeOverlay) {
        LaunchedEffect(Unit) { splashController.dismiss() }
    }

    // The theme setting is resolved against the system dark mode on each recomposition, so a
    // change to either one restyles the whole tree.
    MotoMaintenanceTheme(darkTheme = app.appSettings.value.theme.resolveDarkTheme(isSystemInDarkTheme())) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Until consent is accepted, only the gate is composed. FirstRunFlow comes after
            // MainShell, so it draws on top of it.
            if (!app.privacyConsentAccepted.value) {
                PrivacyGate(app)
            } else {
                MainShell(app)
                FirstRunFlow(app)
            }
            // The splash is the last child of the Box, so it covers the gate or the shell until
            // onFinished clears the flag.
            if (showSplashOverlay) {
                ColdStartSplashOverlay(
                    appName = stringResource(R.string.app_name),
                    onFirstFrame = splashController::dismiss,
                    onFinished = { showSplashOverlay = false },
                )
            }
        }
    }
}

/** The header, the three pages over the bottom bar, and the overlay the root shows. */
@Composable
private fun MainShell(app: AppStateHolders) {
    val copy = app.copy
    val scope = rememberCoroutineScope()
    // The page count and the initial page come from MainPagerPage, so the pager, the bottom bar
    // and fromIndex all share the same indices.
    val pagerState = rememberPagerState(initialPage = MainPagerPage.INITIAL_INDEX) { MainPagerPage.COUNT }
    // The holder's pager reference is reassigned on each recomposition, so it always points to the
    // state this shell is using.
    app.pagerState = pagerState
    // Pager to holder: each settled page change is written to app.pagerPage.
    LaunchedEffect(pagerState.currentPage) { app.pagerPage.value = MainPagerPage.fromIndex(pagerState.currentPage) }
    // Holder to pager: the page check skips the scroll when the change came from the pager itself,
    // which stops the two effects from feeding each other.
    LaunchedEffect(app.pagerPage.value) {
        if (pagerState.currentPage != app.pagerPage.value.index) scrollToMainPagerPage(pagerState, app.pagerPage.value)
    }
    Scaffold(
        topBar = { AppHeader(app) },
        floatingActionButton = { if (app.pagerPage.value == MainPagerPage.Home) EntryFab(app) },
        bottomBar = {
            NavigationBar {
                // A tap only animates the pager. The effect keyed on currentPage then updates
                // app.pagerPage.
                mainBottomNavItems(copy).forEach { item ->
                    NavigationBarItem(
                        selected = pagerState.currentPage == item.page.index,
                        onClick = { scope.launch { pagerState.animateScrollToPage(item.page.index) } },
                        icon = { Icon(mainPageIcon(item.page), contentDescription = null) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { innerPadding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
        ) { pageIndex ->
            // A page beside the shown one stays laid out off screen; it is kept out of the semantics.
            val offScreen = pageIndex != pagerState.currentPage
            // clearAndSetSemantics with an empty block removes the off-screen page's whole subtree
            // from accessibility.
            Box(modifier = Modifier.fillMaxSize().then(if (offScreen) Modifier.clearAndSetSemantics { } else Modifier)) {
                when (MainPagerPage.fromIndex(pageIndex)) {
                    MainPagerPage.Home -> HomePage(app)
                    MainPagerPage.Fuel -> FuelPage(app)
                    MainPagerPage.Maintenance -> MaintenancePage(app)
                }
            }
        }
    }
    // app.overlay holds a single value, so opening one overlay replaces any other. A null value
    // shows none.
    when (app.overlay.value) {
        OverlayContent.Settings -> SettingsOverlay(app)
        OverlayContent.CloudSync -> CloudSyncOverlay(app)
        OverlayContent.AddMotorcycle -> AddMotorcycleOverlay(app)
        OverlayContent.DeleteConfirm -> DeleteConfirmOverlay(app)
        OverlayContent.UploadConflict -> UploadConflictOverlay(app)
        OverlayContent.Entry -> EntryOverlay(app)
        OverlayContent.MaintenanceTemplate -> MaintenanceTemplateOverlay(app)
        OverlayContent.Insurance -> InsuranceOverlay(app)
        null -> Unit
    }
    // Feedback and legal have their own flags, so they can open over an overlay. Being composed
    // later, they draw above it.
    if (app.feedbackOpen.value) FeedbackOverlay(app)
    if (app.legalOpen.value) LegalOverlay(app)
}

/**
 * The when covers every MainPagerPage, so a new page cannot compile until it is given an icon.
 */
private fun mainPageIcon(page: MainPagerPage) = when (page) {
    MainPagerPage.Home -> Icons.Rounded.Home
    MainPagerPage.Fuel -> Icons.Rounded.LocalGasStation
    MainPagerPage.Maintenance -> Icons.Rounded.Build
}
