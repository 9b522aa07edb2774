/*
 * Renders the market-specific section by delegating wholly to IcpFilingSection with the given
 * copy.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.Composable

@Composable
internal fun MarketSpecificSection(copy: AppCopy) {
    IcpFilingSection(copy)
}
