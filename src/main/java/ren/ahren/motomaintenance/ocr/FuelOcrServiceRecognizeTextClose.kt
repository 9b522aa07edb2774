/*
 * Closes the given recognizer when its task completes, whether it succeeded, failed or was
 * cancelled.
 */
package ren.ahren.motomaintenance.ocr

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.text.TextRecognizer

internal class FuelOcrServiceRecognizeTextClose<T>(private val recognizer: TextRecognizer) : OnCompleteListener<T> { override fun onComplete(task: Task<T>) { recognizer.close() } }
