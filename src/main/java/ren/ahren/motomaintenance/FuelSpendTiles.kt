/*
 * Groups the monthly and total fuel spend tiles into one value.
 */
package ren.ahren.motomaintenance

internal data class FuelSpendTiles(
    val monthly: FuelSpendTile,
    val total: FuelSpendTile,
)
