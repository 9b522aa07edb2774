/*
 * Contract for refining an OCR-read fuel entry from the image or from text, with hint and label
 * strings defaulting to empty.
 */
package ren.ahren.motomaintenance

import android.net.Uri
import ren.ahren.motomaintenance.ocr.FuelOcrResult

interface FuelOcrAssist {
    val busy: Boolean
    val formHint: String
        get() = ""
    val dialogHint: String
        get() = ""
    val textFallbackAvailable: Boolean
    val enhanceActionLabel: String
        get() = ""

    /**
     * The refined result comes back through onApplied as a FuelOcrResult plus a string.
     */
    fun enhance(result: FuelOcrResult, imageUri: Uri, onApplied: (FuelOcrResult, String) -> Unit)
    fun textFallback(result: FuelOcrResult, onApplied: (FuelOcrResult, String) -> Unit)
    fun clearFallback()
    fun cancelPending()
}
