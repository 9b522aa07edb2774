package ren.ahren.motomaintenance

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Issue 5: to be written. */
@Composable
internal fun EntryOverlay(app: AppStateHolders) {
}

/** Issue 5: to be written. */
@Composable
internal fun EntryFab(app: AppStateHolders) {
}

/**
 * Issue 5 writes the full overlay. This minimal form, from issue 7, confirms only a
 * [DeleteTarget.Project] with its [deleteConfirmationCopy] and deletes it through [deleteProject].
 */
@Composable
internal fun DeleteConfirmOverlay(app: AppStateHolders) {
    val target = app.deleteTarget.value as? DeleteTarget.Project ?: return
    val text = deleteConfirmationCopy(app.copy, target)
    val close = {
        app.deleteTarget.value = null
        app.overlay.value = null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(text.title) },
        text = { Text(text.message) },
        confirmButton = {
            TextButton(onClick = {
                deleteProject(app, target.summary)
                close()
            }) { Text(app.copy.deleteControlLabel()) }
        },
        dismissButton = { TextButton(onClick = close) { Text(app.copy.cancel) } },
    )
}
