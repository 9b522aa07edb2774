/*
 * Implements the app-state migration store over SharedPreferences. It reads the current and legacy
 * state keys, keeps a backup of unreadable raw state, and records the migrated-to-file flag.
 */
package ren.ahren.motomaintenance

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPrefsAppStateMigration(
    private val prefs: SharedPreferences
) : AppStatePrefsMigration {
    override fun readCurrentKey(): String? =
        prefs.getString(APP_STATE_PREFS_KEY, null)

    override fun readLegacyKey(key: String): String? =
        prefs.getString(key, null)

    override fun readUnreadableBackup(): String? =
        prefs.getString(UNREADABLE_BACKUP_PREFS_KEY, null)

    override fun writeUnreadableBackup(raw: String) {
        prefs.edit { putString(UNREADABLE_BACKUP_PREFS_KEY, raw) }
    }

    override fun clearStateKeysAndMarkMigrated() {
        // One edit batch removes the current key and every legacy key and sets the migrated flag,
        // so all of these changes are applied together.
        prefs.edit {
            remove(APP_STATE_PREFS_KEY)
            APP_STATE_LEGACY_PREFS_KEYS.forEach { remove(it) }
            putBoolean(APP_STATE_MIGRATED_TO_FILE_KEY, true)
        }
    }

    override fun markMigratedToFile() {
        prefs.edit { putBoolean(APP_STATE_MIGRATED_TO_FILE_KEY, true) }
    }

    /**
     * Reads false when the flag was never written.
     */
    override fun isMigratedToFile(): Boolean =
        prefs.getBoolean(APP_STATE_MIGRATED_TO_FILE_KEY, false)
}
