/*
 * Runs the fuel form's scan bar. The camera or the picker hands an image URI to scan, which
 * recognizes it in a coroutine. A result with at least one reading waits in pendingOcrResult until
 * a dialog confirms, enhances or cancels it. A result with no readings goes to the market assist's
 * text fallback when one is offered; otherwise an error notice shows. The dialog formats each
 * reading in the draft's own input units and currency and marks estimated readings.
 */
package ren.ahren.motomaintenance

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ren.ahren.motomaintenance.ocr.FuelOcrResult
import ren.ahren.motomaintenance.ocr.FuelOcrService
import ren.ahren.motomaintenance.ocr.OCR_SOURCE_ESTIMATED_FROM_LITERS_AND_UNIT_PRICE
import ren.ahren.motomaintenance.ocr.OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE
import ren.ahren.motomaintenance.ocr.createFuelOcrImageUri
import ren.ahren.motomaintenance.ocr.fuelOcrConfirmHint
import ren.ahren.motomaintenance.ocr.fuelOcrConfirmScanTypeLabel
import ren.ahren.motomaintenance.ocr.fuelOcrFormHint
import ren.ahren.motomaintenance.ocr.fuelOcrShowsEnhanceAction
import ren.ahren.motomaintenance.ocr.ocrSourceLabel
import ren.ahren.motomaintenance.ocr.ocrValidationWarningLabel
import ren.ahren.motomaintenance.ocr.recognize

/**
 * The fuel form's scan bar: a photo ([createFuelOcrImageUri]) or a picked image is read by
 * [FuelOcrService.recognize]; what it finds waits in a confirm dialog and then fills [draft]
 * through [applyFuelOcrResult]. An image with nothing found leaves the form as it was. A market's
 * [FuelOcrAssist] (none in the domestic build) adds its enhance action and text fallback.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FuelOcrBar(app: AppStateHolders, draft: MutableState<FuelFormDraft>, errorMessage: MutableState<String>) {
    val copy = app.copy
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These notice and pending states are passed into applyFuelOcrResult and both callback
    // classes, which write the message and clear the pending result.
    val ocrMessage = remember { mutableStateOf("") }
    val ocrNoticeKind = remember { mutableStateOf(StatusNoticeKind.Info) }
    val pendingOcrResult = remember { mutableStateOf<FuelOcrResult?>(null) }
    // The URI is kept in saved state so the camera's target survives the activity being recreated
    // while the camera app is open. The enhance action reads it later.
    var imageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The assist exists only with a cloud session and a market fuelOcrAssist hook. Its message
    // callback writes into ocrMessage.
    val assist = app.cloudSession.value?.let { session -> app.marketHooks.fuelOcrAssist?.invoke(session, copy) { ocrMessage.value = it } }
    // The effect is disposed and run again whenever assist is a different value.
    DisposableEffect(assist) { FuelOcrDisposeEffect(assist) }
    val scan = { uri: Uri ->
        busy = true
        scope.launch {
            // runCatching turns any recognition failure into null, so a failed read takes the same
            // path as an image with nothing found.
            val result = runCatching { FuelOcrService.recognize(context, uri) }.getOrNull()
            busy = false
            // A result with only liters and totalPrice gives two entries, which is enough to open
            // the dialog. A null result gives an empty list.
            val found = result?.run { listOfNotNull(mileageKm, liters, unitPrice, totalPrice, gasType, dateMillis) }.orEmpty()
            when {
                found.isNotEmpty() -> pendingOcrResult.value = result
                // The fallback is tried only when recognition returned a result with no readings
                // and the assist reports that its text fallback is available.
                result != null && assist?.textFallbackAvailable == true ->
                    assist.textFallback(result, FuelOcrTextFallbackApplied(draft, app.appSettings.value, errorMessage, ocrMessage, ocrNoticeKind, pendingOcrResult))
                else -> {
                    // The draft is left as it was; only the notice changes.
                    ocrMessage.value = copy.t("没有识别到加油数字，表单未改动。", "No fuel numbers were recognized; the form is unchanged.")
                    ocrNoticeKind.value = StatusNoticeKind.Error
                }
            }
        }
    }
    // TakePicture writes into the URI created before launch, and scan runs only when the photo was
    // actually taken.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> imageUri?.takeIf { taken }?.let(scan) }
    // A picked image replaces imageUri, so a later enhance works on the picked file, not on an
    // earlier photo.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { imageUri = it; scan(it) } }
    // While the keyboard is visible, the bar buttons drop their labels and the hint visibility is
    // decided with the keyboard state.
    val ime = WindowInsets.isImeVisible
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = formOverlayChrome().ocrBarMinHeightDp.dp)) {
        FuelOcrBarButton(Icons.Rounded.PhotoCamera, copy.t(HomeCopy.ZH_OCR, "Scan"), fuelOcrBarIconOnly(ime)) {
            // Each camera tap makes a new image URI and stores it before launching.
            createFuelOcrImageUri(context).let { imageUri = it; camera.launch(it) }
        }
        FuelOcrBarButton(Icons.Rounded.PhotoLibrary, copy.t("从相册选择", "Pick an image"), fuelOcrBarIconOnly(ime)) { picker.launch("image/*") }
        // The hint toggle lives in shared app state, so its value outlives this bar and is also
        // handed to openEntry.
        IconButton(onClick = { app.fuelOcrHintExpanded.value = !app.fuelOcrHintExpanded.value }) {
            Icon(Icons.Rounded.Info, contentDescription = copy.t("识别说明", "Scan tips"))
        }
    }
    if (fuelOcrHintVisible(app.fuelOcrHintExpanded.value, ime)) {
        // A blank assist hint becomes null and is dropped, so no empty line is joined in.
        Text(listOfNotNull(fuelOcrFormHint(copy), assist?.formHint?.ifBlank { null }).joinToString("\n"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The processing text shows while this bar's own scan or the assist is busy.
    if (busy || assist?.busy == true) Text(copy.processing)
    if (ocrMessage.value.isNotEmpty()) {
        Text(ocrMessage.value, color = if (ocrNoticeKind.value == StatusNoticeKind.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
    // Everything below draws the confirm dialog, and only while a result is pending.
    val result = pendingOcrResult.value ?: return
    val settings = app.appSettings.value
    val d = draft.value
    // The settings are copied with the draft's distance and volume units, so readings show in the
    // units the form currently uses.
    val units = settings.copy(distanceUnit = d.distanceInputUnit, volumeUnit = d.volumeInputUnit)
    // The unit price is multiplied by volumeFromDisplay(1.0, ...) of the draft's volume unit
    // before formatting, and it is labelled per that unit.
    val readings = listOfNotNull(
        result.mileageKm?.let { it.source to formatDistance(it.value, units) },
        result.liters?.let { it.source to formatVolume(it.value, units) },
        result.unitPrice?.let { it.source to "${formatMoneyCompact(it.value * volumeFromDisplay(1.0, d.volumeInputUnit), d.currency)}/${d.volumeInputUnit.label()}" },
        result.totalPrice?.let { it.source to formatMoney(it.value, d.currency) },
        result.gasType?.let { it.source to formatFuelGrade(it.value, copy) },
        result.dateMillis?.let { it.source to formatDate(it.value, settings) },
    )
    // Readings whose source is in this list are computed from other readings and get the estimated
    // marking.
    val estimated = listOf(OCR_SOURCE_ESTIMATED_FROM_LITERS_AND_UNIT_PRICE, OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE)
    val warning = ocrValidationWarningLabel(result.validationWarning, copy)
    // Dismissing or cancelling only clears the pending result and leaves the draft untouched.
    // Confirming passes a diagnostic built from the scene label and any warning.
    AlertDialog(
        onDismissRequest = { pendingOcrResult.value = null },
        title = { Text(fuelOcrConfirmScanTypeLabel(result.scene, copy)) },
        text = {
            Column {
                // Each line pairs the formatted value with its source label, in the order mileage,
                // volume, unit price, total, grade and date.
                readings.forEach { (source, text) -> Text(estimatedReading("$text · ${ocrSourceLabel(source, copy)}", source in estimated, copy)) }
                Text(fuelOcrConfirmHint(copy), color = MaterialTheme.colorScheme.onSurfaceVariant)
                assist?.dialogHint?.takeIf(String::isNotBlank)?.let { Text(it) }
                warning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val diagnostic = listOfNotNull(fuelOcrConfirmScanTypeLabel(result.scene, copy), warning).joinToString("\n")
                applyFuelOcrResult(draft, settings, errorMessage, ocrMessage, ocrNoticeKind, pendingOcrResult, result, diagnostic)
            }) {
                Text(copy.t("确认填入", "Fill in"))
            }
        },
        dismissButton = {
            Row {
                val uri = imageUri
                // The enhance action needs an assist, a known image URI and a label that
                // fuelOcrShowsEnhanceAction accepts.
                if (assist != null && uri != null && fuelOcrShowsEnhanceAction(assist.enhanceActionLabel)) {
                    // The enhanced result arrives through FuelOcrEnhanceApplied, which writes into
                    // the same draft and notice states as a confirm.
                    TextButton(onClick = { assist.enhance(result, uri, FuelOcrEnhanceApplied(draft, settings, errorMessage, ocrMessage, ocrNoticeKind, pendingOcrResult)) }) {
                        Text(assist.enhanceActionLabel)
                    }
                }
                TextButton(onClick = { pendingOcrResult.value = null }) { Text(copy.cancel) }
            }
        },
    )
}

/** A scan bar action: its icon, with its label unless the bar is [iconOnly]. */
@Composable
private fun FuelOcrBarButton(icon: ImageVector, label: String, iconOnly: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // When the label is hidden, it becomes the icon's description so the button still has a
        // spoken name. When the label is shown, the icon has no description, so the name is not
        // read twice.
        Icon(icon, contentDescription = if (iconOnly) label else null)
        if (!iconOnly) Text(label)
    }
}
