/*
 * Runs the full-screen entry overlay, the home add button with its speed dial, and the delete
 * confirmation, all through the shared AppStateHolders. Opening an entry sets the edit target,
 * route kind, initial tab and overlay value. EntryOverlay reads those to pick its form, and
 * closeEntry resets the overlay and the ids it carried. The add button keeps its drag offset in
 * memory and writes it to a store only when a reposition drag ends. The delete dialog closes
 * itself when no target is pending, and it persists and requests a sync after a record-list
 * removal.
 */
package ren.ahren.motomaintenance

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The fuel / maintenance / mileage entry over the whole screen. An edit target opens its record's
 * form prefilled; otherwise the route kind and initial tab that [openEntry] set decide the form.
 */
@Composable
internal fun EntryOverlay(app: AppStateHolders) {
    val copy = app.copy
    val edit = app.editTarget.value
    // An edit target forces the fuel/maintenance route, so an edit never shows the mileage form,
    // even when the last route kind was Mileage.
    val kind = if (edit != null) EntryRouteKind.FuelMaintenance else app.entryRouteKind.value
    // Re-read when a pending mileage reopens the entry on another tab.
    var tab by remember(kind, app.entryInitialTab.intValue, edit) {
        // Because of the remember keys, the tab is rebuilt only when the kind, the stored tab
        // index or the edit target changes. A tab the user taps inside the same opening therefore
        // survives recomposition.
        mutableStateOf(
            when (edit) {
                is EditTarget.Fuel -> EntryFormTab.Fuel
                is EditTarget.Maintenance, is EditTarget.NewMaintenance -> EntryFormTab.Maintenance
                // Without an edit target, the tab comes from the index stored by openEntry and
                // mapped through entryFormTabFromIndex.
                null -> entryFormTabFromIndex(app.entryInitialTab.intValue)
            },
        )
    }
    // The system back gesture and the overlay's close control share this one lambda, so both reset
    // the same holders.
    val close = { closeEntry(app) }
    BackHandler(onBack = close)
    // The pane title follows the route kind, not the selected tab, so switching tabs does not
    // change what accessibility services announce for the pane.
    Surface(modifier = Modifier.fillMaxSize().semantics { paneTitle = entryRouteTitle(kind, copy) }) {
        // upperHalfBringIntoView is turned on only for the mileage route.
        FormOverlayHost(
            copy = copy,
            title = entryFormOverlayTitle(kind, tab, copy),
            onClose = close,
            modifier = Modifier.systemBarsPadding(),
            upperHalfBringIntoView = kind == EntryRouteKind.Mileage,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The tab row shows only for a new fuel/maintenance entry. While editing, the
                // record's type fixes the tab, and the mileage route has a single form.
                if (kind == EntryRouteKind.FuelMaintenance && edit == null) {
                    // tab.index is the same index that openHomeSpeedDial passes as targetTab, so
                    // the highlighted tab matches the form that opened.
                    TabRow(selectedTabIndex = tab.index) {
                        EntryFormTab.entries.forEach { entry ->
                            Tab(
                                selected = entry == tab,
                                onClick = { tab = entry },
                                text = { Text(entryFormTabLabel(entry, copy)) },
                            )
                        }
                    }
                }
                when {
                    // Mileage is tested first because tab still holds a value on the mileage route
                    // and would otherwise choose a fuel or maintenance form.
                    kind == EntryRouteKind.Mileage -> MileageEntryForm(app)
                    // The as? casts give null for a new entry, so the form opens empty. They yield
                    // a record only when the edit target has the matching type; a NewMaintenance
                    // target supplies a project preset instead of a record.
                    tab == EntryFormTab.Fuel -> FuelEntryForm(app, (edit as? EditTarget.Fuel)?.record)
                    else -> MaintenanceEntryForm(
                        app = app,
                        initial = (edit as? EditTarget.Maintenance)?.record,
                        projectPreset = (edit as? EditTarget.NewMaintenance)?.summary,
                    )
                }
            }
        }
    }
}

/**
 * The fuel label goes through copy.t with an English fallback, while the maintenance label is a
 * ready-made string on the copy.
 */
private fun entryFormTabLabel(tab: EntryFormTab, copy: AppCopy): String = when (tab) {
    EntryFormTab.Fuel -> copy.t(HomeCopy.ZH_FUEL_RECORD, "Fuel")
    EntryFormTab.Maintenance -> copy.maintenanceTab
}

/** Closes the entry and drops the edit target and the merge and catch-up ids it carried. */
internal fun closeEntry(app: AppStateHolders) {
    // Only these five holders are reset. The route kind, the initial tab and the saved-name notice
    // keep their values until the next openEntry.
    app.overlay.value = null
    app.editTarget.value = null
    app.mergeMileageId.value = null
    app.catchUpOlderId.value = null
    app.catchUpNewerId.value = null
}

/** The speed dial above the add button, in the order it is shown from top to bottom. */
internal fun homeSpeedDialItems(copy: AppCopy): List<HomeSpeedDialItem> = listOf(
    HomeSpeedDialItem(HomeSpeedDialAction.Mileage, copy.logMileageCta(), prominent = false),
    HomeSpeedDialItem(HomeSpeedDialAction.Maintenance, copy.addMaintenance, prominent = false),
    HomeSpeedDialItem(HomeSpeedDialAction.Fuel, copy.addFuel, prominent = true),
)

/** Opens the entry a speed-dial action names, as a new entry. */
internal fun openHomeSpeedDial(app: AppStateHolders, action: HomeSpeedDialAction) {
    // The edit target is cleared first so that EntryOverlay treats this as a new entry. A leftover
    // edit would force the fuel/maintenance route and hide the tab row.
    app.editTarget.value = null
    // Only the Maintenance action asks for the maintenance tab; both Fuel and Mileage pass the
    // fuel index, since the mileage route does not read the tab.
    openEntry(
        entryRouteKind = app.entryRouteKind,
        entryInitialTab = app.entryInitialTab,
        fuelOcrHintExpanded = app.fuelOcrHintExpanded,
        mergeMileageId = app.mergeMileageId,
        catchUpOlderId = app.catchUpOlderId,
        catchUpNewerId = app.catchUpNewerId,
        fabExpanded = app.fabExpanded,
        overlaySavedName = app.overlaySavedName,
        targetTab = if (action == HomeSpeedDialAction.Maintenance) EntryFormTab.Maintenance.index else EntryFormTab.Fuel.index,
    )
    // This runs after openEntry, so the Mileage route replaces any route kind that openEntry
    // stored.
    if (action == HomeSpeedDialAction.Mileage) app.entryRouteKind.value = EntryRouteKind.Mileage
    // The overlay is shown last, once the route kind and tab are in place.
    app.overlay.value = OverlayContent.Entry
}

/**
 * Home's add button: a tap toggles the speed dial; a long press and a vertical drag move it, and
 * the offset is stored ([homeFabReachStore]) and restored on the next start. The notice of the
 * last saved entry ([AppStateHolders.overlaySavedName]) shows above it until tapped.
 */
@Composable
internal fun EntryFab(app: AppStateHolders) {
    // With no bike selected, the button and its dial are not composed at all.
    if (app.selectedMotorcycle == null) return
    val copy = app.copy
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val haptics = rememberMotoHaptics()
    // The store is created once per composition of this button, and its offset is read once to
    // seed storedDp.
    val store = remember { homeFabReachStore(context) }
    // storedDp is the committed offset in dp and may be null. offsetPx is the live pixel offset
    // that a drag moves and that is rebuilt from storedDp when the drag ends or is cancelled.
    var storedDp by remember { mutableStateOf(store.readOffsetDp()) }
    var offsetPx by remember { mutableFloatStateOf(homeFabReachStoredOffsetPx(storedDp, density)) }
    // dragYPx totals the movement of the current drag only. onDragReady zeroes it, and onDragEnd
    // hands it to homeFabReachCommitDp.
    var dragYPx by remember { mutableFloatStateOf(0f) }
    var dragReady by remember { mutableStateOf(false) }
    // The NaN default top marks a frame that has not been measured yet. onGloballyPositioned
    // replaces it after the first layout.
    var frame by remember { mutableStateOf(HomeFabReachFrame(Float.NaN, 0f, 0f, 0f)) }
    // This is the height of the notice and dial items above the button, clamped at zero so a
    // column no taller than the button gives 0.
    var contentAbovePx by remember { mutableFloatStateOf(0f) }
    val expanded = app.fabExpanded.value
    // The status bar's top inset, in pixels, is passed into the frame as the bottom edge of the
    // status bar.
    val statusBarBottomPx = WindowInsets.statusBars.getTop(LocalDensity.current).toFloat()
    // The height above the button is counted only while the dial is expanded; collapsed, zero is
    // passed, so homeFabReachDisplayOffsetPx sees the button alone.
    val appliedOffsetPx = homeFabReachDisplayOffsetPx(offsetPx, frame, if (expanded) contentAbovePx else 0f).roundToInt()
    val description = homeFabAccessibilityDescription(copy, expanded)
    // A tap flips the dial only when resolveHomeFabReachPointer, told there was no long press and
    // no drag, answers ToggleDial. fabExpanded is read when the tap runs, not when this lambda was
    // built.
    val toggle = {
        if (resolveHomeFabReachPointer(app.fabExpanded.value, longPressed = false, dragged = false) == HomeFabReachPointer.ToggleDial) {
            app.fabExpanded.value = !app.fabExpanded.value
        }
    }
    // The offset moves the notice, the dial items and the button together, since they share this
    // column.
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .offset { IntOffset(homeFabReachHorizontalOffsetPx(0f).roundToInt(), appliedOffsetPx) }
            .onSizeChanged { contentAbovePx = (it.height - frame.buttonHeightPx).coerceAtLeast(0f) },
    ) {
        // The notice stays until it is tapped, which clears overlaySavedName.
        app.overlaySavedName.value?.let { notice ->
            Surface(
                color = MaterialTheme.colorScheme.secondaryContainer,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.widthIn(max = 280.dp).clickable { app.overlaySavedName.value = null },
            ) { Text(notice, modifier = Modifier.padding(12.dp)) }
        }
        if (expanded) {
            // Each item opens its entry as a new one through openHomeSpeedDial. Only the prominent
            // item takes the primary colours.
            homeSpeedDialItems(copy).forEach { item ->
                ExtendedFloatingActionButton(
                    onClick = { openHomeSpeedDial(app, item.action) },
                    containerColor = if (item.prominent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = if (item.prominent) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer,
                ) { Text(item.label) }
            }
        }
        // The shadow depends on dragReady, so the button lifts while it can be dragged.
        Surface(
            shape = FloatingActionButtonDefaults.shape,
            color = MaterialTheme.colorScheme.primaryContainer,
            shadowElevation = homeFabDragReadyElevationDp(dragReady).dp,
            modifier = Modifier
                .size(56.dp)
                // Ahead of the drag-ready scaling, so drags arrive in unscaled pixels.
                .pointerInput(Unit) {
                    // pointerInput(Unit) never restarts, so the gesture reads fresh values through
                    // lambdas and State reads. dragEnabled checks fabExpanded on each gesture, and
                    // onDragY reads the current frame.
                    detectCollapsedFabReachGesture(
                        dragEnabled = { homeFabReachAllowsVerticalDrag(app.fabExpanded.value) },
                        onDown = {},
                        onUp = {},
                        onTap = toggle,
                        onDragReady = {
                            dragReady = true
                            dragYPx = 0f
                            homeFabDragHapticSequence(enteredDrag = true, dragSamples = 0).forEach(haptics::perform)
                        },
                        onDragY = { dy ->
                            dragYPx += dy
                            offsetPx = homeFabReachNextOffsetPx(offsetPx, dy, app.fabExpanded.value, frame)
                            homeFabDragTrackHaptic()?.let(haptics::perform)
                        },
                        onDragEnd = { moved ->
                            dragReady = false
                            val pointer = resolveHomeFabReachPointer(app.fabExpanded.value, longPressed = true, dragged = moved)
                            if (pointer == HomeFabReachPointer.Reposition) {
                                // The commit may be null. Its inputs are the stored offset, the
                                // total drag of this gesture, whether it moved, the density and
                                // the measured frame.
                                val committed = homeFabReachCommitDp(storedDp, dragYPx, moved, density, frame)
                                // The store is written only for a non-null result, but storedDp
                                // takes the result either way. The live offset is then rebuilt
                                // from storedDp whether or not a reposition happened.
                                if (committed != null) store.writeOffsetDp(committed)
                                storedDp = committed
                            }
                            offsetPx = homeFabReachStoredOffsetPx(storedDp, density)
                            homeFabDragReleaseHaptic()?.let(haptics::perform)
                        },
                        onDragCancel = {
                            dragReady = false
                            offsetPx = homeFabReachStoredOffsetPx(storedDp, density)
                        },
                    )
                }
                .graphicsLayer {
                    // Both axes use the same factor, so the button keeps its shape while it is
                    // drag-ready.
                    scaleX = homeFabDragReadyScale(dragReady)
                    scaleY = homeFabDragReadyScale(dragReady)
                }
                .onGloballyPositioned { coordinates ->
                    val height = coordinates.size.height.toFloat()
                    // positionInRoot already includes the applied offset, so subtracting it gives
                    // the top with no offset. For example, a measured top of 1500 px with an
                    // applied offset of -200 gives a default top of 1700 px.
                    val defaultTop = coordinates.positionInRoot().y - appliedOffsetPx
                    // The frame is rebuilt on each layout pass. The bottom bar's top comes from
                    // the default top, the button height and the scaffold spacing converted from
                    // dp to pixels.
                    frame = HomeFabReachFrame(
                        defaultButtonTopPx = defaultTop,
                        buttonHeightPx = height,
                        statusBarBottomPx = statusBarBottomPx,
                        bottomBarTopPx = homeFabReachBottomBarTopPx(defaultTop, height, HOME_FAB_SCAFFOLD_SPACING_DP * density),
                    )
                }
                .semantics(mergeDescendants = true) {
                    // Descendants are merged, so the button's text or icon does not get its own
                    // node; this description speaks for the button.
                    contentDescription = description
                    role = Role.Button
                    // Returning true reports the accessibility click as handled. It runs the same
                    // toggle as a tap.
                    onClick { toggle(); true }
                },
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The close icon has no description because the merged semantics above already
                // name the button.
                if (expanded) {
                    Icon(Icons.Rounded.Close, contentDescription = null)
                } else {
                    Text(copy.fabCollapsedLabel(), style = MaterialTheme.typography.headlineSmall)
                }
            }
        }
    }
}

/**
 * Confirms the pending [AppStateHolders.deleteTarget] with [deleteConfirmationCopy]. Fuel,
 * maintenance and mileage records are removed here; a bike and a project go to [deleteBike] and
 * [deleteProject].
 */
@Composable
internal fun DeleteConfirmOverlay(app: AppStateHolders) {
    val copy = app.copy
    val target = app.deleteTarget.value
    // Both holders are cleared, so the dialog does not reappear with the same target on the next
    // recomposition.
    val dismiss = {
        app.deleteTarget.value = null
        app.overlay.value = null
    }
    // The overlay can be open with no target. The reset then runs in an effect keyed on Unit
    // instead of writing state during composition.
    if (target == null) {
        LaunchedEffect(Unit) { dismiss() }
        return
    }
    // The title and message come from deleteConfirmationCopy for this target's type.
    val texts = deleteConfirmationCopy(copy, target)
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(texts.title) },
        text = { Text(texts.message) },
        confirmButton = {
            TextButton(onClick = {
                when (target) {
                    is DeleteTarget.Fuel -> app.fuelRecords.removeAll { it.id == target.record.id }
                    is DeleteTarget.Record -> app.records.removeAll { it.id == target.record.id }
                    is DeleteTarget.Mileage -> app.mileageRecords.removeAll { it.id == target.record.id }
                    is DeleteTarget.Bike -> deleteBike(app, target.motorcycle)
                    is DeleteTarget.Project -> deleteProject(app, target.summary)
                }
                if (target is DeleteTarget.Fuel || target is DeleteTarget.Record || target is DeleteTarget.Mileage) {
                    // Only the three list removals call persistAndRequestSync here. removeAll
                    // drops every entry with the matching id, so duplicates go too.
                    app.persistAndRequestSync()
                }
                dismiss()
            }) { Text(copy.deleteControlLabel(), color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(copy.cancel) } },
    )
}
