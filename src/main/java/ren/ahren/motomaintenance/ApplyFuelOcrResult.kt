package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState
import ren.ahren.motomaintenance.ocr.FuelOcrResult

/**
 * Writes an OCR result into the fuel form. Fields the result did not recognise keep the current
 * input, and the unit price only checks the total, so it is not written. Numbers are written in
 * the draft's own input units. The pending result is consumed and [diagnostic] becomes the notice.
 */
internal fun applyFuelOcrResult(
    draft: MutableState<FuelFormDraft>,
    settings: AppSettings,
    errorMessage: MutableState<String>,
    ocrMessage: MutableState<String>,
    ocrNoticeKind: MutableState<StatusNoticeKind>,
    pendingOcrResult: MutableState<FuelOcrResult?>,
    result: FuelOcrResult,
    diagnostic: String,
) {
    val current = draft.value
    val inputUnits = settings.copy(distanceUnit = current.distanceInputUnit, volumeUnit = current.volumeInputUnit)
    draft.value = current.copy(
        mileage = result.mileageKm?.let { formatDistanceInput(it.value, inputUnits) } ?: current.mileage,
        volume = result.liters?.let { formatVolumeInput(it.value, inputUnits) } ?: current.volume,
        price = result.totalPrice?.let { formatInputNumber(it.value, 2) } ?: current.price,
        dateMillis = result.dateMillis?.value ?: current.dateMillis,
        gasType = result.gasType?.value ?: current.gasType,
    )
    pendingOcrResult.value = null
    errorMessage.value = ""
    ocrMessage.value = diagnostic
    // A total that does not match unit price × volume is only an Info notice, not a success.
    ocrNoticeKind.value = if (result.validationWarning == null) StatusNoticeKind.Success else StatusNoticeKind.Info
}
