/*
 * Bundles one reminder entry: a motorcycle and item name, its status, and optional remaining
 * kilometres or days.
 */
package ren.ahren.motomaintenance

internal data class MaintenanceReminderItem(
    val motorcycleName: String,
    val itemName: String,
    val status: ProjectStatus,
    val remainingKm: Int?,
    val remainingDays: Int?,
    val kind: ReminderKind = ReminderKind.Maintenance,
    val insuranceNotice: InsuranceReminderNotice? = null,
)
