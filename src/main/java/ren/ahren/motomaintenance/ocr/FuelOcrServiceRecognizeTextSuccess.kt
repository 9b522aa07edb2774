/*
 * A function that resumes the waiting coroutine with the recognized Text, ending its suspension
 * normally.
 */
package ren.ahren.motomaintenance.ocr

import com.google.mlkit.vision.text.Text

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FuelOcrServiceRecognizeTextSuccess(private val continuation: Continuation<Text>) : (Text) -> Unit { override fun invoke(text: Text) { continuation.resume(text) } }
