/*
 * A selectable item whose interval and icon default to null when omitted.
 */
package ren.ahren.motomaintenance

data class MaintenanceItemChoice(
    val name: String,
    val intervalKm: Int? = null,
    val intervalDays: Int? = null,
    val iconKey: String? = null
)
