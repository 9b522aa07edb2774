/*
 * Tells an entry route apart: combined fuel-and-maintenance entry, or mileage entry.
 */
package ren.ahren.motomaintenance

enum class EntryRouteKind {
    FuelMaintenance,
    Mileage
}
