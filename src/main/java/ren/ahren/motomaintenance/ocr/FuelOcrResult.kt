/*
 * Carries one OCR pass: its scene, the raw text, optional warning and enhancement tag, and
 * nullable recognized fields that default to null.
 */
package ren.ahren.motomaintenance.ocr

data class FuelOcrResult(
    val scene: String,
    val mileageKm: FuelOcrValue<Int>? = null,
    val liters: FuelOcrValue<Double>? = null,
    val unitPrice: FuelOcrValue<Double>? = null,
    val totalPrice: FuelOcrValue<Double>? = null,
    val gasType: FuelOcrValue<String>? = null,
    val dateMillis: FuelOcrValue<Long>? = null,
    val rawText: String,
    val validationWarning: String? = null,
    val enhancedBy: String? = null
)
