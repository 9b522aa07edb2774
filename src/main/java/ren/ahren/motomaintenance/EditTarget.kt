/*
 * Tells editing an existing maintenance or fuel record apart from starting new maintenance from a
 * summary.
 */
package ren.ahren.motomaintenance

sealed interface EditTarget {
    data class Maintenance(val record: MaintenanceRecord) : EditTarget
    data class NewMaintenance(val summary: MaintenanceProjectSummary) : EditTarget
    data class Fuel(val record: FuelRecord) : EditTarget
}
