/*
 * Groups the text styles for fuel-related UI values, labels and interval figures.
 */
package ren.ahren.motomaintenance

import androidx.compose.ui.text.TextStyle

data class FuelUiTextStyles(
    val mileage: TextStyle,
    val amount: TextStyle,
    val metricValue: TextStyle,
    val label: TextStyle,
    val intervalDistance: TextStyle,
    val intervalValue: TextStyle,
)
