package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/** Issue 8: to be written. */
@Composable
internal fun HomePage(app: AppStateHolders) {
}
