/*
 * Handles the garage overlays that add, edit and delete motorcycles, all working on the shared
 * lists and flags in AppStateHolders. AddMotorcycleOverlay keeps the form fields in remembered
 * state. On save it validates them, merges them into a Motorcycle through withInput and upserts
 * that into app.motorcycles. It then persists the bike, copying a picked photo into filesDir
 * first. A newly added bike is selected and the overlay switches to MaintenanceTemplateOverlay,
 * which stores the template result and persists again. deleteBike removes a bike and its history,
 * then repairs the selection before saving.
 */
package ren.ahren.motomaintenance

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/** The accent a new motorcycle gets; the same value storage reads for a bike without one. */
private const val NEW_MOTORCYCLE_ACCENT = 0xFF78D8FFL

/**
 * Only the five form fields are replaced. The id, accent and photo URI stay those of the receiver,
 * so editing keeps the bike's identity and current photo.
 */
private fun Motorcycle.withInput(input: NewMotorcycleInput): Motorcycle = copy(
    name = input.name,
    model = input.model,
    currentMileageKm = input.mileageKm,
    driveKind = input.driveKind,
    waterCooled = input.waterCooled,
)

/**
 * The add-motorcycle form (or, with app.editingMotorcycle set, the edit form): name, model,
 * mileage in the chosen distance unit, drive kind, water cooling and an optional photo. A new bike
 * is selected and goes on to the maintenance template.
 */
@Composable
internal fun AddMotorcycleOverlay(app: AppStateHolders) {
    val copy = app.copy
    val settings = app.appSettings.value
    val context = app.context
    // A null value means the form adds a bike. The fields are remembered without keys, so they are
    // seeded once when the overlay enters composition and are not reset if editingMotorcycle
    // changes while it is open.
    val initial = app.editingMotorcycle.value
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var model by remember { mutableStateOf(initial?.model.orEmpty()) }
    // Mileage is edited in the display unit. A new bike passes null, whatever formatDistanceInput
    // makes of that.
    var mileage by remember { mutableStateOf(formatDistanceInput(initial?.currentMileageKm, settings)) }
    var driveKind by remember { mutableStateOf(initial?.driveKind ?: MaintenanceDriveKind.Chain) }
    var waterCooled by remember { mutableStateOf(initial?.waterCooled ?: false) }
    // The photo starts empty even when editing. The bike's existing photoUri is kept unless a new
    // image is picked.
    var photo by remember { mutableStateOf<Uri?>(null) }
    var error by remember { mutableStateOf("") }
    // A cancelled picker returns null, which leaves any earlier choice in place.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) photo = uri }

    // Only closing the add form during the first run records the dismissal; closing the edit form
    // does not. A successful save never calls close, so that flag stays untouched on save.
    val close = {
        if (initial == null && app.firstRunPending.value) app.firstRunAddMotorcycleDismissed.value = true
        app.editingMotorcycle.value = null
        app.overlay.value = null
    }

    fun save() {
        // A null result from parsing or from the unit conversion leaves km null, which fails the
        // check below. The model may be left empty.
        val km = parseInputNumber(mileage)?.let { distanceFromDisplay(it, settings) }
        if (name.isBlank() || km == null) {
            error = copy.t("请填写名称和当前里程。", "Enter a name and the current mileage.")
            return
        }
        val input = NewMotorcycleInput(name.trim(), model.trim(), km, driveKind, waterCooled)
        // For a new bike the empty name, empty model and 0 mileage are immediately replaced by
        // withInput. The random UUID and the new-bike accent are what survive.
        val bike = (initial ?: Motorcycle(UUID.randomUUID().toString(), "", "", 0, NEW_MOTORCYCLE_ACCENT)).withInput(input)
        // This is an upsert by id: an edited bike is replaced where it stands and a new one is
        // appended. The index is kept for the photo update further down.
        var index = app.motorcycles.indexOfFirst { it.id == bike.id }
        if (index < 0) {
            app.motorcycles.add(bike)
            index = app.motorcycles.lastIndex
        } else {
            app.motorcycles[index] = bike
        }
        // Only a new bike becomes the selected one; editing leaves the selection as it is.
        if (initial == null) app.selectedMotorcycleId.value = bike.id
        // A picked photo is copied under filesDir; it is kept only once the state holding it is saved.
        val storedName = photo?.let { uri ->
            val file = File(context.filesDir, "motorcycle-${bike.id}-${System.currentTimeMillis()}.jpg")
            // Any exception while opening or copying counts as a failed copy, and so does a null
            // stream, since null == true is false.
            val copied = runCatching {
                context.contentResolver.openInputStream(uri)?.use { copyInsuranceAttachment(it, file) } == true
            }.getOrDefault(false)
            // Only a successful copy yields a stored name; otherwise the bike keeps its earlier
            // photo URI.
            file.name.takeIf { copied }
        }
        if (storedName != null) {
            // The list entry points at the new file at once. bike still holds the previous URI,
            // empty if there was none, which is passed below alongside the new file name.
            app.motorcycles[index] = bike.copy(photoUri = Uri.fromFile(File(context.filesDir, storedName)).toString())
            app.coroutineScope.launch {
                persistMotorcyclePhoto(
                    context, bike.photoUri.orEmpty(), storedName, app.motorcycles, bike, app.persistMutex,
                    app.insurancePolicies, app.records, app.fuelRecords, app.mileageRecords, app.ignoredFuelSegments,
                    copy, app.autoSyncRequests, app.selectedMotorcycleId, app.localUnreadable, app.syncMessage,
                    app.syncNoticeKind, app.appSettings, app.autoSyncRetryAttempt, app.autoSyncRetryJob,
                    app.conflictDeferral, app.cloudSession, app.cloudLookupUnresolved, app.autoSyncQueued,
                )
                // Saving and requesting a sync run inside the same coroutine, after
                // persistMotorcyclePhoto has returned.
                app.persistAndRequestSync()
            }
        } else {
            // Without a new photo the state is saved straight away.
            app.persistAndRequestSync()
        }
        app.editingMotorcycle.value = null
        // A new bike continues to the maintenance template for that selected bike, while an edit
        // simply closes.
        app.overlay.value = if (initial == null) OverlayContent.MaintenanceTemplate else null
    }

    // Back does the same as the close button, including the first-run bookkeeping.
    BackHandler(onBack = close)
    Surface(modifier = Modifier.fillMaxSize()) {
        FormOverlayHost(
            copy = copy,
            title = if (initial == null) copy.addMotorcycleTitle() else copy.editInfo,
            onClose = close,
            modifier = Modifier.safeDrawingPadding(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                NeumorphicTextField(name, { name = it }, copy.nameLabel, Modifier.fillMaxWidth())
                NeumorphicTextField(model, { model = it }, copy.modelLabel, Modifier.fillMaxWidth())
                // Every "km" in the label is swapped for the label of the chosen unit, so the
                // label matches the unit the number is parsed in.
                NeumorphicTextField(
                    value = mileage,
                    onValueChange = { mileage = it },
                    label = copy.currentMileageLabel.replace("km", settings.distanceUnit.label()),
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                SettingsChipGrid(MaintenanceDriveKind.entries.toList(), driveKind, 1, { driveKind = it }, { it.label(copy) })
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(copy.t("水冷", "Water-cooled"), modifier = Modifier.weight(1f))
                    Switch(checked = waterCooled, onCheckedChange = { waterCooled = it })
                }
                OutlinedButton(onClick = { pickPhoto.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                    // The check icon appears when a new image has been picked or when the bike
                    // being edited already has a photo.
                    val hasPhoto = photo != null || initial?.photoUri != null
                    Icon(if (hasPhoto) Icons.Rounded.CheckCircle else Icons.Rounded.AddPhotoAlternate, contentDescription = null)
                    Text(copy.uploadPhoto, modifier = Modifier.padding(start = 8.dp))
                }
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                StandardButton(copy.save, ::save, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

internal fun AppCopy.addMotorcycleTitle(): String = t("添加车辆", "Add motorcycle")

/**
 * The maintenance template sheet for the selected bike: applying it stores the bike's drive kind
 * and cooling and adds a plan record for each chosen item the bike has no record of yet.
 */
@Composable
internal fun MaintenanceTemplateOverlay(app: AppStateHolders) {
    // Without a selected bike the overlay renders nothing, and its back handler is not registered
    // either.
    val bike = app.selectedMotorcycle ?: return
    val copy = app.copy
    val close = { app.overlay.value = null }
    BackHandler(onBack = close)
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.safeDrawingPadding().padding(top = 16.dp)) {
            // The template result carries the updated bike and the new plan records. The bike is
            // replaced only if it is still in the list, while the records are appended regardless;
            // then everything is saved and the overlay closes.
            MaintenanceTemplateSheet(
                bike = bike,
                copy = copy,
                settings = app.appSettings.value,
                onDismiss = close,
                onApply = { kind, waterCooled, drafts ->
                    val applied = applyMaintenanceTemplate(
                        bike = bike,
                        kind = kind,
                        waterCooled = waterCooled,
                        drafts = drafts,
                        existingRecords = app.records,
                        nowMillis = System.currentTimeMillis(),
                        currency = app.appSettings.value.currency,
                        copy = copy,
                    )
                    val index = app.motorcycles.indexOfFirst { it.id == bike.id }
                    if (index >= 0) app.motorcycles[index] = applied.motorcycle
                    app.records.addAll(applied.records)
                    app.persistAndRequestSync()
                    close()
                },
            )
        }
    }
}

/**
 * Deletes a motorcycle with its records, insurance policies and their attachment files, and its
 * owned photo, then saves. The last bike is refused (false) and nothing changes.
 */
internal fun deleteBike(app: AppStateHolders, motorcycle: Motorcycle): Boolean {
    // Attachment files are found through the policies, so they are read before the policies go.
    val policies = app.insurancePolicies.toList()
    // The helper edits the shared lists in place and reports whether the bike was removed.
    val deleted = deleteMotorcycleWithHistory(
        motorcycleId = motorcycle.id,
        motorcycles = app.motorcycles,
        records = app.records,
        fuelRecords = app.fuelRecords,
        mileageRecords = app.mileageRecords,
        insurancePolicies = app.insurancePolicies,
    )
    // A refused delete returns before touching any file, so attachments and the photo stay on
    // disk.
    if (!deleted) return false
    val filesDir = app.context.filesDir
    // This uses the snapshot of the policies taken before the delete, because the live list no
    // longer holds this bike's policies.
    deleteInsuranceAttachmentsForMotorcycle(filesDir, policies, motorcycle.id)
    motorcycle.photoUri?.let { deleteOwnedMotorcyclePhoto(filesDir, it) }
    // Ignored-segment entries are kept only while their fuel records still exist, which drops the
    // ones belonging to the deleted bike.
    pruneIgnoredFuelSegments(app.ignoredFuelSegments, app.fuelRecords.map { it.id }.toSet())
    // If the deleted bike was the one selected, the selection moves to the first remaining bike.
    // first() relies on the list not being empty at this point.
    if (app.motorcycles.none { it.id == app.selectedMotorcycleId.value }) {
        app.selectedMotorcycleId.value = app.motorcycles.first().id
    }
    app.persistAndRequestSync()
    return true
}
