/*
 * Holds a template item with a selected flag and its own nullable km and day intervals.
 */
package ren.ahren.motomaintenance

data class MaintenanceTemplateDraft(
    val item: MaintenanceTemplateItem,
    val selected: Boolean,
    val intervalKm: Int?,
    val intervalDays: Int?,
)
