package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/** Issue 5: to be written. */
@Composable
internal fun EntryOverlay(app: AppStateHolders) {
}

/** Issue 5: to be written. */
@Composable
internal fun EntryFab(app: AppStateHolders) {
}

/** Issue 5: to be written. */
@Composable
internal fun DeleteConfirmOverlay(app: AppStateHolders) {
}
