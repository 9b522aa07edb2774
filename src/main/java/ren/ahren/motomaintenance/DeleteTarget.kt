/*
 * Names which item a delete request targets, wrapping the item itself; a sealed when can cover all
 * five kinds.
 */
package ren.ahren.motomaintenance

sealed interface DeleteTarget {
    data class Bike(val motorcycle: Motorcycle) : DeleteTarget
    data class Project(val summary: MaintenanceProjectSummary) : DeleteTarget
    data class Record(val record: MaintenanceRecord) : DeleteTarget
    data class Fuel(val record: FuelRecord) : DeleteTarget
    data class Mileage(val record: MileageRecord) : DeleteTarget
}
