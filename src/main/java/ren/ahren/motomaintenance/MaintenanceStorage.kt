package ren.ahren.motomaintenance

import android.util.Log

/**
 * Unlike hasUserRecords, this also requires that no motorcycle is selected.
 */
fun AppState.isVacant(): Boolean =
    motorcycles.isEmpty() &&
        records.isEmpty() &&
        fuelRecords.isEmpty() &&
        mileageRecords.isEmpty() &&
        insurancePolicies.isEmpty() &&
        selectedMotorcycleId.isBlank()

fun AppState.hasUserRecords(): Boolean =
    motorcycles.isNotEmpty() ||
        records.isNotEmpty() ||
        fuelRecords.isNotEmpty() ||
        mileageRecords.isNotEmpty() ||
        insurancePolicies.isNotEmpty()

/**
 * A blank input gives Empty. An input that cannot be parsed gives Unreadable and keeps the raw
 * text. Both fall back to lastGood, or to an empty state if none is given.
 */
internal fun interpretStoredRaw(raw: String?, lastGood: AppState? = null): StoredLoadResult {
    if (raw.isNullOrBlank()) {
        return StoredLoadResult.Empty(lastGood ?: AppState(emptyList(), emptyList(), emptyList(), ""))
    }
    val parsed = MaintenanceStorage.parseState(raw)
    return if (parsed != null) {
        StoredLoadResult.Readable(parsed)
    } else {
        StoredLoadResult.Unreadable(raw, lastGood ?: AppState(emptyList(), emptyList(), emptyList(), ""))
    }
}

/**
 * Overwriting is refused only when unreadable stored text exists and the new state is vacant, so
 * an empty state never replaces data that failed to parse.
 */
internal fun shouldOverwriteStoredRaw(existingRaw: String?, newState: AppState): Boolean =
    when {
        existingRaw.isNullOrBlank() -> true
        MaintenanceStorage.parseState(existingRaw) != null -> true
        newState.isVacant() -> false
        else -> true
    }

/**
 * Logging errors are swallowed so that warning never throws to the caller.
 */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
fun warnParse(message: String, error: Throwable? = null) {
    try {
        Log.w("MaintenanceStorage", message, error)
    } catch (_: Throwable) {
        // Logging failures are ignored.
    }
}
