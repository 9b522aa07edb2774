/*
 * Maps stored drive-type strings back to drive kinds.
 */
package ren.ahren.motomaintenance

/**
 * 车辆传动方式；[storageKey] 为存储时使用的键。
 */
enum class MaintenanceDriveKind(val storageKey: String) {
    Scooter("scooter"),
    Chain("chain"),
    Shaft("shaft"),
    ;

    companion object {
        fun fromStorage(raw: String?): MaintenanceDriveKind? {
            // Trimming plus case-insensitive matching lets " CHAIN " resolve to Chain; null or
            // unknown text returns null.
            val key = raw?.trim().orEmpty()
            return entries.firstOrNull { it.storageKey.equals(key, ignoreCase = true) }
        }
    }
}
