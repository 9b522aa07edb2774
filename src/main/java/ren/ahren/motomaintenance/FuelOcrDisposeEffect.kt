package ren.ahren.motomaintenance

import androidx.compose.runtime.DisposableEffectResult

// Cancels any OCR work still pending when the form leaves composition.
class FuelOcrDisposeEffect(
    private val assist: FuelOcrAssist?
) : DisposableEffectResult {
    override fun dispose() {
        // If assist is null, there is nothing to cancel and dispose does nothing.
        assist?.cancelPending()
    }
}
