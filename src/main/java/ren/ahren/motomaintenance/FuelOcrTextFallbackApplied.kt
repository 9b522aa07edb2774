/*
 * Holds the fuel form's states and acts as a (FuelOcrResult, String) -> Unit callback, with a body
 * identical to FuelOcrEnhanceApplied's.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState
import ren.ahren.motomaintenance.ocr.FuelOcrResult

// Passes an OCR result and its source text on to the fuel form's state.
internal class FuelOcrTextFallbackApplied(
    private val draft: MutableState<FuelFormDraft>,
    private val settings: AppSettings,
    private val errorMessage: MutableState<String>,
    private val ocrMessage: MutableState<String>,
    private val ocrNoticeKind: MutableState<StatusNoticeKind>,
    private val pendingOcrResult: MutableState<FuelOcrResult?>
) : (FuelOcrResult, String) -> Unit {
    /**
     * No checks happen here; result and diagnostic go straight on.
     */
    override fun invoke(
        result: FuelOcrResult,
        diagnostic: String
    ) {
        // State writes happen inside applyFuelOcrResult, against the states captured when this
        // object was built.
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
