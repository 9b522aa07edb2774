package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/** Issue 6: to be written. */
@Composable
internal fun FuelPage(app: AppStateHolders) {
}
