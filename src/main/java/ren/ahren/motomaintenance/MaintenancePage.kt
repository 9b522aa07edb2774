package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/** Issue 7: to be written. */
@Composable
internal fun MaintenancePage(app: AppStateHolders) {
}
