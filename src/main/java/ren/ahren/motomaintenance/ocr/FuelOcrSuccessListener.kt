/*
 * Adapts a Kotlin function to a Tasks OnSuccessListener, passing each successful FuelOcrResult
 * straight to it.
 */
package ren.ahren.motomaintenance.ocr

import com.google.android.gms.tasks.OnSuccessListener

internal class FuelOcrSuccessListener(private val handler: (FuelOcrResult) -> Unit) : OnSuccessListener<FuelOcrResult> {

    override fun onSuccess(result: FuelOcrResult) {
        handler(result)
    }
}
