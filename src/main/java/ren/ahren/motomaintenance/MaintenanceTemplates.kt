/*
 * Builds fixed maintenance presets for each drive kind and turns the user's edited drafts into
 * maintenance records for one motorcycle. maintenanceTemplateItems chooses a list by kind and adds
 * coolant when the bike is water-cooled. The draft functions wrap those items with a selection
 * flag and editable intervals, and merging matches earlier drafts by item id when the kind or
 * cooling changes. applyMaintenanceTemplate keeps selected drafts, skips names already recorded
 * for the bike, and returns the updated bike with the new records. Display text comes from copy.t
 * with Chinese and English strings.
 */
package ren.ahren.motomaintenance

import java.util.UUID

const val MAINTENANCE_TEMPLATE_DISCLAIMER_ZH = "间隔为常见原厂量级预设，以你的车主手册为准"
const val MAINTENANCE_TEMPLATE_DISCLAIMER_EN = "Intervals are common OEM-magnitude presets; follow your owner's manual."
/**
 * The chain lube and chain slack items share both values, so they come due at the same distance
 * and time.
 */
const val CHAIN_LUBE_SLACK_INTERVAL_KM = 1_000
const val CHAIN_LUBE_SLACK_INTERVAL_DAYS = 30

/**
 * Stores only the kind and cooling flag on the bike; applyMaintenanceTemplate creates the matching
 * records separately.
 */
fun Motorcycle.withMaintenanceTemplate(
    kind: MaintenanceDriveKind,
    waterCooled: Boolean,
): Motorcycle =
    copy(driveKind = kind, waterCooled = waterCooled)

fun maintenanceTemplateItems(
    kind: MaintenanceDriveKind,
    waterCooled: Boolean,
): List<MaintenanceTemplateItem> {
    // Ids such as oil, air_filter, spark, brake_pads and brake_fluid repeat across kinds, so a
    // merge can carry choices over when the kind changes. A null interval means the preset gives
    // no value on that axis.
    val items = when (kind) {
        MaintenanceDriveKind.Scooter -> listOf(
            item("oil", "更换机油", "Engine oil", "oil", MaintenanceTemplateAction.Replace, 3_000, 180),
            item("gearbox_oil", "更换齿轮油（最终传动）", "Final-drive gearbox oil", "gear_oil", MaintenanceTemplateAction.Replace, 6_000, 365),
            item("air_filter", "检查空气滤芯", "Inspect air filter", "filter", MaintenanceTemplateAction.Inspect, 5_000, 180),
            item("belt", "检查传动皮带（视磨损）", "Inspect drive belt (wear)", "transmission", MaintenanceTemplateAction.Inspect, 15_000, 730),
            item("spark", "更换火花塞", "Spark plug", "spark", MaintenanceTemplateAction.Replace, 10_000, 365),
            item("brake_pads", "检查刹车片（视磨损）", "Inspect brake pads (wear)", "brake_pads", MaintenanceTemplateAction.Inspect, 6_000, null),
            item("brake_fluid", "更换制动液", "Brake fluid", "brake_fluid", MaintenanceTemplateAction.Replace, null, 730),
        )
        MaintenanceDriveKind.Chain -> listOf(
            item("oil", "更换机油", "Engine oil", "oil", MaintenanceTemplateAction.Replace, 5_000, 180),
            item("oil_filter", "更换机油滤芯", "Oil filter", "oil", MaintenanceTemplateAction.Replace, 5_000, 180),
            item("chain_lube", "链条清洁润滑", "Clean and lube chain", "chain", MaintenanceTemplateAction.Service, CHAIN_LUBE_SLACK_INTERVAL_KM, CHAIN_LUBE_SLACK_INTERVAL_DAYS),
            item("chain_slack", "检查链条松紧／张力", "Inspect chain slack / tension", "chain", MaintenanceTemplateAction.Inspect, CHAIN_LUBE_SLACK_INTERVAL_KM, CHAIN_LUBE_SLACK_INTERVAL_DAYS),
            item("air_filter", "检查空气滤芯", "Inspect air filter", "filter", MaintenanceTemplateAction.Inspect, 10_000, 365),
            item("spark", "更换火花塞", "Spark plug", "spark", MaintenanceTemplateAction.Replace, 12_000, 365),
            item("brake_pads", "检查刹车片（视磨损）", "Inspect brake pads (wear)", "brake_pads", MaintenanceTemplateAction.Inspect, 6_000, null),
            item("brake_fluid", "更换制动液", "Brake fluid", "brake_fluid", MaintenanceTemplateAction.Replace, null, 730),
            item("chain_wear", "链条与链轮（视磨损）", "Chain and sprockets (wear)", "chain", MaintenanceTemplateAction.Inspect, 20_000, null),
        )
        MaintenanceDriveKind.Shaft -> listOf(
            item("oil", "更换机油", "Engine oil", "oil", MaintenanceTemplateAction.Replace, 5_000, 180),
            item("oil_filter", "更换机油滤芯", "Oil filter", "oil", MaintenanceTemplateAction.Replace, 5_000, 180),
            item("final_drive_oil", "更换最终传动／桥油", "Final-drive / axle oil", "gear_oil", MaintenanceTemplateAction.Replace, 20_000, 730),
            item("air_filter", "检查空气滤芯", "Inspect air filter", "filter", MaintenanceTemplateAction.Inspect, 10_000, 365),
            item("spark", "更换火花塞", "Spark plug", "spark", MaintenanceTemplateAction.Replace, 12_000, 365),
            item("brake_pads", "检查刹车片（视磨损）", "Inspect brake pads (wear)", "brake_pads", MaintenanceTemplateAction.Inspect, 6_000, null),
            item("brake_fluid", "更换制动液", "Brake fluid", "brake_fluid", MaintenanceTemplateAction.Replace, null, 730),
        )
    }
    // Coolant is appended last, so turning waterCooled on adds one item at the end; for example,
    // Chain grows from 9 to 10 items.
    return if (waterCooled) {
        items + item("coolant", "更换冷却液", "Coolant", "coolant", MaintenanceTemplateAction.Replace, null, 1_095)
    } else {
        items
    }
}

/**
 * Every item starts selected, and its preset intervals are copied into the draft so edits change
 * the draft and not the item.
 */
fun maintenanceTemplateDrafts(
    kind: MaintenanceDriveKind,
    waterCooled: Boolean,
): List<MaintenanceTemplateDraft> =
    maintenanceTemplateItems(kind, waterCooled).map { item ->
        MaintenanceTemplateDraft(
            item = item,
            selected = true,
            intervalKm = item.intervalKm,
            intervalDays = item.intervalDays,
        )
    }

fun mergeMaintenanceTemplateDrafts(
    previous: List<MaintenanceTemplateDraft>,
    kind: MaintenanceDriveKind,
    waterCooled: Boolean,
    resetIntervals: Boolean = false,
): List<MaintenanceTemplateDraft> {
    // Drafts whose id is missing from the new preset drop out here. For example, chain_lube and
    // chain_slack are gone after a switch from Chain to Shaft.
    val previousById = previous.associateBy { it.item.id }
    return maintenanceTemplateItems(kind, waterCooled).map { item ->
        val before = previousById[item.id]
        if (before == null) {
            // New to this preset (e.g. coolant toggled on): start selected with preset intervals.
            MaintenanceTemplateDraft(
                item = item,
                selected = true,
                intervalKm = item.intervalKm,
                intervalDays = item.intervalDays,
            )
        } else if (resetIntervals) {
            // Keep the user's select/deselect choice; refill intervals from the current kind preset.
            before.copy(item = item, intervalKm = item.intervalKm, intervalDays = item.intervalDays)
        } else {
            // Refreshes the item to the current preset's names, action and icon, while keeping the
            // user's selection and edited intervals.
            before.copy(item = item)
        }
    }
}

internal fun applyMaintenanceTemplate(
    bike: Motorcycle,
    kind: MaintenanceDriveKind,
    waterCooled: Boolean,
    drafts: List<MaintenanceTemplateDraft>,
    existingRecords: List<MaintenanceRecord>,
    nowMillis: Long,
    currency: CurrencyUnit,
    copy: AppCopy,
    idFactory: () -> String = { UUID.randomUUID().toString() },
): AppliedMaintenanceTemplate {
    // Normalized names already recorded for this bike; a template item whose key is in this set is
    // skipped, so applying the template again does not repeat records.
    val existing = existingRecords
        .filter { record -> record.motorcycleId == bike.id }
        .flatMap { record -> record.resolvedItemNames() }
        .map(::normalizeProjectKey)
        .filter { it.isNotEmpty() }
        .toSet()

    val appliedRecords = drafts
        .filter(MaintenanceTemplateDraft::selected)
        .mapNotNull { draft ->
            val name = draft.item.displayName(copy).trim()
            val key = normalizeProjectKey(name)
            // Drafts whose name normalizes to an empty key are also dropped instead of producing a
            // record.
            if (key.isEmpty() || key in existing) return@mapNotNull null
            // The baseline is the bike's current mileage and nowMillis, with zero costs and an
            // empty note. For example, oil with 5_000 km on a bike at 12_300 km is stored as
            // mileageKm 12_300 and intervalKm 5_000.
            MaintenanceRecord(
                id = idFactory(),
                motorcycleId = bike.id,
                itemName = name,
                mileageKm = bike.currentMileageKm,
                intervalKm = draft.intervalKm,
                intervalDays = draft.intervalDays,
                note = "",
                createdAt = nowMillis,
                iconKey = draft.item.iconKey,
                partsCost = 0.0,
                laborCost = 0.0,
                currency = currency,
                itemNames = listOf(name),
            )
        }

    // The bike gets the new kind and cooling flag even when every draft was skipped and records is
    // empty.
    return AppliedMaintenanceTemplate(
        motorcycle = bike.withMaintenanceTemplate(kind, waterCooled),
        records = appliedRecords,
    )
}

internal fun MaintenanceTemplateItem.displayName(copy: AppCopy): String =
    copy.t(
        chinese = nameZh,
        english = nameEn,
    )

/**
 * Maps each action to a short verb for the chosen language.
 */
internal fun MaintenanceTemplateAction.label(copy: AppCopy): String =
    when (this) {
        MaintenanceTemplateAction.Replace -> copy.t(chinese = "更换", english = "Replace")
        MaintenanceTemplateAction.Service -> copy.t(chinese = "保养", english = "Service")
        MaintenanceTemplateAction.Inspect -> copy.t(chinese = "检查", english = "Inspect")
    }

/**
 * Maps each drive kind to a label for the chosen language.
 */
internal fun MaintenanceDriveKind.label(copy: AppCopy): String =
    when (this) {
        MaintenanceDriveKind.Scooter -> copy.t(chinese = "踏板", english = "Scooter")
        MaintenanceDriveKind.Chain -> copy.t(chinese = "链传动跨骑", english = "Chain sport/standard")
        MaintenanceDriveKind.Shaft -> copy.t(chinese = "轴传动·无链", english = "Shaft drive · no chain")
    }

/**
 * Wraps the constructor with named arguments so that each preset row above fits on one line.
 */
private fun item(
    id: String,
    nameZh: String,
    nameEn: String,
    iconKey: String,
    action: MaintenanceTemplateAction,
    intervalKm: Int?,
    intervalDays: Int?,
): MaintenanceTemplateItem =
    MaintenanceTemplateItem(
        id = id,
        nameZh = nameZh,
        nameEn = nameEn,
        iconKey = iconKey,
        action = action,
        intervalKm = intervalKm,
        intervalDays = intervalDays,
    )
