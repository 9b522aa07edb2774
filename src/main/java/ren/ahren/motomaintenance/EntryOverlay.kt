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

/** Minimal confirm for DeleteTarget.Bike only (issue 4); issue 5 writes the full one. */
@Composable
internal fun DeleteConfirmOverlay(app: AppStateHolders) {
    val target = app.deleteTarget.value ?: return
    val confirm = deleteConfirmationCopy(app.copy, target)
    val close = {
        app.deleteTarget.value = null
        app.overlay.value = null
    }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = close,
        title = { androidx.compose.material3.Text(confirm.title) },
        text = { androidx.compose.material3.Text(confirm.message) },
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = {
                if (target is DeleteTarget.Bike) deleteBike(app, target.motorcycle)
                close()
            }) { androidx.compose.material3.Text(app.copy.deleteControlLabel()) }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = close) { androidx.compose.material3.Text(app.copy.cancel) }
        },
    )
}
