/*
 * Describes one motorcycle: its id, name, model, mileage in km, accent value, and optional photo,
 * drive kind and cooling flag.
 */
package ren.ahren.motomaintenance

data class Motorcycle(
    val id: String,
    val name: String,
    val model: String,
    val currentMileageKm: Int,
    val accentHex: Long,
    val photoUri: String? = null,
    val driveKind: MaintenanceDriveKind? = null,
    val waterCooled: Boolean = false,
)
