/*
 * Resumes the waiting coroutine by throwing the task's exception, so the failure surfaces where
 * the Text result was awaited.
 */
package ren.ahren.motomaintenance.ocr

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.text.Text

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class FuelOcrServiceRecognizeTextFailure(private val continuation: Continuation<Text>) : OnFailureListener { override fun onFailure(exception: Exception) { continuation.resumeWithException(exception) } }
