/*
 * Holds one value with its source, confidence and an optional warning, which defaults to null.
 */
package ren.ahren.motomaintenance.ocr

data class FuelOcrValue<T>(
    val value: T,
    val source: String,
    val confidence: Int,
    val warning: String? = null
)
