/*
 * Holds the fuel-entry form as editable text plus chosen units and keeps it across Compose
 * saved-state restoration. `from` builds the first draft from an existing record, a catch-up
 * context, the bike and the settings. `Saver` round-trips a draft through `toSaveMap` and
 * `fromSaveMap`, storing enums by name.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver

data class FuelFormDraft(
    val mileage: String,
    val volume: String,
    val price: String,
    val dateMillis: Long,
    val gasType: String,
    val tankFull: Boolean,
    val currency: CurrencyUnit,
    val distanceInputUnit: DistanceUnit,
    val volumeInputUnit: VolumeUnit,
) {
    /**
     * Enums are stored as their name strings, which `fromSaveMap` parses back with `valueOf`.
     */
    fun toSaveMap(): Map<String, Any> {
        return mapOf(
            KEY_MILEAGE to mileage,
            KEY_VOLUME to volume,
            KEY_PRICE to price,
            KEY_DATE to dateMillis,
            KEY_GAS to gasType,
            KEY_TANK_FULL to tankFull,
            KEY_CURRENCY to currency.name,
            KEY_DISTANCE_UNIT to distanceInputUnit.name,
            KEY_VOLUME_UNIT to volumeInputUnit.name,
        )
    }

    companion object {
        private const val KEY_MILEAGE = "mileage"
        private const val KEY_VOLUME = "volume"
        private const val KEY_PRICE = "price"
        private const val KEY_DATE = "dateMillis"
        private const val KEY_GAS = "gasType"
        private const val KEY_TANK_FULL = "tankFull"
        private const val KEY_CURRENCY = "currency"
        private const val KEY_DISTANCE_UNIT = "distanceInputUnit"
        private const val KEY_VOLUME_UNIT = "volumeInputUnit"

        /**
         * `save` flattens the draft with `toSaveMap` and `restore` rebuilds it with `fromSaveMap`,
         * so both must use the same keys.
         */
        val Saver: Saver<FuelFormDraft, Any> =
            mapSaver(
                save = { it.toSaveMap() },
                restore = { fromSaveMap(it) },
            )

        /**
         * When the tank-full key is absent, `tankFull` becomes true. For each unit, a non-String
         * value gives null, and so does a name that makes `valueOf` throw, since `runCatching`
         * catches the throw; the elvis default then applies.
         */
        fun fromSaveMap(map: Map<String, Any?>): FuelFormDraft {
            return FuelFormDraft(
                mileage = map.string(KEY_MILEAGE),
                volume = map.string(KEY_VOLUME),
                price = map.string(KEY_PRICE),
                dateMillis = map.long(KEY_DATE),
                gasType = map.string(KEY_GAS),
                tankFull = map.boolean(KEY_TANK_FULL, default = true),
                // Unknown or missing unit names fall back to the defaults
                currency =
                    (map[KEY_CURRENCY] as? String)
                        ?.let { runCatching { CurrencyUnit.valueOf(it) }.getOrNull() }
                        ?: CurrencyUnit.CNY,
                distanceInputUnit =
                    (map[KEY_DISTANCE_UNIT] as? String)
                        ?.let { runCatching { DistanceUnit.valueOf(it) }.getOrNull() }
                        ?: DistanceUnit.KM,
                volumeInputUnit =
                    (map[KEY_VOLUME_UNIT] as? String)
                        ?.let { runCatching { VolumeUnit.valueOf(it) }.getOrNull() }
                        ?: VolumeUnit.LITER,
            )
        }

        /**
         * Each field prefers the record being edited, then catch-up suggestions, then the bike or
         * the clock. For example, a new entry with no catch-up and a bike at 12000 km gets mileage
         * from 12000 and `dateMillis` equal to `nowMillis`.
         */
        fun from(
            initial: FuelRecord?,
            bike: Motorcycle?,
            settings: AppSettings,
            nowMillis: Long = System.currentTimeMillis(),
            catchUp: FuelCatchUpContext? = null,
        ): FuelFormDraft {
            // Both values are null without a catch-up context, so the chains below skip to their
            // next source.
            val catchUpMileage = catchUp?.let { suggestedCatchUpMileageKm(it) }
            val catchUpDate = catchUp?.let { suggestedCatchUpCreatedAt(it) }
            // Price is formatted with two decimals when editing and is empty for a new entry. The
            // input units always come from settings, even when editing.
            return FuelFormDraft(
                mileage =
                    formatDistanceInput(
                        initial?.mileageKm ?: catchUpMileage ?: bike?.currentMileageKm,
                        settings,
                    ),
                volume = formatVolumeInput(initial?.liters, settings),
                price = initial?.totalPrice?.let { formatInputNumber(it, 2) }.orEmpty(),
                dateMillis = initial?.createdAt ?: catchUpDate ?: nowMillis,
                gasType = initial?.gasType ?: defaultFuelGrade(settings),
                tankFull = fuelFormTankFull(initial),
                currency = recordFormCurrency(initial?.currency, settings.currency),
                distanceInputUnit = settings.distanceUnit,
                volumeInputUnit = settings.volumeUnit,
            )
        }
    }
}
