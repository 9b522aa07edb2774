package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/** Issue 11: to be written. */
@Composable
internal fun SettingsOverlay(app: AppStateHolders) {
}

/** Issue 11: to be written. */
@Composable
internal fun LegalOverlay(app: AppStateHolders) {
}
