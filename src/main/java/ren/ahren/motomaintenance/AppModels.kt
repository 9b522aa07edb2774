package ren.ahren.motomaintenance

import androidx.compose.ui.graphics.Color

internal fun MutableList<Motorcycle>.raiseMileageToAtLeast(
    motorcycleId: String,
    mileageKm: Int,
): Boolean {
    val index = indexOfFirst { it.id == motorcycleId }
    // Equal or lower mileage returns false, so mileage is never lowered.
    if (index < 0 || mileageKm <= this[index].currentMileageKm) return false
    this[index] = this[index].copy(currentMileageKm = mileageKm)
    return true
}

/**
 * Deletes a motorcycle and all information that belongs only to it. Refuses to delete the last
 * vehicle.
 */
internal fun deleteMotorcycleWithHistory(
    motorcycleId: String,
    motorcycles: MutableList<Motorcycle>,
    records: MutableList<MaintenanceRecord>,
    fuelRecords: MutableList<FuelRecord>,
    mileageRecords: MutableList<MileageRecord> = mutableListOf(),
    insurancePolicies: MutableList<InsurancePolicy> = mutableListOf(),
): Boolean {
    // Checked before the id, so a single bike is never removed, even when the id does not match.
    if (motorcycles.size <= 1) return false
    // When no bike had this id, the dependent lists are left untouched.
    if (!motorcycles.removeAll { it.id == motorcycleId }) return false
    records.removeAll { it.motorcycleId == motorcycleId }
    fuelRecords.removeAll { it.motorcycleId == motorcycleId }
    mileageRecords.removeAll { it.motorcycleId == motorcycleId }
    insurancePolicies.removeAll { it.motorcycleId == motorcycleId }
    return true
}

// --- Project-level operations ---------------------------------------------------------
//
// A maintenance record may carry several project names (see MaintenanceRecord.itemNames), so
// these operations work per distinct project key rather than per record. removeMaintenanceProject
// and rewriteProjectItemNames mutate the list in place and return the number of records they
// changed. They only touch records of a single motorcycleId.

/**
 * Removes [projectKey] from every record of [motorcycleId].
 *
 * A record whose only project this is gets deleted outright. When the project was one of several,
 * the record survives with the remaining projects and costs — in particular a single combined
 * labor cost is left untouched and simply attaches to whatever remains.
 */
internal fun removeMaintenanceProject(
    records: MutableList<MaintenanceRecord>,
    motorcycleId: String,
    projectKey: String,
): Int {
    // projectKey must already be normalized, because it is compared against normalizeProjectKey
    // output.
    if (projectKey.isEmpty()) return 0
    var changed = 0
    // A list iterator lets records be removed or replaced during the walk without shifting
    // indices.
    val iterator = records.listIterator()
    while (iterator.hasNext()) {
        val record = iterator.next()
        if (record.motorcycleId != motorcycleId) continue
        val names = record.resolvedItemNames()
        if (names.none { normalizeProjectKey(it) == projectKey }) continue
        val remaining = names.filter { normalizeProjectKey(it) != projectKey }
        if (remaining.isEmpty()) {
            iterator.remove()
        } else {
            iterator.set(record.withItemNames(remaining))
        }
        // Counts deleted records and rewritten records alike.
        changed += 1
    }
    return changed
}

/**
 * Renames [fromProjectKey] to [newItemName] within one bike's history: rewrites that project's
 * name in every record that carries it, in place, preserving its position in each record's list.
 */
internal fun rewriteProjectItemNames(
    records: MutableList<MaintenanceRecord>,
    motorcycleId: String,
    fromProjectKey: String,
    newItemName: String,
): Int {
    val trimmed = newItemName.trim()
    if (trimmed.isEmpty() || fromProjectKey.isEmpty()) return 0
    var changed = 0
    for (idx in records.indices) {
        val record = records[idx]
        if (record.motorcycleId != motorcycleId) continue
        val names = record.resolvedItemNames()
        val hitIndex = names.indexOfFirst { normalizeProjectKey(it) == fromProjectKey }
        if (hitIndex < 0) continue
        // Skips a record only when the spelling already matches and itemNames is already filled
        // in. A record that holds the name only in the compatibility itemName is still rewritten,
        // which moves the name into itemNames.
        if (names[hitIndex] == trimmed && record.itemNames == names) continue
        val updated = names.toMutableList()
        updated[hitIndex] = trimmed
        val rewritten = record.withItemNames(updated)
        // withItemNames removes duplicates again. If the new name shares a key with another
        // project on the same record, the two merge and the first one keeps its place. The
        // equality check stops no-op rewrites from being counted.
        if (rewritten != record) {
            records[idx] = rewritten
            changed += 1
        }
    }
    return changed
}

/**
 * Returns the project that already owns [newItemName], or null when the rename is harmless (same
 * project under a different spelling, or a genuinely new name). A non-null result means the rename
 * would *merge* two existing projects.
 */
internal fun collidingMaintenanceProject(
    projects: List<MaintenanceProjectSummary>,
    fromProjectKey: String,
    newItemName: String,
): MaintenanceProjectSummary? {
    val newKey = normalizeProjectKey(newItemName)
    // A rename that only changes the spelling of the same key is not a collision.
    if (newKey.isEmpty() || newKey == fromProjectKey) return null
    return projects.firstOrNull { it.projectKey == newKey }
}

/**
 * Project names on this record — [MaintenanceRecord.itemNames], or a single name taken from the
 * compatibility [MaintenanceRecord.itemName] when itemNames is empty.
 */
internal fun MaintenanceRecord.resolvedItemNames(): List<String> {
    // A non-empty itemNames wins. itemName is used only when the list holds no usable name after
    // trimming and removing duplicates.
    val fromList = distinctMaintenanceItemNames(itemNames)
    if (fromList.isNotEmpty()) return fromList
    // The fallback is taken as one name and is not split on "、".
    val single = itemName.trim()
    return if (single.isEmpty()) emptyList() else listOf(single)
}

internal fun distinctMaintenanceItemNames(names: List<String>): List<String> {
    // The first spelling of each key wins, trimmed. Entries whose key is empty are dropped.
    val seen = HashSet<String>()
    val out = ArrayList<String>(names.size)
    for (raw in names) {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) continue
        val key = normalizeProjectKey(trimmed)
        if (key.isEmpty() || !seen.add(key)) continue
        out.add(trimmed)
    }
    return out
}

internal fun maintenanceCompatItemName(itemNames: List<String>): String {
    val distinct = distinctMaintenanceItemNames(itemNames)
    // For example, ["Oil", "oil ", "Chain"] becomes "Oil、Chain".
    return distinct.joinToString("、")
}

/**
 * Writes both fields consistently.
 */
internal fun MaintenanceRecord.withItemNames(names: List<String>): MaintenanceRecord {
    val distinct = distinctMaintenanceItemNames(names)
    return copy(
        itemName = maintenanceCompatItemName(distinct),
        itemNames = distinct,
    )
}

/**
 * True means the selection has no usable project name.
 */
internal fun maintenanceItemsSelectionError(names: List<String>): Boolean =
    distinctMaintenanceItemNames(names).isEmpty()

/**
 * Compact Chinese summary for a record's projects. One or two projects are shown by name; from
 * three up it collapses to the first name plus a count ("更换机油 等 4 项").
 */
internal fun maintenanceItemsSummaryZh(names: List<String>): String {
    val distinct = distinctMaintenanceItemNames(names)
    return when (distinct.size) {
        0 -> ""
        1 -> distinct[0]
        2 -> "${distinct[0]}、${distinct[1]}"
        else -> "${distinct[0]} 等 ${distinct.size} 项"
    }
}

/**
 * Decides the (partsCost, laborCost) split for the sheet's single total cost.
 *
 * When the total was edited, the new split is `(enteredTotal, 0.0)`. Untouched edits preserve the
 * original two fields exactly. Creation always passes the user's typed total as parts because no
 * previous split exists.
 */
internal fun splitMaintenanceTotalCost(
    previous: MaintenanceRecord?,
    enteredTotal: Double,
    totalEdited: Boolean,
): Pair<Double, Double> = if (previous != null && !totalEdited) {
    // Keeps the stored split exactly. For example, parts 80 and labor 20 stay 80/20, while the
    // sheet shows a total of 100.
    previous.partsCost to previous.laborCost
} else {
    // An edited total of 120 becomes (120.0, 0.0), so any earlier labor amount is folded into
    // parts.
    enteredTotal to 0.0
}

/**
 * Builds the recommended-items grid for a motorcycle: its own maintenance-project chips first,
 * then any extra name not already present. Chips are distinct by [normalizeProjectKey].
 */
internal fun maintenanceItemChoices(
    projects: List<MaintenanceProjectSummary>,
    extraNames: List<String> = emptyList(),
): List<MaintenanceItemChoice> {
    // Insertion order keeps the project chips ahead of the extra names.
    val byKey = LinkedHashMap<String, MaintenanceItemChoice>()
    for (project in projects) {
        val key = normalizeProjectKey(project.itemName)
        if (key.isEmpty()) continue
        // When a later project has the same key, it replaces the value but keeps the first
        // position.
        byKey[key] = MaintenanceItemChoice(
            project.itemName,
            project.intervalKm,
            project.intervalDays,
            project.iconKey,
        )
    }
    for (name in extraNames) {
        val key = normalizeProjectKey(name)
        if (key.isEmpty()) continue
        // Extra names never replace a project chip, so its intervals and icon are kept.
        if (byKey.containsKey(key)) continue
        byKey[key] = MaintenanceItemChoice(name.trim())
    }
    return byKey.values.toList()
}

/**
 * Toggles [name] in the selection of the add/edit maintenance sheet, keyed by
 * [normalizeProjectKey] so case or spacing variants cannot coexist. Untoggle removes the existing
 * entry (matched by key) while preserving the relative order of the rest; a toggle that finds no
 * key match appends the trimmed name.
 */
internal fun toggleMaintenanceItem(
    selected: List<String>,
    name: String,
): List<String> {
    val trimmed = name.trim()
    val key = normalizeProjectKey(trimmed)
    // A blank name leaves the selection unchanged apart from removing duplicates.
    if (key.isEmpty()) return distinctMaintenanceItemNames(selected)
    val existing = distinctMaintenanceItemNames(selected)
    if (existing.any { normalizeProjectKey(it) == key }) {
        return existing.filterNot { normalizeProjectKey(it) == key }
    }
    // New names are appended at the end.
    return distinctMaintenanceItemNames(existing + trimmed)
}

/**
 * Per-project rollup. A single record may belong to several projects, so this groups by project
 * key rather than by record id; the newest record's spelling of the project is the display label.
 */
internal fun maintenanceProjectSummaries(
    records: List<MaintenanceRecord>,
    currentMileageKm: Int,
    nowMillis: Long,
): List<MaintenanceProjectSummary> {
    val grouped = LinkedHashMap<String, MutableList<MaintenanceRecord>>()
    records.forEach { record ->
        for (itemName in record.resolvedItemNames()) {
            val key = normalizeProjectKey(itemName)
            if (key.isEmpty()) continue
            grouped.getOrPut(key) { mutableListOf() }.add(record)
        }
    }
    return grouped.map { (projectKey, items) ->
        val history = items
            .distinctBy { it.id }
            .sortedByDescending { it.createdAt }
        // This cannot fail, because every record in the group has a name with this key. The newest
        // record's spelling is used as the label.
        val displayName = history.first().resolvedItemNames().first { normalizeProjectKey(it) == projectKey }
        // Intervals come only from the newest record that covers this project alone. A record that
        // covers several projects never sets intervals, so if no such single record exists, both
        // due values stay null.
        val newestSingle = history.firstOrNull { record ->
            val names = record.resolvedItemNames()
            names.size == 1 && normalizeProjectKey(names[0]) == projectKey
        }
        val intervalKm = newestSingle?.intervalKm
        val intervalDays = newestSingle?.intervalDays
        val newest = history.first()
        // Counts from the newest record of the project, even if that record covers several
        // projects. For example, 12_000 + 3_000 gives a due mileage of 15_000.
        val dueMileageKm = intervalKm?.let { newest.mileageKm + it }
        // Int times Long is computed as Long, so long intervals do not overflow. For example, 180
        // days is 15_552_000_000 ms added to createdAt.
        val dueAt = intervalDays?.let { newest.createdAt + it * DAY_IN_MILLIS }
        MaintenanceProjectSummary(
            itemName = displayName,
            projectKey = projectKey,
            serviceMileageKm = newest.mileageKm,
            serviceTimeMillis = newest.createdAt,
            nextMileageKm = dueMileageKm,
            nextTimeMillis = dueAt,
            intervalKm = intervalKm,
            intervalDays = intervalDays,
            note = newestSingle?.note ?: newest.note,
            iconKey = newestSingle?.iconKey ?: newest.iconKey,
            remainingKm = dueMileageKm?.minus(currentMileageKm),
            remainingDays = dueAt?.let { ((it - nowMillis) / DAY_IN_MILLIS).toInt() },
            history = history,
        )
    }
}

/**
 * A new fuel form starts as a full tank.
 */
internal fun fuelFormTankFull(initial: FuelRecord?): Boolean = initial?.tankFull ?: true

internal fun MutableList<FuelRecord>.replaceFuelById(id: String, transform: (FuelRecord) -> FuelRecord): Boolean {
    val index = indexOfFirst { it.id == id }
    if (index < 0) return false
    // Only the first record with this id is replaced.
    this[index] = transform(this[index])
    return true
}

internal fun MutableList<MaintenanceRecord>.replaceMaintenanceById(
    id: String,
    transform: (MaintenanceRecord) -> MaintenanceRecord,
): Boolean {
    val index = indexOfFirst { it.id == id }
    if (index < 0) return false
    this[index] = transform(this[index])
    return true
}

internal fun FuelRecord.withFormSave(
    mileageKm: Int,
    liters: Double,
    totalPrice: Double,
    createdAt: Long,
    gasType: String,
    tankFull: Boolean,
    currency: CurrencyUnit,
    litersEstimated: Boolean = false,
    totalPriceEstimated: Boolean = false,
): FuelRecord = copy(
    mileageKm = mileageKm,
    liters = liters,
    totalPrice = totalPrice,
    createdAt = createdAt,
    gasType = gasType,
    currency = currency,
    tankFull = tankFull,
    litersEstimated = litersEstimated,
    totalPriceEstimated = totalPriceEstimated,
)

internal fun FuelRecord.withFormSave(save: FuelFormSave): FuelRecord = withFormSave(
    mileageKm = save.mileageKm,
    liters = save.liters,
    totalPrice = save.totalPrice,
    createdAt = save.createdAt,
    gasType = save.gasType,
    tankFull = save.tankFull,
    currency = save.currency,
    litersEstimated = save.litersEstimated,
    totalPriceEstimated = save.totalPriceEstimated,
)

internal fun MaintenanceRecord.withFormSave(
    itemName: String,
    mileageKm: Int,
    createdAt: Long,
    intervalKm: Int?,
    intervalDays: Int?,
    note: String,
    iconKey: String,
    partsCost: Double,
    laborCost: Double,
    currency: CurrencyUnit,
): MaintenanceRecord = withFormSave(
    MaintenanceFormSave(
        itemNames = listOf(itemName),
        mileageKm = mileageKm,
        createdAt = createdAt,
        intervalKm = intervalKm,
        intervalDays = intervalDays,
        note = note,
        iconKey = iconKey,
        partsCost = partsCost,
        laborCost = laborCost,
        currency = currency,
    ),
)

internal fun MaintenanceRecord.withFormSave(save: MaintenanceFormSave): MaintenanceRecord =
    withItemNames(save.itemNames).copy(
        mileageKm = save.mileageKm,
        intervalKm = save.intervalKm,
        intervalDays = save.intervalDays,
        note = save.note,
        createdAt = save.createdAt,
        iconKey = save.iconKey,
        partsCost = save.partsCost,
        laborCost = save.laborCost,
        currency = save.currency,
    )

internal val RECORD_CURRENCY_OPTIONS: List<CurrencyUnit> = listOf(
    CurrencyUnit.CNY,
    CurrencyUnit.USD,
    CurrencyUnit.EUR,
    CurrencyUnit.GBP,
)

internal fun recordFormCurrency(
    initial: CurrencyUnit?,
    settingsCurrency: CurrencyUnit,
): CurrencyUnit = initial ?: settingsCurrency

internal fun deleteConfirmationCopy(copy: AppCopy, target: DeleteTarget): DeleteConfirmationCopy =
    when (target) {
        is DeleteTarget.Record -> DeleteConfirmationCopy(
            copy.t("删除记录", "Delete record"),
            copy.t("确认要删除该条保养记录吗？", "Delete this maintenance record?"),
        )
        is DeleteTarget.Fuel -> DeleteConfirmationCopy(
            copy.t("删除油耗记录", "Delete fuel record"),
            copy.t("确认要删除这条加油记录吗？", "Delete this fuel record?"),
        )
        is DeleteTarget.Mileage -> DeleteConfirmationCopy(
            copy.t("删除里程", "Delete mileage"),
            copy.t("确认要删除这条仅里程记录吗？", "Delete this mileage-only record?"),
        )
        is DeleteTarget.Bike -> DeleteConfirmationCopy(
            copy.t("删除车辆", "Delete motorcycle"),
            copy.t(
                "确认要删除车辆“${target.motorcycle.name}”吗？该车的加油记录、保养记录和交强险也会一并删除。",
                "Delete motorcycle \"${target.motorcycle.name}\"? This bike's fuel records, service history, and compulsory insurance will also be deleted.",
            ),
        )
        is DeleteTarget.Project -> {
            val itemName = target.summary.itemName
            DeleteConfirmationCopy(
                copy.t("删除项目", "Delete item"),
                copy.t("确认要删除“$itemName”及其所有记录吗？", "Delete \"$itemName\" and all of its records?"),
            )
        }
    }

internal val StatusWarningColor = Color(0xFFFF9500)
