/*
 * Maps a project's icon key to an icon and draws one maintenance project as a card that can be
 * expanded. The card works out the project's status once and uses one color for the icon, the
 * remaining label and the chip border, so they always agree. The caller holds the expanded state.
 * The card only reports header taps through onToggleExpand and reads expanded back. The history
 * lines and the action buttons pass a record or the whole summary to the caller's callbacks, and
 * the caller decides what opens next.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.ElectricBolt
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.OilBarrel
import androidx.compose.material.icons.rounded.Opacity
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The icon for a project's iconKey, as the template items and records store it. Unknown keys,
 * "default" included, get a wrench.
 */
internal fun getProjectIcon(iconKey: String): ImageVector = when (iconKey) {
    "oil" -> Icons.Rounded.OilBarrel
    "gear_oil" -> Icons.Rounded.Settings
    "filter" -> Icons.Rounded.FilterAlt
    "transmission" -> Icons.Rounded.Sync
    "spark" -> Icons.Rounded.ElectricBolt
    "brake_pads" -> Icons.Rounded.Album
    "brake_fluid" -> Icons.Rounded.Opacity
    "chain" -> Icons.Rounded.Link
    "coolant" -> Icons.Rounded.AcUnit
    else -> Icons.Rounded.Build
}

/**
 * One maintenance project as a card: icon, name, what is left, the status chip, the last service
 * and when it is next due. Tapping the header toggles [expanded]; the expanded part shows the
 * suggested cycle, the note and the service history, with the log, rename and delete actions;
 * tapping a history line hands that service to [onEditRecord].
 * Each new non-null [warningPulseNonce] runs the focus orbit around the card once.
 */
@Composable
internal fun MaintenanceProjectCard(
    summary: MaintenanceProjectSummary,
    expanded: Boolean,
    copy: AppCopy,
    settings: AppSettings,
    onToggleExpand: () -> Unit,
    onEditTarget: (MaintenanceProjectSummary?) -> Unit,
    onRenameTarget: (MaintenanceProjectSummary?) -> Unit,
    onDeleteTarget: (MaintenanceProjectSummary?) -> Unit,
    onDeleteDismiss: (Any?) -> Unit,
    onEditDismiss: (Any?) -> Unit,
    warningPulseNonce: Int?,
    onEditRecord: (MaintenanceRecord) -> Unit,
) {
    // The status is worked out again on each recomposition from the reminder advance settings, so
    // a change to those settings re-tints the card with no other trigger.
    val status = summary.status(settings.reminderAdvanceKm, settings.reminderAdvanceDays)
    // NORMAL and UNSCHEDULED share the muted color. Only the chip text can tell them apart, and it
    // comes from the same status below.
    val statusColor = when (status) {
        ProjectStatus.OVERDUE -> MaterialTheme.colorScheme.error
        ProjectStatus.SOON -> StatusWarningColor
        ProjectStatus.NORMAL, ProjectStatus.UNSCHEDULED -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The orbit modifier sits on the Card, outside the inner padding, so the highlight follows the
    // card's own edge.
    Card(modifier = Modifier.fillMaxWidth().focusOrbitHighlight(warningPulseNonce)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only this header row toggles expansion. The history lines have their own click
            // handler, so tapping one edits that record and does not collapse the card.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleExpand),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative because the project name sits right beside it. Its tint
                // still carries the status color.
                Icon(getProjectIcon(summary.iconKey), contentDescription = null, tint = statusColor)
                // weight(1f) gives this column whatever width the icon, chip and chevron leave, so
                // a long name or label wraps here instead of squeezing the chip.
                Column(modifier = Modifier.weight(1f)) {
                    Text(summary.itemName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        maintenanceRemainingLabel(summary.remainingKm, summary.remainingDays, copy, settings),
                        color = statusColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Both chip flags come from the one status computed above. NORMAL and UNSCHEDULED
                // both pass overdue=false and dueSoon=false, so they get the same chip text.
                Surface(shape = MaterialTheme.shapes.small, border = BorderStroke(1.dp, statusColor)) {
                    Text(
                        copy.maintenanceStatusChip(
                            overdue = status == ProjectStatus.OVERDUE,
                            dueSoon = status == ProjectStatus.SOON,
                            empty = false,
                        ),
                        color = statusColor,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // The chevron's description names the action a tap performs: collapse when
                // expanded, more when collapsed.
                Icon(
                    if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = if (expanded) copy.collapse else copy.more,
                )
            }
            // The last-service line shows whether or not the card is expanded. copy.t chooses
            // between the Chinese and the English prefix.
            Text(
                copy.t("上次：", "Last: ") +
                    "${formatDate(summary.serviceTimeMillis, settings)} · ${formatDistance(summary.serviceMileageKm, settings)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // listOfNotNull drops the parts that are unset. With both a next mileage and a next
            // date, the line shows "<distance> / <date>". With only one, it shows that one alone.
            // With neither, the list is empty and the due line is skipped.
            val nextDue = listOfNotNull(
                summary.nextMileageKm?.let { formatDistance(it, settings) },
                summary.nextTimeMillis?.let { formatDate(it, settings) },
            )
            if (nextDue.isNotEmpty()) {
                Text(copy.dueAtMileageLabel(nextDue.joinToString(" / ")), style = MaterialTheme.typography.bodySmall)
            }
            // Everything below appears only while expanded, and expanded comes from the caller.
            if (expanded) {
                Text(
                    formatSuggestedCycleInterval(summary.intervalKm, summary.intervalDays, copy, settings),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A note that is empty or only whitespace adds no line at all.
                if (summary.note.isNotBlank()) {
                    Text(summary.note, style = MaterialTheme.typography.bodyMedium)
                }
                // History is newest first, so the first line is the service the due values count from.
                summary.history.forEach { record ->
                    Text(
                        "${formatDate(record.createdAt, settings)} · ${formatDistance(record.mileageKm, settings)} · " +
                            formatMaintenanceInterval(record.intervalKm, record.intervalDays, copy, settings),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth().clickable { onEditRecord(record) },
                    )
                }
                // Arrangement.End pushes the three actions to the right edge of the card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Each action sends the whole summary, not just its id, to the caller's target
                    // callback.
                    TextButton(onClick = { onEditTarget(summary) }) { Text(copy.recordThisServiceCta()) }
                    TextButton(onClick = { onRenameTarget(summary) }) { Text(copy.t("重命名", "Rename")) }
                    TextButton(onClick = { onDeleteTarget(summary) }) { Text(copy.deleteControlLabel()) }
                }
            }
        }
    }
}
