/*
 * Builds string keys that tell form drafts apart and reads typed values from a string-keyed map.
 * An existing record uses its own id, while a new entry combines the bike id (empty when null)
 * with its context. The map readers fall back to a default when a key is missing or holds another
 * type.
 */
package ren.ahren.motomaintenance

/** Draft key: the record id, or a key built from the bike and project for a new entry. */
internal fun maintenanceFormKey(
    initial: MaintenanceRecord?,
    bikeId: String?,
    projectKey: String = ""
): String = initial?.id ?: "new-${bikeId.orEmpty()}-$projectKey"

/**
 * A catch-up key includes both neighbouring record ids, so each older and newer pair gets its own
 * draft.
 */
internal fun fuelFormKey(
    initial: FuelRecord?,
    bikeId: String?,
    catchUp: FuelCatchUpContext? = null
): String = initial?.id ?: if (catchUp != null) {
    "catchup-${bikeId.orEmpty()}-${catchUp.olderRecordId}-${catchUp.newerRecordId}"
} else {
    "new-${bikeId.orEmpty()}"
}

internal fun mileageFormKey(bikeId: String?): String = "new-odo-${bikeId.orEmpty()}"

internal fun Map<String, Any?>.string(key: String): String = this[key] as? String ?: ""

/**
 * Any Number is converted with toLong, so fractions are truncated; a missing or non-numeric value
 * gives 0.
 */
internal fun Map<String, Any?>.long(key: String): Long = when (val value = this[key]) {
    is Long -> value
    is Int -> value.toLong()
    is Number -> value.toLong()
    else -> 0L
}

internal fun Map<String, Any?>.boolean(key: String, default: Boolean): Boolean =
    this[key] as? Boolean ?: default

/**
 * A missing or non-string value returns the default directly, and an unknown name makes
 * enumValueOf throw, which runCatching turns into the default.
 */
private inline fun <reified T : Enum<T>> Map<String, Any?>.enum(key: String, default: T): T =
    runCatching { enumValueOf<T>(this[key] as? String ?: return default) }.getOrDefault(default)
