/*
 * Holds fixed form state in an object that is itself a (FuelOcrResult, String) -> Unit, so OCR
 * code can take it as a plain callback.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState
import ren.ahren.motomaintenance.ocr.FuelOcrResult

// Passes an OCR result and its source text on to the fuel form's state.
internal class FuelOcrEnhanceApplied(
    private val draft: MutableState<FuelFormDraft>,
    private val settings: AppSettings,
    private val errorMessage: MutableState<String>,
    private val ocrMessage: MutableState<String>,
    private val ocrNoticeKind: MutableState<StatusNoticeKind>,
    private val pendingOcrResult: MutableState<FuelOcrResult?>
) : (FuelOcrResult, String) -> Unit {
    /**
     * The second argument arrives as diagnostic and is passed on untouched.
     */
    override fun invoke(
        result: FuelOcrResult,
        diagnostic: String
    ) {
        // Every call reuses the six states captured at construction, so results land in the form
        // that built this object.
        applyFuelOcrResult(
            draft = draft,
            settings = settings,
            errorMessage = errorMessage,
            ocrMessage = ocrMessage,
            ocrNoticeKind = ocrNoticeKind,
            pendingOcrResult = pendingOcrResult,
            result = result,
            diagnostic = diagnostic
        )
    }
}
