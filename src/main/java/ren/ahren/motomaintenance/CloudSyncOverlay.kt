package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

/** Issue 9: to be written. */
@Composable
internal fun CloudSyncOverlay(app: AppStateHolders) {
}

/** Issue 9: to be written. */
@Composable
internal fun FeedbackOverlay(app: AppStateHolders) {
}

/** Issue 9: to be written. */
@Composable
internal fun UploadConflictOverlay(app: AppStateHolders) {
}

/** Issue 9: to be written. */
@Composable
internal fun CloudSyncEffects(app: AppStateHolders) {
}
