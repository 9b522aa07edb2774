/*
 * Forwards a pressed-state interaction into a mutable interaction source by suspending on its emit
 * call.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

/** Emits [press] to this interaction source. */
private suspend fun MutableInteractionSource.emitPressInteraction(press: PressInteraction.Press) {
    emit(press)
}
