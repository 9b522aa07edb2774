/*
 * Shows a scrollable sheet for applying a maintenance template to a motorcycle. The sheet holds
 * three pieces of local state: the drive kind, the water-cooled flag and a list of template
 * drafts. Changing the kind or the cooling flag rebuilds the drafts through
 * mergeMaintenanceTemplateDrafts. Each item row edits its own draft through callbacks that replace
 * that list slot. The apply button passes the current kind, cooling flag and the whole draft list
 * to the caller, and only does so when at least one draft is selected.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsBike
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun MaintenanceTemplateSheet(
    bike: Motorcycle,
    copy: AppCopy,
    settings: AppSettings,
    onDismiss: () -> Unit,
    onApply: (MaintenanceDriveKind, Boolean, List<MaintenanceTemplateDraft>) -> Unit
) {
    // When the bike has no drive kind yet, Chain is preselected, and the first drafts below are
    // built from that.
    var driveKind by remember { mutableStateOf(bike.driveKind ?: MaintenanceDriveKind.Chain) }
    var waterCooled by remember { mutableStateOf(bike.waterCooled) }
    // Keyed on bike.id, so switching to a bike with a different id rebuilds the list from the
    // current kind and cooling flag and drops any edits.
    var drafts by remember(bike.id) { mutableStateOf(maintenanceTemplateDrafts(driveKind, waterCooled)) }

    fun setKind(kind: MaintenanceDriveKind) {
        // Re-selecting the same kind must not run the merge, because resetIntervals would
        // throw away edits made to that kind's presets.
        if (kind == driveKind) return
        driveKind = kind
        drafts = mergeMaintenanceTemplateDrafts(drafts, kind, waterCooled, resetIntervals = true)
    }

    // The merge here passes no resetIntervals argument, so the reset of interval edits described
    // in setKind is not requested explicitly.
    fun setWaterCooled(enabled: Boolean) {
        waterCooled = enabled
        drafts = mergeMaintenanceTemplateDrafts(drafts, driveKind, enabled)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(copy.t("套用保养模板", "Apply a template"), style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))

        DialogSection(copy.t("说明", "Note"), Icons.Rounded.Info) {
            Text(
                copy.t(
                    "间隔为常见原厂量级预设，以你的车主手册为准",
                    "Intervals are common OEM-magnitude presets; follow your owner's manual."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        DialogSection(copy.t("车型", "Vehicle type"), Icons.AutoMirrored.Rounded.DirectionsBike) {
            // Chip taps go through setKind rather than assigning driveKind directly, so the drafts
            // are re-merged whenever the kind actually changes.
            SettingsChipGrid(
                MaintenanceDriveKind.entries.toList(),
                driveKind,
                1,
                ::setKind,
                { it.label(copy) }
            )
        }

        DialogSection(copy.t("水冷", "Water-cooled"), Icons.Rounded.WaterDrop) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(copy.t("水冷", "Water-cooled"), style = MaterialTheme.typography.bodyLarge)
                // Routed through setWaterCooled so the flag and the draft list change together and
                // cannot fall out of step.
                Switch(checked = waterCooled, onCheckedChange = { setWaterCooled(it) })
            }
        }

        // Each callback copies the list and swaps in a changed copy of the draft captured for this
        // index. For example, toggling the row at index 2 yields a new list with only that entry's
        // selected flag flipped. Assigning a new list, rather than mutating the old one, is what
        // makes the state change and the rows recompose.
        drafts.forEachIndexed { index, draft ->
            MaintenanceTemplateItemRow(
                draft = draft,
                copy = copy,
                settings = settings,
                onToggle = {
                    drafts = drafts.toMutableList().also { list ->
                        list[index] = draft.copy(selected = !draft.selected)
                    }
                },
                onIntervalKm = { km ->
                    drafts = drafts.toMutableList().also { list ->
                        list[index] = draft.copy(intervalKm = km)
                    }
                },
                onIntervalDays = { days ->
                    drafts = drafts.toMutableList().also { list ->
                        list[index] = draft.copy(intervalDays = days)
                    }
                }
            )
        }

        StandardButton(
            copy.t("套用所选项目", "Apply selected items"),
            {
                // onApply receives the full list, unselected drafts included, so the selected flag
                // on each entry is what tells the caller which items to use.
                if (drafts.any { it.selected }) {
                    onApply(driveKind, waterCooled, drafts)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = drafts.any { it.selected }
        )
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(copy.cancel) }
    }
}

/**
 * Renders one template item as a checkbox with the action label and an interval summary. The
 * distance and day inputs appear only while the item is selected. All changes are reported upward;
 * the row keeps no state of its own.
 */
@Composable
private fun MaintenanceTemplateItemRow(
    draft: MaintenanceTemplateDraft,
    copy: AppCopy,
    settings: AppSettings,
    onToggle: () -> Unit,
    onIntervalKm: (Int?) -> Unit,
    onIntervalDays: (Int?) -> Unit
) {
    DialogSection(draft.item.displayName(copy), getProjectIcon(draft.item.iconKey), enabled = true) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = draft.selected, onCheckedChange = { onToggle() })
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(draft.item.action.label(copy), style = MaterialTheme.typography.labelMedium)
                Text(
                    formatSuggestedCycleInterval(draft.intervalKm, draft.intervalDays, copy, settings),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (draft.selected) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The field shows intervalKm converted to the user's distance unit. Typed text has
                // commas turned into dots, so "1,5" parses as 1.5, and the result is converted
                // back with distanceFromDisplay. When parseInputNumber yields null, null is passed
                // on as the new interval.
                NeumorphicTextField(
                    value = draft.intervalKm?.let { formatDistanceInput(it, settings) }.orEmpty(),
                    onValueChange = { raw ->
                        onIntervalKm(parseInputNumber(raw.replace(",", "."))?.let { distanceFromDisplay(it, settings) })
                    },
                    label = settings.distanceUnit.label(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f)
                )
                // Non-digits are stripped before parsing, so "30d" becomes 30 and an empty field
                // becomes null. toIntOrNull also returns null for a run of digits too large for an
                // Int.
                NeumorphicTextField(
                    value = draft.intervalDays?.toString().orEmpty(),
                    onValueChange = { raw -> onIntervalDays(raw.filter { it.isDigit() }.toIntOrNull()) },
                    label = copy.t("天数", "Days"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
