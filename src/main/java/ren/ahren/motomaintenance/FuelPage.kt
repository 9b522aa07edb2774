/*
 * Builds the Fuel page from the selected bike's fill records, sorted newest first, and the
 * segments and trend points derived from them together with the ignored-segment set. A lazy list
 * puts the summary at item 0 and draws the cards through FuelRecordItemContent, which receives
 * many shared holders. The ignore, undo-ignore and long-press chooser dialogs run on local state
 * and are drawn after the list. openFuelCard stores a target id and moves the pager; the page's
 * effect scrolls to that card and clears the id.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The Fuel page of the selected bike: average economy, spend tiles and the trend of counted
 * segments, then the fill records newest first as detailed cards with their segment insight or
 * gap banner. Ignoring a segment asks first and plays the dismiss motion; an ignored segment is
 * restored from the card's long-press chooser.
 */
@Composable
internal fun FuelPage(app: AppStateHolders) {
    val copy = app.copy
    val settings = app.appSettings.value
    val bikeId = app.selectedMotorcycle?.id
    val records = app.fuelRecords.filter { it.motorcycleId == bikeId }.sortedWith(FuelRecordCreatedAtDescending())
    val mileage = app.mileageRecords.filter { it.motorcycleId == bikeId }
    // Segments and trend points come from the same records, mileage and ignored set, so the cards
    // and the chart agree.
    val segments = buildFuelSegments(records, mileage, app.ignoredFuelSegments)
    val trendPoints = buildFuelTrendPoints(records, mileage, app.ignoredFuelSegments)
    // Each card looks up the segment that ends at its own record.
    val segmentByNewerId = segments.associateBy { it.newer.id }
    // This holds the fill picked in the trend chart, and it is shared with the cards.
    val trendRecordId = remember { mutableStateOf<String?>(null) }
    // While set, this names the card playing the dismiss motion after an ignore was confirmed.
    val dismissingId = remember { mutableStateOf<String?>(null) }
    val ignoreTarget = remember { mutableStateOf<FuelSegment?>(null) }
    val unignoreTarget = remember { mutableStateOf<FuelSegment?>(null) }
    val actionTarget = remember { mutableStateOf<FuelRecord?>(null) }
    // Callbacks built once can read the newest record list through this holder.
    val latestRecords = rememberUpdatedState(records)
    val listState = rememberLazyListState()

    // A card opened from elsewhere (openFuelCard) is scrolled into view; the summary is item 0.
    val cardTarget = app.fuelCardTargetId.value
    // records.size is a key so that a target id set before its record appears is tried again when
    // the list grows.
    LaunchedEffect(cardTarget, records.size) {
        val index = records.indexOfFirst { it.id == cardTarget }
        if (index >= 0) {
            // The index is shifted by one because the summary occupies item 0.
            listState.animateScrollToItem(index + 1)
            // The id is cleared only once the card is found, so an id missing from the list stays
            // pending.
            app.fuelCardTargetId.value = null
        }
    }

    // With no records, the return also skips the dialogs below.
    if (records.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(copy.noFuelTitle, style = MaterialTheme.typography.titleMedium)
            Text(copy.noFuelSubtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }

    // The item content gets trend points keyed by their newer record id, alongside the segment
    // map.
    val itemContent = FuelRecordItemContent(
        records, trendPoints.associateBy { it.newerRecordId }, segmentByNewerId, trendPoints, copy,
        trendRecordId, app.entryRouteKind, app.entryInitialTab, app.fuelOcrHintExpanded, app.mergeMileageId,
        app.catchUpOlderId, app.catchUpNewerId, app.fabExpanded, app.overlaySavedName, app.coroutineScope,
        app.persistMutex, app.context, app.selectedMotorcycleId, app.autoSyncRequests, latestRecords, app.appSettings,
        dismissingId, app.editTarget, app.deleteTarget, ignoreTarget, unignoreTarget, actionTarget,
        app.ignoredFuelSegments, app.motorcycles, app.insurancePolicies, app.records, app.fuelRecords,
        app.mileageRecords, app.localUnreadable, app.syncMessage, app.syncNoticeKind, app.autoSyncRetryAttempt,
        app.autoSyncRetryJob, app.conflictDeferral, app.cloudSession, app.cloudLookupUnresolved,
        app.autoSyncQueued, app.overlay,
    )
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { FuelSummary(app, records, segments, trendPoints, trendRecordId) }
        // Keying by record id keeps each card's state with its record when the order changes.
        itemsIndexed(records, key = { _, record -> record.id }, contentType = fuelRecordContentType) { index, _ ->
            itemContent.Content(index)
        }
    }

    // Confirming only starts the dismiss motion; this dialog does not commit the ignore.
    ignoreTarget.value?.let { segment ->
        val dialog = ignoreFuelSegmentConfirmationCopy(copy)
        FuelConfirmDialog(dialog, copy.ignoreFuelSegmentCta(), copy, onDismiss = { ignoreTarget.value = null }) {
            // The card plays the dismiss motion; the ignore is committed when it settles.
            dismissingId.value = fuelInsightDismissIdAfterConfirm(true, segment.older.id, segment.newer.id)
        }
    }
    unignoreTarget.value?.let { segment ->
        val dialog = unignoreFuelSegmentConfirmationCopy(copy)
        FuelConfirmDialog(dialog, copy.unignoreFuelSegmentCta(), copy, onDismiss = { unignoreTarget.value = null }) {
            // Saving and sync run only when unignoreFuelSegment reports that it changed the set.
            if (unignoreFuelSegment(app.ignoredFuelSegments, segment.older.id, segment.newer.id)) {
                app.persistAndRequestSync()
            }
        }
    }
    // The chooser shows while a card's long press has set actionTarget.
    actionTarget.value?.let { record ->
        FuelCardActionChooser(app, record, segmentByNewerId, actionTarget, unignoreTarget)
    }
}

/**
 * Opens the Fuel page at the card of [recordId]; the Home page's fuel card and a fuel insight
 * call this. A null id opens the page without scrolling.
 */
internal fun openFuelCard(app: AppStateHolders, recordId: String?) {
    // The id is stored even when no pager exists; the Fuel page's effect scrolls to it the next
    // time it runs.
    app.fuelCardTargetId.value = recordId
    // With a pager, the page switch runs on the app's coroutine scope.
    app.pagerState?.let { pager -> app.coroutineScope.launch { scrollToFuelCardPage(pager) } }
}

/** Average, spend tiles, trend and, while no segment is formed yet, the sample insight. */
@Composable
private fun FuelSummary(
    app: AppStateHolders,
    records: List<FuelRecord>,
    segments: List<FuelSegment>,
    trendPoints: List<FuelTrendPoint>,
    trendRecordId: MutableState<String?>,
) {
    val copy = app.copy
    val settings = app.appSettings.value
    // The average uses only the counted trend points; whether any records exist decides the
    // empty-state reading.
    val average = fuelAverageReading(
        trendPoints, records.isNotEmpty(), countedFuelAverageLPer100Km(trendPoints), copy, settings,
    )
    val tiles = fuelSpendTiles(records, copy, settings)
    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(copy.averageFuelMetric, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("${average.value} ${average.unit}".trim(), style = MaterialTheme.typography.headlineSmall)
                average.hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The entry button appears only when the reading asks for it and carries a
                // call-to-action label.
                if (average.opensFuelEntry && average.cta != null) {
                    TextButton(onClick = { openHomeSpeedDial(app, HomeSpeedDialAction.Fuel) }) { Text(average.cta) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A tile opens a new fuel entry only when it has nothing to show; FuelSpendTileCard
            // makes it clickable in that case.
            FuelSpendTileCard(copy.monthlyFuelMetric, tiles.monthly, Modifier.weight(1f)) { openHomeSpeedDial(app, HomeSpeedDialAction.Fuel) }
            FuelSpendTileCard(copy.totalFuelMetric, tiles.total, Modifier.weight(1f)) { openHomeSpeedDial(app, HomeSpeedDialAction.Fuel) }
        }
        // The sample card is shown according to whether records exist and what segments have
        // formed.
        if (showsFuelSampleInsightCard(records.isNotEmpty(), segments)) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(copy.noIntervalEconomyTitle(), style = MaterialTheme.typography.titleSmall)
                    Text(copy.intervalSampleHint(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The trend card is skipped when no point is counted, which keeps its min and max reads
        // off an empty list.
        if (trendPoints.isNotEmpty()) FuelTrendCard(app, records, trendPoints, trendRecordId)
    }
}

/** This month's and all-time spend in the settings' currency; other currencies are counted apart. */
private fun fuelSpendTiles(records: List<FuelRecord>, copy: AppCopy, settings: AppSettings): FuelSpendTiles {
    val (year, month) = currentCalendarYearMonth()
    // inMonth decides both whether the monthly value shows as absent and whether that tile opens
    // an entry.
    val inMonth = hasFuelRecordInCalendarMonth(records, year, month)
    // This month's records are used only to count fills in other currencies.
    val monthRecords = records.filter { recordFallsInCalendarMonth(it.createdAt, year, month) }
    return FuelSpendTiles(
        monthly = FuelSpendTile(
            value = formatMoneyOrAbsent(fuelSpendInCalendarMonth(records, settings.currency, year, month), settings, inMonth),
            micro = otherCurrencyMicro(monthRecords.count { it.currency != settings.currency }, copy),
            opensFuelEntry = !inMonth,
        ),
        total = FuelSpendTile(
            value = formatMoneyOrAbsent(sameCurrencyFillCost(records, settings.currency), settings, records.isNotEmpty()),
            micro = otherCurrencyMicro(records.count { it.currency != settings.currency }, copy),
            opensFuelEntry = records.isEmpty(),
        ),
    )
}

@Composable
private fun FuelSpendTileCard(label: String, tile: FuelSpendTile, modifier: Modifier, onOpenEntry: () -> Unit) {
    // Without an empty tile, the card takes no click at all.
    Card(modifier = modifier.then(if (tile.opensFuelEntry) Modifier.clickable(onClick = onOpenEntry) else Modifier)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(tile.value, style = MaterialTheme.typography.titleMedium)
            tile.micro?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * The counted segments oldest first, with the lowest and highest economy as shown; a tap picks
 * the nearest point's fill and shows its economy and cost per distance.
 */
@Composable
private fun FuelTrendCard(
    app: AppStateHolders,
    records: List<FuelRecord>,
    points: List<FuelTrendPoint>,
    trendRecordId: MutableState<String?>,
) {
    val copy = app.copy
    val settings = app.appSettings.value
    // The extrema are picked in the display unit, since which end counts as efficient depends on
    // that unit.
    val extrema = selectFuelTrendDisplayExtrema(points, settings.fuelEconomyUnit)
    val selected = points.firstOrNull { it.newerRecordId == trendRecordId.value }
    val lineColor = MaterialTheme.colorScheme.primary
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Which end is green depends on lowestIsEfficient. With a lower-is-better unit the
                // low value is green and the high one is the warning colour; otherwise the colours
                // swap.
                val (low, unit) = formatFuelEconomyFromLPer100(extrema.lowest.lPer100Km, settings)
                val high = formatFuelEconomyFromLPer100(extrema.highest.lPer100Km, settings).first
                Text(low, color = if (extrema.lowestIsEfficient) AppColors.success else AppColors.warning)
                Text("–")
                Text(high, color = if (extrema.lowestIsEfficient) AppColors.warning else AppColors.success)
                Text(unit, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .semantics { contentDescription = copy.t("油耗趋势", "Fuel trend") }
                    .pointerInput(points) {
                        // A tap that maps to a point selects the fill whose id matches the point's
                        // newer record; if no record matches, nothing changes.
                        awaitFuelTrendTap(points) { index ->
                            records.firstOrNull { it.id == points[index].newerRecordId }
                                ?.let { SelectFuelTrendRecordAction(it, trendRecordId)() }
                        }
                    },
            ) {
                // The same 18 dp side padding and even spacing as awaitFuelTrendTap's mapping.
                val pad = 18.dp.toPx()
                // For example, with a 300 px width, an 18 px pad and four points, the step is (300
                // - 36) / 3 = 88 px. A single point has a step of 0 and sits at the left pad.
                val step = if (points.size > 1) (size.width - 2 * pad) / (points.size - 1) else 0f
                // Values are plotted in the display unit, so the chart's direction follows the
                // chosen economy unit.
                val values = points.map { fuelEconomyDisplayValue(it.lPer100Km, settings.fuelEconomyUnit) }
                val lo = values.min()
                // A flat series would divide by zero, so the span falls back to 1.0 and every
                // point sits on the bottom line.
                val span = (values.max() - lo).takeIf { it > 0.0 } ?: 1.0
                // The highest value sits at the top pad and the lowest at the bottom pad, because
                // the normalized value is subtracted from 1.
                val offsets = values.mapIndexed { i, v ->
                    Offset(pad + i * step, pad + (1f - ((v - lo) / span).toFloat()) * (size.height - 2 * pad))
                }
                // Consecutive points are joined, so a single point draws no line.
                offsets.zipWithNext().forEach { (a, b) -> drawLine(lineColor, a, b, strokeWidth = 2.dp.toPx()) }
                offsets.forEachIndexed { i, o ->
                    val isSelected = points[i].newerRecordId == trendRecordId.value
                    // The selected fill gets a 6 dp dot; the others get 3 dp.
                    drawCircle(lineColor, radius = (if (isSelected) 6 else 3).dp.toPx(), center = o)
                }
            }
            selected?.let { point ->
                val (economy, unit) = formatFuelEconomyFromLPer100(point.lPer100Km, settings)
                Text(
                    "${formatDate(point.createdAt, settings)} · $economy $unit · ${formatDistance(point.distanceKm, settings)} · " +
                        formatDisplayedCostPerDistance(point, settings),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** A confirmation with its copy; confirming runs [onConfirm] and closes it. */
@Composable
private fun FuelConfirmDialog(
    dialog: DeleteConfirmationCopy,
    confirmLabel: String,
    copy: AppCopy,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The confirm button runs onConfirm before onDismiss, so the action sees its target before the
    // caller clears it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dialog.title) },
        text = { Text(dialog.message) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismiss()
            }) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(copy.cancel) } },
    )
}

/** The long-press chooser of a card: edit, and delete and undo-ignore as fuelCardLongPressKind allows. */
@Composable
private fun FuelCardActionChooser(
    app: AppStateHolders,
    record: FuelRecord,
    segmentByNewerId: Map<String, FuelSegment>,
    actionTarget: MutableState<FuelRecord?>,
    unignoreTarget: MutableState<FuelSegment?>,
) {
    val copy = app.copy
    // The kind comes from the segment ending at this record, or null when no segment ends here.
    val kind = fuelCardLongPressKind(segmentByNewerId[record.id]?.kind)
    val close = { actionTarget.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(copy.fuelIgnoredCardActionsTitle()) },
        text = {
            Column {
                // The chooser closes first, then the edit target is set and the entry overlay
                // opens; EntryOverlay then opens the fuel tab prefilled.
                TextButton(onClick = {
                    close()
                    EditFuelRecordAction(record, app.editTarget)()
                    app.overlay.value = OverlayContent.Entry
                }) { Text(copy.editInfo) }
                if (fuelCardLongPressIncludesDelete(kind)) {
                    // Deleting goes through the shared delete confirmation overlay rather than
                    // removing the record here.
                    TextButton(onClick = {
                        close()
                        DeleteFuelRecordAction(record, app.deleteTarget)()
                        app.overlay.value = OverlayContent.DeleteConfirm
                    }) { Text(copy.deleteControlLabel()) }
                }
                if (fuelCardLongPressIncludesUnignore(kind)) {
                    // Undoing the ignore only sets unignoreTarget, which opens the confirmation
                    // dialog on the page.
                    TextButton(onClick = {
                        close()
                        UnignoreFuelSegmentAction(segmentByNewerId, record, unignoreTarget)()
                    }) { Text(copy.unignoreFuelSegmentCta()) }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text(copy.cancel) } },
    )
}
