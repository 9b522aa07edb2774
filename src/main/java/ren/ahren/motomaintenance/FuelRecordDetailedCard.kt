/*
 * Shows one fuel record as a card in the fuel history and attaches the state of the interval that
 * record closes. FuelRecordDetailedCard lays out the readings, passing each one through
 * estimatedReading. It then asks fuelIntervalAttachment whether the segment gets an economy
 * insight or a gap banner. It wraps that choice in FuelInsightDismissSlot, which plays while
 * dismissingFuelInsightId names this segment. FuelIntervalInsight converts the interval's L/100 km
 * figure into the user's unit and hands the history to FuelMiniTrend, which draws it as a small
 * polyline. The card keeps no state of its own: the dismissing id, the segment and every action
 * come from the caller.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/**
 * One fuel record as a card: date, grade, mileage, volume and price, the distance since the
 * previous full fill, then the interval this record closes. A counted interval shows its economy
 * as an insight and a gap shows the catch-up banner; either plays the dismiss motion while its
 * segment is the one being dismissed, and calls onDismissSettled when that motion ends.
 * Tap edits the record. Long-press deletes it, or opens the action chooser on an ignored interval.
 */
@Composable
internal fun FuelRecordDetailedCard(
    record: FuelRecord,
    previousFullFill: FuelRecord?,
    trendPoint: FuelTrendPoint?,
    trendPoints: List<FuelTrendPoint>,
    isFirst: Boolean,
    isLast: Boolean,
    copy: AppCopy,
    settings: AppSettings,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSelectTrend: () -> Unit,
    segment: FuelSegment?,
    onIgnore: () -> Unit,
    onUnignore: () -> Unit,
    onCatchUp: () -> Unit,
    onOpenActions: () -> Unit,
    dismissingFuelInsightId: String?,
    onDismissSettled: () -> Unit,
) {
    // The long-press kind comes from the segment kind, or from null when the record closes no
    // interval. The chooser check below uses it to send a long-press either to the action chooser
    // or straight to delete.
    val longPressKind = fuelCardLongPressKind(segment?.kind)
    // Outer padding is 12 dp at the ends of the list and 6 dp elsewhere, so two neighbouring cards
    // sit 6 + 6 = 12 dp apart. Clipping to the card shape before combinedClickable keeps the press
    // ripple inside the rounded corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (isFirst) 12.dp else 6.dp, bottom = if (isLast) 12.dp else 6.dp)
            .clip(CardDefaults.shape)
            .combinedClickable(
                onClick = onEdit,
                onLongClick = if (fuelCardLongPressShowsChooser(longPressKind)) onOpenActions else onDelete,
            ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatDate(record.createdAt, settings), style = MaterialTheme.typography.titleSmall)
                Text(
                    formatFuelGrade(record.gasType, copy),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(formatDistance(record.mileageKm, settings), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // When a reading was derived, the estimated label is appended after a middle dot,
                // for example "12.5 L" becomes "12.5 L · " followed by the label.
                Text(estimatedReading(formatVolume(record.liters, settings), record.litersEstimated, copy))
                Text(estimatedReading(formatMoney(record.totalPrice, record.currency), record.totalPriceEstimated, copy))
            }
            // A full fill shows how far it is from the previous full fill; a rollback shows in the
            // error colour.
            if (previousFullFill != null && record.tankFull) {
                // The difference is formatted signed, so a reading below the previous full fill
                // comes out negative. showsMileageRollbackNotice decides separately whether that
                // counts as a rollback and gets the error colour.
                Text(
                    formatDistance(record.mileageKm - previousFullFill.mileageKm, settings, signed = true),
                    color = if (showsMileageRollbackNotice(record, previousFullFill)) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (segment != null) {
                // The attachment depends on two things: whether this record has a trend point and
                // what kind the segment is. A counted interval without a trend point therefore
                // cannot get the insight branch below.
                val attachment = fuelIntervalAttachment(trendPoint != null, segment.kind)
                if (fuelInsightDismissShowsAttachment(attachment)) {
                    // The slot plays only when the caller's dismissing id equals the id built from
                    // this segment's older and newer record ids. A null dismissing id never plays
                    // anything.
                    FuelInsightDismissSlot(
                        playing = fuelInsightDismissActive(
                            dismissingFuelInsightId,
                            fuelInsightDismissSegmentId(segment.older.id, segment.newer.id),
                        ),
                        onSettled = onDismissSettled,
                    ) {
                        // trendPoint is checked again so it can be used without a null cast. Any
                        // other attachment that reaches this slot shows the gap banner.
                        if (attachment == FuelIntervalAttachment.Insight && trendPoint != null) {
                            FuelIntervalInsight(trendPoint, trendPoints, copy, settings, onSelectTrend, onIgnore)
                        } else {
                            FuelGapBanner(copy, onCatchUp, onIgnore)
                        }
                    }
                }
                // The ignored label is decided from the segment kind alone, apart from the
                // attachment above. It becomes a tap target for onUnignore only while
                // FUEL_UNIGNORE_ENTRY_ENABLED is on.
                if (showsFuelIgnoredPlaceholder(segment.kind)) {
                    Text(
                        copy.ignoredFuelSegmentLabel(),
                        modifier = if (FUEL_UNIGNORE_ENTRY_ENABLED) Modifier.clickable(onClick = onUnignore) else Modifier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Appends the estimated tag to a reading that was derived rather than entered. */
internal fun estimatedReading(text: String, estimated: Boolean, copy: AppCopy): String =
    if (estimated) "$text · ${copy.estimatedFieldLabel()}" else text

/** Economy, distance and cost per distance of a counted interval, with its recent trend. */
@Composable
private fun FuelIntervalInsight(
    point: FuelTrendPoint,
    trendPoints: List<FuelTrendPoint>,
    copy: AppCopy,
    settings: AppSettings,
    onSelectTrend: () -> Unit,
    onIgnore: () -> Unit,
) {
    // The returned pair is the economy value and its unit label, both in the unit chosen in
    // settings, while the stored value stays in L/100 km.
    val (economy, unit) = formatFuelEconomyFromLPer100(point.lPer100Km, settings)
    // A tap opens the trend. Long-press gets a handler only when FUEL_IGNORE_USES_LONG_PRESS is
    // on, and a null onLongClick leaves the row with no long-press at all.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onSelectTrend,
                onLongClick = if (FUEL_IGNORE_USES_LONG_PRESS) onIgnore else null,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                copy.segmentFuelLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text("$economy $unit", style = MaterialTheme.typography.titleMedium)
            Text(
                "${formatDistance(point.distanceKm, settings)} · ${copy.costPerKmLabel()} " +
                    formatDisplayedCostPerDistance(point, settings),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The mini trend is cut at this interval's newer record, so the card shows only the
        // history up to the point being displayed.
        FuelMiniTrend(miniFuelTrendThrough(trendPoints, point.newerRecordId))
        // This flag is separate from the long-press flag, so the ignore action can be offered as a
        // link, as a long-press, as both or as neither.
        if (FUEL_IGNORE_USES_TEXT_LINK) {
            TextButton(onClick = onIgnore) { Text(copy.ignoreFuelSegmentCta()) }
        }
    }
}

/** Banner for an interval interrupted by a missed fill: catch it up, or ignore it. */
@Composable
private fun FuelGapBanner(
    copy: AppCopy,
    onCatchUp: () -> Unit,
    onIgnore: () -> Unit,
) {
    // A tap on the banner does nothing. The clickable modifier is there for the optional
    // long-press to ignore.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {},
                onLongClick = if (FUEL_IGNORE_USES_LONG_PRESS) onIgnore else null,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            copy.fuelGapHint(),
            modifier = Modifier.weight(1f),
            color = StatusWarningColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // Catching up always stays available as a button, whichever ignore flags are set.
        TextButton(onClick = onCatchUp) { Text(copy.catchUpFuelCta()) }
        if (FUEL_IGNORE_USES_TEXT_LINK) {
            TextButton(onClick = onIgnore) { Text(copy.ignoreFuelSegmentCta()) }
        }
    }
}

/** Polyline of L/100 km values, oldest left; fewer than two values draw nothing. */
@Composable
private fun FuelMiniTrend(values: List<Double>) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier = Modifier.width(64.dp).height(24.dp)) {
        // Two values are the minimum needed to draw one segment.
        if (values.size < 2) return@Canvas
        val lo = values.min()
        // A flat series has zero span; 1.0 avoids dividing by zero and puts every point on the
        // bottom edge.
        val span = (values.max() - lo).takeIf { it > 0.0 } ?: 1.0
        val step = size.width / (values.size - 1)
        // Take [8, 6, 7]: lo = 6, span = 2, step = width / 2. 8 maps to y = 0 (top), 6 to the
        // bottom edge and 7 to mid-height, so higher consumption is drawn higher.
        val points = values.mapIndexed { i, v ->
            Offset(i * step, size.height - ((v - lo) / span).toFloat() * size.height)
        }
        // Each consecutive pair of points becomes one line segment, so n values draw n − 1
        // strokes.
        points.zipWithNext().forEach { (a, b) -> drawLine(color, a, b, strokeWidth = 2.dp.toPx()) }
    }
}
