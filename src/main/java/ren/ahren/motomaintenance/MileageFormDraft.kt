/*
 * Holds the text of a mileage form and lets Compose save and restore it as a string-keyed map when
 * state is lost, storing the unit by its enum name and reading it back by name.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver

data class MileageFormDraft(
    val mileage: String,
    val note: String,
    val distanceInputUnit: DistanceUnit
) {

    fun toSaveMap(): Map<String, Any> = mapOf(
        KEY_MILEAGE to mileage,
        KEY_NOTE to note,
        KEY_DISTANCE_UNIT to distanceInputUnit.name
    )

    companion object {
        private const val KEY_MILEAGE = "mileage"
        private const val KEY_NOTE = "note"
        private const val KEY_DISTANCE_UNIT = "distanceInputUnit"

        // Starts a draft from the bike's current mileage, formatted for the settings, with an
        // empty note; when no bike is given, null is passed for the mileage.
        fun from(bike: Motorcycle?, settings: AppSettings): MileageFormDraft = MileageFormDraft(
            mileage = formatDistanceInput(bike?.currentMileageKm, settings),
            note = "",
            distanceInputUnit = settings.distanceUnit
        )

        val Saver: Saver<MileageFormDraft, Any> = mapSaver(
            save = { it.toSaveMap() },
            restore = { restored ->
                fromSaveMap(restored)
            }
        )

        // A unit that is missing, not a string or not the name of any DistanceUnit falls back to
        // KM, so a bad saved map still restores.
        fun fromSaveMap(map: Map<String, Any?>): MileageFormDraft = MileageFormDraft(
            mileage = map.string(KEY_MILEAGE),
            note = map.string(KEY_NOTE),
            distanceInputUnit = (map[KEY_DISTANCE_UNIT] as? String)
                ?.let { runCatching { DistanceUnit.valueOf(it) }.getOrDefault(DistanceUnit.KM) }
                ?: DistanceUnit.KM
        )

    }
}
