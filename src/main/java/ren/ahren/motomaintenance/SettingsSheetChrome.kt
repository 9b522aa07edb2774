/*
 * Holds shared building blocks for settings sheets and dialogs: a data class that names spacing,
 * inset, elevation and background choices as integer dp values, plus three Compose pieces.
 * DialogSection puts caller content in a tonal card under an icon-and-title row. SettingsChipGrid
 * lays out single-choice filter chips in rows of a fixed size and reports taps through a callback.
 * StandardButton gives the main action button a minimum touch height. The composables use fixed dp
 * literals and take no SettingsSheetChrome parameter.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

data class SettingsSheetChrome(
    val sectionSpacingDp: Int,
    val horizontalInsetDp: Int,
    val contentVerticalInsetDp: Int,
    val headerVerticalInsetDp: Int,
    val sectionPaddingDp: Int,
    val sectionItemSpacingDp: Int,
    val sectionTonalElevationDp: Int,
    val usesBackgroundContainer: Boolean
)

/**
 * A titled card of a settings sheet or dialog: an icon and title row above the content. A
 * disabled section is drawn dimmed.
 */
@Composable
internal fun DialogSection(
    title: String,
    icon: ImageVector,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * A tonal elevation of 1dp tints the card against the sheet behind it, and the large shape
     * comes from the theme.
     */
    Surface(
        shape = MaterialTheme.shapes.large,
        tonalElevation = 1.dp,
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.38f),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon is decorative, because the title text beside it already names the
                // section for accessibility.
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

/**
 * Single-choice chips laid out [columns] per row; tapping a chip hands its option to [onSelect].
 */
@Composable
internal fun <T> SettingsChipGrid(
    options: List<T>,
    selected: T,
    columns: Int,
    onSelect: (T) -> Unit,
    label: (T) -> String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked splits the options into rows of at most columns items, so 5 options with columns
        // 2 give rows of 2, 2 and 1. columns must be at least 1, or chunked throws
        // IllegalArgumentException.
        options.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip takes weight 1f, so the chips in a row share its width evenly, and a
                // shorter last row gets wider chips.
                row.forEach { option ->
                    FilterChip(
                        selected = option == selected,
                        onClick = { onSelect(option) },
                        label = { Text(label(option)) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * The primary action button of a sheet or dialog, at least 48dp tall.
 */
@Composable
internal fun StandardButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The 48dp minimum height is chained after the caller's modifier, which keeps the button at a
    // common minimum touch-target height.
    Button(onClick = onClick, modifier = modifier.heightIn(min = 48.dp), enabled = enabled) {
        Text(text)
    }
}
