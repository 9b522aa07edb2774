/*
 * Immutable bundle of the entered details needed to create a motorcycle.
 */
package ren.ahren.motomaintenance

data class NewMotorcycleInput(
    val name: String,
    val model: String,
    val mileageKm: Int,
    val driveKind: MaintenanceDriveKind,
    val waterCooled: Boolean,
)
