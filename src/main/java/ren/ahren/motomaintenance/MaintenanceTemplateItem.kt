/*
 * Describes one maintenance template entry: an id, nameZh and nameEn, an icon key, an action and
 * optional km and day intervals.
 */
package ren.ahren.motomaintenance

data class MaintenanceTemplateItem(
    val id: String,
    val nameZh: String,
    val nameEn: String,
    val iconKey: String,
    val action: MaintenanceTemplateAction,
    val intervalKm: Int?,
    val intervalDays: Int?,
)
