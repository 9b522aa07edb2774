/*
 * Holds the editable text state of the maintenance record form, so that an existing record, a
 * project preset, a bike and the app settings can be turned into form fields and kept across
 * recreation by a Compose Saver. from() builds the first draft. toSaveMap() flattens it into a map
 * of simple values, and fromSaveMap() rebuilds it from that map. The two save methods must agree
 * on the shared key constants and on the item name separator.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver

/**
 * Numbers are kept as the text shown in the inputs, and parsing happens elsewhere; from() always
 * starts totalCostEdited as false.
 */
data class MaintenanceFormDraft(
    val itemName: String,
    val mileage: String,
    val dateMillis: Long,
    val intervalKmText: String,
    val intervalDaysText: String,
    val note: String,
    val iconKey: String,
    val partsCost: String,
    val laborCost: String,
    val currency: CurrencyUnit,
    val distanceInputUnit: DistanceUnit,
    val itemNames: List<String> = emptyList(),
    val totalCost: String = "",
    val totalCostEdited: Boolean = false
) {
    /**
     * Returns itemNames after passing them through distinctMaintenanceItemNames; if that gives an
     * empty list, the single itemName is wrapped instead, so an itemNames of [] with itemName
     * "Oil" is checked as ["Oil"].
     */
    fun selectedItemNames(): List<String> =
        distinctMaintenanceItemNames(itemNames).ifEmpty { distinctMaintenanceItemNames(listOf(itemName)) }

    /**
     * Enums are stored by their name and the item list as one string joined on the separator, so
     * the map holds only strings, a Long and a Boolean.
     */
    fun toSaveMap(): Map<String, Any> = mapOf(
        KEY_ITEM_NAME to itemName,
        KEY_MILEAGE to mileage,
        KEY_DATE to dateMillis,
        KEY_INTERVAL_KM to intervalKmText,
        KEY_INTERVAL_DAYS to intervalDaysText,
        KEY_NOTE to note,
        KEY_ICON to iconKey,
        KEY_PARTS to partsCost,
        KEY_LABOR to laborCost,
        KEY_CURRENCY to currency.name,
        KEY_DISTANCE_UNIT to distanceInputUnit.name,
        KEY_ITEM_NAMES to itemNames.joinToString(ITEM_NAME_SEPARATOR.toString()),
        KEY_TOTAL to totalCost,
        KEY_TOTAL_EDITED to totalCostEdited
    )

    companion object {
        fun from(
            initial: MaintenanceRecord?,
            bike: Motorcycle?,
            projectPreset: MaintenanceProjectSummary?,
            settings: AppSettings,
            nowMillis: Long = System.currentTimeMillis()
        ): MaintenanceFormDraft {
            // A blank or whitespace-only preset name becomes null, so listOfNotNull below yields
            // an empty list rather than [""].
            val presetItemName = projectPreset?.itemName?.trim()?.takeIf { it.isNotEmpty() }
            // An existing record's names take priority, and the preset name is used only when
            // there is no record.
            val itemNames = initial?.resolvedItemNames() ?: listOfNotNull(presetItemName)
            // For each field, values from the record come first, then the preset, then the bike or
            // settings; the date falls back to nowMillis and the icon to "oil". The total is parts
            // plus labor, and a sum of 0.0 gives an empty string instead of a zero.
            return MaintenanceFormDraft(
                itemName = itemNames.firstOrNull() ?: initial?.itemName ?: "",
                mileage = formatDistanceInput(initial?.mileageKm ?: bike?.currentMileageKm, settings),
                dateMillis = initial?.createdAt ?: nowMillis,
                intervalKmText = formatDistanceInput(initial?.intervalKm ?: projectPreset?.intervalKm, settings),
                intervalDaysText = (initial?.intervalDays ?: projectPreset?.intervalDays)?.toString().orEmpty(),
                note = initial?.note.orEmpty(),
                iconKey = initial?.iconKey ?: projectPreset?.iconKey ?: "oil",
                partsCost = initial?.partsCost?.let(::formatOptionalCostInput).orEmpty(),
                laborCost = initial?.laborCost?.let(::formatOptionalCostInput).orEmpty(),
                currency = recordFormCurrency(initial?.currency, settings.currency),
                distanceInputUnit = settings.distanceUnit,
                itemNames = itemNames,
                totalCost = initial?.let {
                    (it.partsCost + it.laborCost).takeIf { amount -> amount != 0.0 }?.let(::formatOptionalCostInput)
                }.orEmpty(),
                totalCostEdited = false
            )
        }

        // Compose calls save when state must be kept and restore with the same map, so both
        // lambdas go through the map helpers.
        val Saver: Saver<MaintenanceFormDraft, Any> = mapSaver(
            save = { draft -> draft.toSaveMap() },
            restore = { map -> fromSaveMap(map) }
        )

        // An enum name that is missing or no longer valid falls back to CNY or KM because
        // runCatching turns the valueOf failure into null, and an empty icon falls back to "oil"
        // as in from().
        fun fromSaveMap(map: Map<String, Any?>): MaintenanceFormDraft =
            MaintenanceFormDraft(
                itemName = map.string(KEY_ITEM_NAME),
                mileage = map.string(KEY_MILEAGE),
                dateMillis = map.long(KEY_DATE),
                intervalKmText = map.string(KEY_INTERVAL_KM),
                intervalDaysText = map.string(KEY_INTERVAL_DAYS),
                note = map.string(KEY_NOTE),
                iconKey = map.string(KEY_ICON).ifEmpty { "oil" },
                partsCost = map.string(KEY_PARTS),
                laborCost = map.string(KEY_LABOR),
                currency = (map[KEY_CURRENCY] as? String)
                    ?.let { runCatching { CurrencyUnit.valueOf(it) }.getOrNull() }
                    ?: CurrencyUnit.CNY,
                distanceInputUnit = (map[KEY_DISTANCE_UNIT] as? String)
                    ?.let { runCatching { DistanceUnit.valueOf(it) }.getOrNull() }
                    ?: DistanceUnit.KM,
                itemNames = distinctMaintenanceItemNames(map.string(KEY_ITEM_NAMES).split(ITEM_NAME_SEPARATOR)),
                totalCost = map.string(KEY_TOTAL),
                totalCostEdited = map.boolean(KEY_TOTAL_EDITED, false)
            )

    }
}

// Unit separator placed between item names in the saved map.
private const val ITEM_NAME_SEPARATOR = '\u001F'
/**
 * These keys are written by toSaveMap and read by fromSaveMap, so renaming one stops already saved
 * drafts from restoring that field.
 */
private const val KEY_ITEM_NAME = "itemName"
private const val KEY_ITEM_NAMES = "itemNames"
private const val KEY_MILEAGE = "mileage"
private const val KEY_DATE = "dateMillis"
private const val KEY_INTERVAL_KM = "intervalKmText"
private const val KEY_INTERVAL_DAYS = "intervalDaysText"
private const val KEY_NOTE = "note"
private const val KEY_ICON = "iconKey"
private const val KEY_PARTS = "partsCost"
private const val KEY_LABOR = "laborCost"
private const val KEY_CURRENCY = "currency"
private const val KEY_DISTANCE_UNIT = "distanceInputUnit"
private const val KEY_TOTAL = "totalCost"
private const val KEY_TOTAL_EDITED = "totalCostEdited"
