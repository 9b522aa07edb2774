/*
 * Abstracts preference access for moving stored state into a file, including a backup of
 * unreadable data and a migrated flag.
 */
package ren.ahren.motomaintenance

interface AppStatePrefsMigration {
    fun readCurrentKey(): String?
    fun readLegacyKey(key: String): String?
    fun readUnreadableBackup(): String?
    fun writeUnreadableBackup(raw: String)
    fun isMigratedToFile(): Boolean
    fun markMigratedToFile()
    fun clearStateKeysAndMarkMigrated()
}
