/*
 * The entry form's two tabs; index gives each tab's position, Fuel first.
 */
package ren.ahren.motomaintenance

enum class EntryFormTab(val index: Int) {
    Fuel(0),
    Maintenance(1)
}
