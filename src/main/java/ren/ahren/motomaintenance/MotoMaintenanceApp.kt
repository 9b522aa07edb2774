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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The app's root. It creates the state holders once and hands the same ones to every part: the
 * stored lists, the selection, the sync notice and the persist mutex and auto-sync channel.
 */
@Composable
internal fun MotoMaintenanceApp(
    marketHooks: MarketHooks,
    splashController: ColdStartSplashHandle,
) {
    val context = LocalContext.current
    val isOverseasBuild = remember { context.resources.getBoolean(R.bool.is_overseas_build) }
    val appSettings = remember {
        mutableStateOf(
            resolveAppSettings(
                MaintenanceStorage.loadSettings(context, defaultAppSettings(isOverseasBuild)),
                isOverseasBuild,
            ),
        )
    }
    val copy = appCopy(appSettings.value.resolvedLanguage())

    val motorcycles = remember { mutableStateListOf<Motorcycle>() }
    val records = remember { mutableStateListOf<MaintenanceRecord>() }
    val fuelRecords = remember { mutableStateListOf<FuelRecord>() }
    val mileageRecords = remember { mutableStateListOf<MileageRecord>() }
    val ignoredFuelSegments = remember { mutableStateListOf<IgnoredFuelSegment>() }
    val insurancePolicies = remember { mutableStateListOf<InsurancePolicy>() }
    val selectedMotorcycleId = remember { mutableStateOf("") }
    val localUnreadable = remember { mutableStateOf(false) }
    val localHydrated = remember { mutableStateOf(false) }
    val syncMessage = remember { mutableStateOf("") }
    val syncNoticeKind = remember { mutableStateOf(StatusNoticeKind.Info) }
    val persistMutex = remember { Mutex() }
    val autoSyncRequests = remember { Channel<Unit>(Channel.CONFLATED) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        loadStoredData(
            context = context,
            motorcycles = motorcycles,
            records = records,
            fuelRecords = fuelRecords,
            mileageRecords = mileageRecords,
            ignoredFuelSegments = ignoredFuelSegments,
            insurancePolicies = insurancePolicies,
            copy = copy,
            selectedMotorcycleId = selectedMotorcycleId,
            localUnreadable = localUnreadable,
            syncMessage = syncMessage,
            syncNoticeKind = syncNoticeKind,
            localHydrated = localHydrated,
        )
    }

    var showSplashOverlay by remember { mutableStateOf(splashController.showComposeOverlay) }
    if (!splashController.showComposeOverlay) {
        LaunchedEffect(Unit) { splashController.dismiss() }
    }

    MotoMaintenanceTheme(darkTheme = appSettings.value.theme.resolveDarkTheme(isSystemInDarkTheme())) {
        val pagerState = rememberPagerState(initialPage = MainPagerPage.INITIAL_INDEX) { MainPagerPage.COUNT }
        Box(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                bottomBar = {
                    NavigationBar {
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
                    Box(modifier = Modifier.fillMaxSize()) {
                        when (MainPagerPage.fromIndex(pageIndex)) {
                            MainPagerPage.Home -> Unit
                            MainPagerPage.Fuel -> Unit
                            MainPagerPage.Maintenance -> Unit
                        }
                    }
                }
            }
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

private fun mainPageIcon(page: MainPagerPage) = when (page) {
    MainPagerPage.Home -> Icons.Rounded.Home
    MainPagerPage.Fuel -> Icons.Rounded.LocalGasStation
    MainPagerPage.Maintenance -> Icons.Rounded.Build
}
