/*
 * Holds one spend tile's value, optional micro text and fuel-entry tap flag.
 */
package ren.ahren.motomaintenance

internal data class FuelSpendTile(
    val value: String,
    val micro: String?,
    val opensFuelEntry: Boolean,
)
