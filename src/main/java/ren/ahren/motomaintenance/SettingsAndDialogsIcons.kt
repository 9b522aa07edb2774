/*
 * Supplies rounded minus and plus icons at default size; both pass a null content description, so
 * they carry no accessibility label.
 */
package ren.ahren.motomaintenance

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsRemoveIcon() {
    Icon(Icons.Rounded.Remove, contentDescription = null)
}

@Composable
internal fun SettingsAddIcon() {
    Icon(Icons.Rounded.Add, contentDescription = null)
}
