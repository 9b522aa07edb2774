/*
 * Pairs a speed-dial action with its label and a prominence flag.
 */
package ren.ahren.motomaintenance

data class HomeSpeedDialItem(
    val action: HomeSpeedDialAction,
    val label: String,
    val prominent: Boolean
)
