/*
 * Renders a 16 dp rounded check icon with a null content description, so it carries no
 * accessibility label.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EntryFormsCheckIcon() {
    Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(16.dp))
}
