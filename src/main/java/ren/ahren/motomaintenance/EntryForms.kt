/*
 * Builds the fuel, service and mileage-only entry forms and the save paths behind them. Each form
 * keeps its draft in rememberSaveable state keyed on the record, bike and context, and keeps a
 * plain message state. Edits replace the draft with a copy, and most of them clear the message.
 * Saving parses the draft and, on failure, sets a message; otherwise it writes a record into the
 * lists on AppStateHolders and ends in finishEntrySave. Picking a mileage-only record sets
 * mergeMileageId and prefills mileage and date; finishEntrySave removes that record.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID

/** The form's message for a field whose text could not be read. */
internal fun AppCopy.entryFieldError(field: FormField): String = when (field) {
    // The item, mileage, volume and price checks each have a message; any other field gives an
    // empty one, which EntrySaveRow does not show.
    FormField.ItemName -> maintenanceItemsRequired()
    FormField.Mileage -> t("请输入有效里程。", "Enter a valid mileage.")
    FormField.Volume -> t("请输入有效加油量。", "Enter a valid fuel amount.")
    FormField.TotalPrice -> t("请输入有效金额。", "Enter a valid amount.")
    else -> ""
}

/** A mileage typed in [unit], in whole kilometres; null when empty, non-numeric or negative. */
internal fun parseEntryMileageKm(text: String, unit: DistanceUnit): Int? =
    parseInputNumber(text)?.takeIf { it >= 0 }?.let { distanceFromDisplay(it, unit) }

/**
 * Random UUID string, used as the id of every new fuel, service and mileage record.
 */
private fun newEntryId(): String = UUID.randomUUID().toString()

/** The bike a record belongs to, else the selected one. */
private fun AppStateHolders.bikeFor(motorcycleId: String?): Motorcycle? =
    motorcycles.firstOrNull { it.id == motorcycleId } ?: selectedMotorcycle

/** The catch-up window between the two fills whose ids [openEntry] left, if both still exist. */
private fun fuelCatchUpContext(records: List<FuelRecord>, olderId: String?, newerId: String?): FuelCatchUpContext? {
    val older = records.firstOrNull { it.id == olderId } ?: return null
    val newer = records.firstOrNull { it.id == newerId } ?: return null
    // Carries both fills' ids, mileages and timestamps; the catch-up checks and the window hint
    // read the mileage bounds from it.
    return FuelCatchUpContext(older.id, newer.id, older.mileageKm, newer.mileageKm, older.createdAt, newer.createdAt)
}

/**
 * After a save: raises the bike's mileage, merges the picked mileage-only record into the entry,
 * persists, and closes the entry on [pagerPageAfterEntrySave] with [notice] left for Home.
 */
private fun finishEntrySave(app: AppStateHolders, bike: Motorcycle, mileageKm: Int, notice: String) {
    // Called with the entry's own mileage, which can be below the bike's current reading when the
    // entry is older.
    app.motorcycles.raiseMileageToAtLeast(bike.id, mileageKm)
    // Only the merged mileage-only record goes; a fuel or service record written just before has a
    // new or existing id, so it is never matched here.
    app.mergeMileageId.value?.let { id -> app.mileageRecords.removeAll { it.id == id } }
    // Persists before the entry closes, so the new record is stored together with the raised
    // mileage and the removal.
    app.persistAndRequestSync()
    closeEntry(app)
    app.overlaySavedName.value = notice
    app.pagerPage.value = pagerPageAfterEntrySave()
}

/** Closes the edit form and asks to confirm deleting its record. */
private fun confirmEntryDelete(app: AppStateHolders, target: () -> Unit) {
    closeEntry(app)
    // target stores the record to delete in deleteTarget; the overlay then switches to the
    // confirmation, which acts on that target.
    target()
    app.overlay.value = OverlayContent.DeleteConfirm
}

/**
 * The fuel form: date, mileage, volume and total price in the draft's input units, grade, full
 * tank and currency. The draft and its message are plain states so a receipt scan can fill them.
 */
@Composable
internal fun FuelEntryForm(app: AppStateHolders, initial: FuelRecord?) {
    val copy = app.copy
    val settings = app.appSettings.value
    // Without a record's bike or a selected bike the form draws nothing.
    val bike = app.bikeFor(initial?.motorcycleId) ?: return
    // Only a new entry uses the catch-up ids; editing an existing fill never does.
    val catchUp = if (initial == null) fuelCatchUpContext(app.fuelRecords, app.catchUpOlderId.value, app.catchUpNewerId.value) else null
    val merge = app.mileageRecords.firstOrNull { it.id == app.mergeMileageId.value }
    // A different record, bike or catch-up window changes the key and starts a fresh draft; the
    // Saver keeps the draft across recreation.
    val draft = rememberSaveable(key = fuelFormKey(initial, bike.id, catchUp), stateSaver = FuelFormDraft.Saver) {
        val fresh = FuelFormDraft.from(initial, bike, settings, catchUp = catchUp)
        // The merge prefill runs only when the initializer runs; a record picked later from the
        // list is written into the draft directly.
        mutableStateOf(merge?.let { fresh.copy(mileage = formatDistanceInput(it.mileageKm, settings), dateMillis = it.createdAt) } ?: fresh)
    }
    val errorMessage = remember { mutableStateOf("") }
    val d = draft.value
    // Every edit goes through here, so a new keystroke hides the previous save message.
    val update = { next: FuelFormDraft -> draft.value = next; errorMessage.value = "" }
    // Set once from the initial grade, only when that grade is a custom one; chip choices below
    // clear it.
    var otherGrade by remember { mutableStateOf(if (isCustomFuelGradeSelected(d.gasType, settings.region)) d.gasType else "") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FuelOcrBar(app, draft, errorMessage)
        catchUp?.let { Text(fuelCatchUpWindowHint(it, copy, settings), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        EntryDateField(copy, settings, d.dateMillis) { update(d.copy(dateMillis = it)) }
        EntryNumberField(d.mileage, entryMileageLabel(copy, d.distanceInputUnit)) { update(d.copy(mileage = it)) }
        val volumeUnit = d.volumeInputUnit.label()
        EntryNumberField(d.volume, copy.t("加油量 ($volumeUnit)", "Volume ($volumeUnit)")) { update(d.copy(volume = it)) }
        val symbol = d.currency.symbol()
        EntryNumberField(d.price, copy.t("总价 ($symbol)", "Total price ($symbol)")) { update(d.copy(price = it)) }
        SettingsChipGrid(
            options = visibleFuelGradeChips(d.gasType, settings.region),
            selected = normalizeFuelGradeKey(d.gasType),
            columns = 3,
            onSelect = { otherGrade = ""; update(d.copy(gasType = it)) },
            label = { formatFuelGrade(it, copy) },
        )
        NeumorphicTextField(
            value = otherGrade,
            onValueChange = { otherGrade = it; update(d.copy(gasType = it)) },
            label = copy.t("其他油品", "Other grade"),
            modifier = Modifier.fillMaxWidth(),
        )
        EntryCheckRow(copy.t("加满", "Full tank"), d.tankFull) { update(d.copy(tankFull = it)) }
        SettingsChipGrid(RECORD_CURRENCY_OPTIONS, d.currency, columns = 2, onSelect = { update(d.copy(currency = it)) }, label = { it.label() })
        // Reads draft.value rather than d so a receipt scan after this composition is saved too;
        // the returned message is empty once saved, hiding the error row.
        EntrySaveRow(app, errorMessage.value) { errorMessage.value = saveFuelEntry(app, bike, initial, catchUp, draft.value) }
        if (initial != null) {
            TextButton(onClick = { confirmEntryDelete(app, DeleteFuelRecordAction(initial, app.deleteTarget)) }) {
                Text(copy.deleteControlLabel(), color = MaterialTheme.colorScheme.error)
            }
        } else {
            // A new entry lists the mileage-only records pendingMileageForCatchUp picks for this
            // bike and window; picking one both prefills and marks it for merge.
            PendingMileageList(app, pendingMileageForCatchUp(app.mileageRecords, bike.id, catchUp)) { record ->
                TextButton(onClick = {
                    app.mergeMileageId.value = record.id
                    val units = settings.copy(distanceUnit = d.distanceInputUnit)
                    update(d.copy(mileage = formatDistanceInput(record.mileageKm, units), dateMillis = record.createdAt))
                }) { Text(copy.useThisMileageCta()) }
            }
        }
    }
}

/**
 * Saves the fuel form; returns the form's message, empty once saved. A catch-up entry may leave
 * volume or price out ([resolveFuelCatchUp]); with both out it is kept as a mileage-only record.
 */
private fun saveFuelEntry(
    app: AppStateHolders,
    bike: Motorcycle,
    initial: FuelRecord?,
    catchUp: FuelCatchUpContext?,
    d: FuelFormDraft,
): String {
    val copy = app.copy
    val settings = app.appSettings.value
    // Mileage is checked first, so a bad mileage hides any volume or price problem.
    val km = parseEntryMileageKm(d.mileage, d.distanceInputUnit) ?: return copy.entryFieldError(FormField.Mileage)
    // Null when the volume is empty or not a number; otherwise converted from the draft's volume
    // unit.
    val liters = parseInputNumber(d.volume)?.let { volumeFromDisplay(it, d.volumeInputUnit) }
    val price = parseInputNumber(d.price)
    val gasType = storedFuelGrade(d.gasType)
    val resolution = if (catchUp == null) {
        // Outside catch-up both amounts are required: volume must be above zero, while a total
        // price of zero passes.
        if (liters == null || liters <= 0) return copy.entryFieldError(FormField.Volume)
        if (price == null || price < 0) return copy.entryFieldError(FormField.TotalPrice)
        FuelCatchUpResolution(liters = liters, totalPrice = price)
    } else {
        // A catch-up mileage outside the window between the two fills returns the window hint as
        // the message.
        if (fuelCatchUpMileageBlockingError(km, catchUp) != null) return fuelCatchUpWindowHint(catchUp, copy, settings)
        // Sorted newest first so the last known unit price for this bike, grade and currency is
        // used to estimate a missing volume or price.
        val unitPrice = lastKnownUnitPrice(app.fuelRecords.sortedByDescending { it.createdAt }, bike.id, gasType, d.currency)
        // Gets both the raw texts and the parsed values; a null resolution reports the volume
        // message.
        resolveFuelCatchUp(d.volume, d.price, liters, price, unitPrice) ?: return copy.entryFieldError(FormField.Volume)
    }
    if (resolution.mileageOnly) {
        // With both amounts left out, only the mileage and the draft's date are kept, as a new
        // mileage-only record.
        app.mileageRecords.add(MileageRecord(newEntryId(), bike.id, km, d.dateMillis))
        finishEntrySave(app, bike, km, copy.mileageSavedNotice())
        return ""
    }
    val save = FuelFormSave(
        mileageKm = km,
        liters = resolution.liters,
        totalPrice = resolution.totalPrice,
        createdAt = d.dateMillis,
        gasType = gasType,
        tankFull = d.tankFull,
        currency = d.currency,
        litersEstimated = resolution.litersEstimated,
        totalPriceEstimated = resolution.totalPriceEstimated,
    )
    // A new record starts from placeholder zeros under a fresh id; withFormSave fills every value
    // from the form, and an edit keeps the existing record's id.
    val record = (initial ?: FuelRecord(newEntryId(), bike.id, 0, 0.0, 0.0, 0L)).withFormSave(save)
    // Replaces the record with the same id, or adds it when no record matched.
    if (!app.fuelRecords.replaceFuelById(record.id) { record }) app.fuelRecords.add(record)
    // Excludes the saved record, so the notice knows whether an earlier full tank exists to
    // measure against.
    val priorFullTank = hasPriorFullTank(app.fuelRecords, bike.id, excludeRecordId = record.id)
    finishEntrySave(app, bike, km, copy.fuelSavedNotice(record.liters, record.tankFull, settings, priorFullTank))
    return ""
}

/**
 * The service form: items picked from [maintenanceItemChoices] or added by name, one total cost,
 * intervals (for a single item), note and date. A new item close to an existing one offers that
 * one first ([findFuzzyMaintenanceProject]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MaintenanceEntryForm(
    app: AppStateHolders,
    initial: MaintenanceRecord?,
    projectPreset: MaintenanceProjectSummary?,
) {
    val copy = app.copy
    val settings = app.appSettings.value
    val bike = app.bikeFor(initial?.motorcycleId) ?: return
    val merge = app.mileageRecords.firstOrNull { it.id == app.mergeMileageId.value }
    // The preset item's key is part of the key, so opening the form for another item starts a
    // fresh draft.
    val draft = rememberSaveable(
        key = maintenanceFormKey(initial, bike.id, projectPreset?.projectKey.orEmpty()),
        stateSaver = MaintenanceFormDraft.Saver,
    ) {
        val fresh = MaintenanceFormDraft.from(initial, bike, projectPreset, settings)
        mutableStateOf(merge?.let { fresh.copy(mileage = formatDistanceInput(it.mileageKm, settings), dateMillis = it.createdAt) } ?: fresh)
    }
    val errorMessage = remember { mutableStateOf("") }
    var customName by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf<PendingMaintenanceMatch?>(null) }
    val d = draft.value
    val update = { next: MaintenanceFormDraft -> draft.value = next; errorMessage.value = "" }
    // Settings with the draft's distance unit, so intervals and picked mileages are formatted in
    // the unit their fields are parsed in.
    val units = settings.copy(distanceUnit = d.distanceInputUnit)
    // This bike's records only, summarised against its current mileage and the present time.
    val projects = maintenanceProjectSummaries(app.records.filter { it.motorcycleId == bike.id }, bike.currentMileageKm, System.currentTimeMillis())
    val selected = d.selectedItemNames()
    // Without a drive kind no template items are offered.
    val templateNames = bike.driveKind?.let { kind -> maintenanceTemplateItems(kind, bike.waterCooled).map { it.displayName(copy) } }.orEmpty()
    // Selected names are passed in as well, so an item added by name still gets a chip to deselect
    // it.
    val choices = maintenanceItemChoices(projects, templateNames + selected)
    // A single picked item brings its own intervals and icon along.
    val select = { names: List<String> ->
        val only = names.singleOrNull()?.let { name -> choices.firstOrNull { it.name == name } }
        update(
            d.copy(
                itemNames = names,
                itemName = names.firstOrNull().orEmpty(),
                iconKey = only?.iconKey ?: d.iconKey,
                intervalKmText = only?.intervalKm?.let { formatDistanceInput(it, units) } ?: d.intervalKmText,
                intervalDaysText = only?.intervalDays?.toString() ?: d.intervalDaysText,
            ),
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(copy.maintenanceItemsLabel(), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            choices.forEach { choice ->
                val on = selected.any { normalizeProjectKey(it) == normalizeProjectKey(choice.name) }
                FilterChip(
                    selected = on,
                    onClick = { select(toggleMaintenanceItem(selected, choice.name)) },
                    label = { Text(choice.name) },
                    leadingIcon = { if (on) EntryFormsCheckIcon() },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            NeumorphicTextField(customName, { customName = it }, copy.maintenanceCustomItemLabel(), Modifier.weight(1f))
            TextButton(onClick = {
                if (selected.none { normalizeProjectKey(it) == normalizeProjectKey(customName) }) {
                    select(toggleMaintenanceItem(selected, customName))
                }
                customName = ""
            }) { Text(copy.maintenanceAddCustomItem()) }
        }
        EntryDateField(copy, settings, d.dateMillis) { update(d.copy(dateMillis = it)) }
        EntryNumberField(d.mileage, entryMileageLabel(copy, d.distanceInputUnit)) { update(d.copy(mileage = it)) }
        // Marks the total as typed by the user, which splitMaintenanceTotalCost uses when dividing
        // it between parts and labour.
        EntryNumberField(d.totalCost, copy.maintenanceTotalCostLabel(d.currency)) { update(d.copy(totalCost = it, totalCostEdited = true)) }
        SettingsChipGrid(RECORD_CURRENCY_OPTIONS, d.currency, columns = 2, onSelect = { update(d.copy(currency = it)) }, label = { it.label() })
        // A record of several items sets no intervals; each item keeps its own.
        if (selected.size <= 1) {
            val unit = d.distanceInputUnit.label()
            EntryNumberField(d.intervalKmText, copy.t("间隔里程 ($unit)", "Interval ($unit)")) { update(d.copy(intervalKmText = it)) }
            EntryNumberField(d.intervalDaysText, copy.t("间隔天数", "Interval (days)")) { update(d.copy(intervalDaysText = it)) }
        }
        NeumorphicTextField(d.note, { update(d.copy(note = it)) }, copy.t("备注", "Note"), Modifier.fillMaxWidth())
        EntrySaveRow(app, errorMessage.value) {
            // readMaintenanceForm has already set the message when it returns null, so the click
            // just stops.
            val read = readMaintenanceForm(copy, settings, bike, initial, draft.value, errorMessage) ?: return@EntrySaveRow
            // Only new records are checked; the first resolved name close to an existing item
            // wins.
            val match = if (initial == null) read.resolvedNames().firstNotNullOfOrNull { findFuzzyMaintenanceProject(it, projects) } else null
            if (match == null) {
                saveMaintenanceEntry(app, initial, read)
            } else {
                // Nothing is saved yet; the dialog below decides under which name.
                pending = PendingMaintenanceMatch(read, match.project, match.sharedChineseCount, match.kind)
            }
        }
        if (initial != null) {
            // The delete target is the edited record itself, selected through
            // SelectRecordDeleteTarget.
            TextButton(onClick = { confirmEntryDelete(app) { SelectRecordDeleteTarget(app.deleteTarget)(initial) } }) {
                Text(copy.deleteControlLabel(), color = MaterialTheme.colorScheme.error)
            }
        } else {
            // Shows at most five of this bike's mileage-only records; picking one prefills mileage
            // and date and marks it for merge.
            PendingMileageList(app, pendingMileageCandidates(app.mileageRecords, bike.id, limit = 5)) { record ->
                TextButton(onClick = {
                    app.mergeMileageId.value = record.id
                    update(d.copy(mileage = formatDistanceInput(record.mileageKm, units), dateMillis = record.createdAt))
                }) { Text(copy.useThisMileageCta()) }
            }
        }
    }
    pending?.let { match ->
        val matched = match.matchedProject.itemName
        // Finds again the name that matched, by running the same fuzzy search over the draft's
        // names.
        val typed = match.draft.resolvedNames().first { findFuzzyMaintenanceProject(it, projects)?.project == match.matchedProject }
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(copy.t("已有相近的项目", "A similar item exists")) },
            text = {
                Text(copy.t("「$typed」与已有项目「$matched」相近，要记到「$matched」吗？", "\"$typed\" is close to the existing item \"$matched\". Log it under \"$matched\"?"))
            },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    val names = match.draft.resolvedNames().map { if (it == typed) matched else it }
                    // Logged under the existing item alone, the service keeps that item's schedule and icon.
                    val project = match.matchedProject.takeIf { names.size == 1 }
                    val merged = match.draft.copy(
                        itemName = names.first(),
                        itemNames = names,
                        intervalKm = match.draft.intervalKm ?: project?.intervalKm,
                        intervalDays = match.draft.intervalDays ?: project?.intervalDays,
                        iconKey = project?.iconKey ?: match.draft.iconKey,
                    )
                    saveMaintenanceEntry(app, initial, merged)
                }) { Text(copy.t("记到「$matched」", "Use \"$matched\"")) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pending = null
                    saveMaintenanceEntry(app, initial, match.draft)
                }) { Text(copy.t("仍用「$typed」", "Keep \"$typed\"")) }
            },
        )
    }
}

/** The service the form describes, or null with [error] set to the form's message. */
private fun readMaintenanceForm(
    copy: AppCopy,
    settings: AppSettings,
    bike: Motorcycle,
    initial: MaintenanceRecord?,
    d: MaintenanceFormDraft,
    error: MutableState<String>,
): MaintenanceDraft? {
    val names = d.selectedItemNames()
    // Checks run in order and the first failure gives the message: items, then mileage, then cost.
    val failed = when {
        maintenanceItemsSelectionError(names) -> FormField.ItemName
        parseEntryMileageKm(d.mileage, d.distanceInputUnit) == null -> FormField.Mileage
        // A blank total passes; text that is not a number reads as -1.0 and fails like a negative
        // amount, so "abc" gives the price message.
        d.totalCost.isNotBlank() && (parseInputNumber(d.totalCost) ?: -1.0) < 0 -> FormField.TotalPrice
        else -> null
    }
    if (failed != null) {
        error.value = copy.entryFieldError(failed)
        return null
    }
    // Intervals are read only for a single item; several items store none.
    val intervals = if (names.size == 1) {
        parseMaintenanceIntervals(d.intervalKmText, d.intervalDaysText, settings.copy(distanceUnit = d.distanceInputUnit))
    } else {
        MaintenanceIntervalPayload(null, null)
    }
    // Splits the optional total into parts and labour, taking the edited record and whether the
    // total was typed into account.
    val (parts, labor) = splitMaintenanceTotalCost(initial, parseOptionalCostInput(d.totalCost), d.totalCostEdited)
    return MaintenanceDraft(
        bike = bike,
        itemName = names.first(),
        mileageKm = parseEntryMileageKm(d.mileage, d.distanceInputUnit)!!,
        createdAt = d.dateMillis,
        intervalKm = intervals.intervalKm,
        intervalDays = intervals.intervalDays,
        note = d.note.trim(),
        iconKey = d.iconKey,
        partsCost = parts,
        laborCost = labor,
        currency = d.currency,
        itemNames = names,
    )
}

/** Writes the service as a new record or over [initial], then finishes the entry. */
private fun saveMaintenanceEntry(app: AppStateHolders, initial: MaintenanceRecord?, draft: MaintenanceDraft) {
    val save = MaintenanceFormSave(
        itemNames = draft.resolvedNames(),
        mileageKm = draft.mileageKm,
        createdAt = draft.createdAt,
        intervalKm = draft.intervalKm,
        intervalDays = draft.intervalDays,
        note = draft.note,
        iconKey = draft.iconKey,
        partsCost = draft.partsCost,
        laborCost = draft.laborCost,
        currency = draft.currency,
    )
    // A new record starts from placeholder values under a fresh id; withFormSave fills them from
    // the form, and an edit keeps the existing id.
    val record = (initial ?: MaintenanceRecord(newEntryId(), draft.bike.id, "", 0, null, null, "", 0L)).withFormSave(save)
    // Replaces the record with the same id, or adds it when none matched.
    if (!app.records.replaceMaintenanceById(record.id) { record }) app.records.add(record)
    finishEntrySave(app, draft.bike, draft.mileageKm, app.copy.maintenanceSavedNotice(app.copy.maintenanceItemsSummary(save.itemNames)))
}

/**
 * Mileage only: a [MileageRecord] that raises the bike's mileage. Below it, the pending
 * mileage-only records can be finished as fuel or service, or deleted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MileageEntryForm(app: AppStateHolders) {
    val copy = app.copy
    val settings = app.appSettings.value
    // Always the selected bike; this form never edits an existing record.
    val bike = app.selectedMotorcycle ?: return
    val draft = rememberSaveable(key = mileageFormKey(bike.id), stateSaver = MileageFormDraft.Saver) {
        mutableStateOf(MileageFormDraft.from(bike, settings))
    }
    val errorMessage = remember { mutableStateOf("") }
    val d = draft.value
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        EntryNumberField(d.mileage, entryMileageLabel(copy, d.distanceInputUnit)) {
            // A mileage edit clears the message; a note edit leaves it.
            draft.value = d.copy(mileage = it)
            errorMessage.value = ""
        }
        NeumorphicTextField(d.note, { draft.value = d.copy(note = it) }, copy.t("备注", "Note"), Modifier.fillMaxWidth())
        EntrySaveRow(app, errorMessage.value) {
            val km = parseEntryMileageKm(draft.value.mileage, draft.value.distanceInputUnit)
            if (km == null) {
                errorMessage.value = copy.entryFieldError(FormField.Mileage)
            } else {
                // Stamped with the current time, since this form has no date field; the note is
                // trimmed.
                app.mileageRecords.add(MileageRecord(newEntryId(), bike.id, km, System.currentTimeMillis(), draft.value.note.trim()))
                finishEntrySave(app, bike, km, copy.mileageSavedNotice())
            }
        }
        // Each pending record can become a fuel or service entry, or be deleted after
        // confirmation.
        PendingMileageList(app, pendingMileageCandidates(app.mileageRecords, bike.id, limit = 5)) { record ->
            TextButton(onClick = { completePendingMileage(app, record, EntryFormTab.Fuel) }) { Text(copy.completeAsFuelCta()) }
            TextButton(onClick = { completePendingMileage(app, record, EntryFormTab.Maintenance) }) { Text(copy.completeAsServiceCta()) }
            TextButton(onClick = { confirmEntryDelete(app) { app.deleteTarget.value = DeleteTarget.Mileage(record) } }) {
                Text(copy.deleteControlLabel(), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** Opens the fuel or service entry filled from a mileage-only record, which it merges into on save. */
private fun completePendingMileage(app: AppStateHolders, record: MileageRecord, tab: EntryFormTab) {
    // Sets the merge id in the same click that opens the form, so the form's first draft is built
    // with this record's mileage and date.
    openHomeSpeedDial(app, if (tab == EntryFormTab.Fuel) HomeSpeedDialAction.Fuel else HomeSpeedDialAction.Maintenance)
    app.mergeMileageId.value = record.id
}

/** The pending mileage-only records, each with the [actions] the current form offers. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PendingMileageList(app: AppStateHolders, records: List<MileageRecord>, actions: @Composable (MileageRecord) -> Unit) {
    // With no pending records even the title and hint are left out.
    if (records.isEmpty()) return
    val copy = app.copy
    val settings = app.appSettings.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(copy.pendingMileageTitle(), style = MaterialTheme.typography.titleSmall)
        Text(copy.pendingMileageHint(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        records.forEach { record ->
            Surface(tonalElevation = 1.dp, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // One line per record: distance and date in the user's units, then the
                    // mileage-only tag.
                    Text("${formatDistance(record.mileageKm, settings)} · ${formatDate(record.createdAt, settings)} · ${copy.mileageOnlyTag()}")
                    FlowRow { actions(record) }
                }
            }
        }
    }
}

private fun entryMileageLabel(copy: AppCopy, unit: DistanceUnit): String =
    copy.t("里程 (${unit.label()})", "Mileage (${unit.label()})")

/**
 * A number field across the full width with a decimal keyboard; the text is still parsed on save.
 */
@Composable
private fun EntryNumberField(value: String, label: String, onValueChange: (String) -> Unit) {
    NeumorphicTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

@Composable
private fun EntryCheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

/** The form's message, if any, above its save button. */
@Composable
private fun EntrySaveRow(app: AppStateHolders, errorMessage: String, onSave: () -> Unit) {
    // An empty message draws nothing, so a cleared or successful form shows only the button.
    if (errorMessage.isNotEmpty()) Text(errorMessage, color = MaterialTheme.colorScheme.error)
    StandardButton(text = app.copy.save, onClick = onSave, modifier = Modifier.fillMaxWidth())
}
