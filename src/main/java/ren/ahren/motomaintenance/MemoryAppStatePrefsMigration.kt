/*
 * Keeps prefs-migration state in public mutable fields, so a caller can seed it before use and
 * inspect it afterwards without any storage.
 */
package ren.ahren.motomaintenance

/** In-memory [AppStatePrefsMigration]. */
class MemoryAppStatePrefsMigration(
    var currentKey: String? = null,
    val legacy: MutableMap<String, String> = mutableMapOf(),
    var unreadableBackup: String? = null,
    var migratedToFile: Boolean = false,
) : AppStatePrefsMigration {
    override fun readCurrentKey(): String? = currentKey

    override fun readLegacyKey(key: String): String? = legacy[key]

    override fun readUnreadableBackup(): String? = unreadableBackup

    override fun writeUnreadableBackup(raw: String) {
        unreadableBackup = raw
    }

    /**
     * Clears the current key and legacy entries and sets the migrated flag, but keeps
     * unreadableBackup.
     */
    override fun clearStateKeysAndMarkMigrated() {
        currentKey = null
        legacy.clear()
        migratedToFile = true
    }

    override fun markMigratedToFile() {
        migratedToFile = true
    }

    override fun isMigratedToFile(): Boolean = migratedToFile
}
