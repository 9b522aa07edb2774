/*
 * Draws the top bar and the garage dialog it opens, and both read and write the shared
 * AppStateHolders. The bar keeps two local flags, one for the garage dialog and one for the
 * overflow menu. Its other actions set shared flags or the overlay that other code shows, or store
 * new settings through updateSettings. GarageDialog stores a new selection, or sets
 * editingMotorcycle or deleteTarget and the overlay, and then calls onClose, which clears the
 * header's garage flag.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The top bar: the selected bike, which opens the garage, the sync and theme actions, and a menu
 * with feedback, the legal pages and settings.
 */
@Composable
internal fun AppHeader(app: AppStateHolders) {
    val copy = app.copy
    val settings = app.appSettings.value
    // The stored theme and the system dark mode together decide dark. That value picks the toggle
    // icon and is passed to afterHeaderToggle to work out the next theme.
    val dark = settings.theme.resolveDarkTheme(isSystemInDarkTheme())
    // Both flags are remembered only in this composable, so they survive recomposition but are not
    // shared with other screens.
    var garageOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1 the bike button takes whatever width the icon buttons leave, so a long
        // bike name is cut off with an ellipsis instead of pushing them off the bar.
        TextButton(onClick = { garageOpen = true }, modifier = Modifier.weight(1f)) {
            Icon(Icons.Rounded.TwoWheeler, contentDescription = copy.garageTitle)
            // With no motorcycles, selectedMotorcycle is null and the label falls back to the
            // select-vehicle text. With fill = false a short name takes only its own width, so the
            // chevron sits right after it.
            Text(
                app.selectedMotorcycle?.name ?: copy.selectVehicle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).padding(start = 8.dp),
            )
            Icon(Icons.Rounded.ExpandMore, contentDescription = null)
        }
        HeaderCloudSyncPill(app)
        IconButton(onClick = { app.overlay.value = OverlayContent.CloudSync }) {
            Icon(Icons.Rounded.CloudSync, contentDescription = copy.syncAction)
        }
        // Only the theme changes in the copied settings, and updateSettings both publishes and
        // saves them.
        IconButton(onClick = { app.updateSettings(settings.copy(theme = settings.theme.afterHeaderToggle(dark))) }) {
            Icon(if (dark) Icons.Rounded.LightMode else Icons.Rounded.DarkMode, contentDescription = copy.themeAction)
        }
        // The Box anchors the DropdownMenu to the more button.
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = copy.more) }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before raising its flag or overlay, so the menu does
                // not stay open over what it opened.
                DropdownMenuItem(text = { Text(copy.feedbackAction) }, onClick = { menuOpen = false; app.feedbackOpen.value = true })
                DropdownMenuItem(text = { Text(copy.legalAction) }, onClick = { menuOpen = false; app.legalOpen.value = true })
                DropdownMenuItem(
                    text = { Text(copy.settingsTitle()) },
                    onClick = { menuOpen = false; app.overlay.value = OverlayContent.Settings },
                )
            }
        }
    }
    // The dialog exists only while garageOpen is true, and its onClose lambda resets the flag.
    if (garageOpen) GarageDialog(app) { garageOpen = false }
}

/**
 * The garage: pick the selected bike (stored with the state), edit or delete a bike, or add one.
 * The last bike can't be deleted.
 */
@Composable
private fun GarageDialog(app: AppStateHolders, onClose: () -> Unit) {
    val copy = app.copy
    // The refusal message lives only in this dialog instance, so it is gone the next time the
    // garage opens.
    var refused by remember { mutableStateOf(false) }
    // This id follows the same fallback as selectedMotorcycle: if the stored id matches no bike,
    // the first bike shows as selected.
    val selectedId = app.selectedMotorcycle?.id
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(copy.garageTitle) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(copy.selectVehicle, style = MaterialTheme.typography.labelMedium)
                app.motorcycles.toList().forEach { bike ->
                    val select = {
                        app.selectedMotorcycleId.value = bike.id
                        app.persistAndRequestSync()
                        onClose()
                    }
                    // The radio button and the name both run select, which stores the id, saves
                    // and requests sync, and then closes the dialog.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = bike.id == selectedId, onClick = select)
                        Text(bike.name, modifier = Modifier.weight(1f).clickable(onClick = select), maxLines = 1)
                        // Edit passes this bike through editingMotorcycle, while the add button
                        // sets it to null; the motorcycle form reads it to tell editing from
                        // adding.
                        TextButton(onClick = {
                            app.editingMotorcycle.value = bike
                            app.overlay.value = OverlayContent.AddMotorcycle
                            onClose()
                        }) { Text(copy.editInfo) }
                        // Delete only stores a DeleteTarget and opens the confirm overlay. When
                        // motorcycles.size is 1 it sets refused instead and the dialog stays open.
                        TextButton(onClick = {
                            if (app.motorcycles.size > 1) {
                                app.deleteTarget.value = DeleteTarget.Bike(bike)
                                app.overlay.value = OverlayContent.DeleteConfirm
                                onClose()
                            } else {
                                refused = true
                            }
                        }) { Text(copy.deleteControlLabel()) }
                    }
                }
                if (refused) {
                    Text(copy.t("至少需要保留一辆车。", "Keep at least one motorcycle."), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                app.editingMotorcycle.value = null
                app.overlay.value = OverlayContent.AddMotorcycle
                onClose()
            }) { Text(copy.addMotorcycleTitle()) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(copy.done) } },
    )
}
