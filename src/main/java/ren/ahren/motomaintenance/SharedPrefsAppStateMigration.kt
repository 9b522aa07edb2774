package ren.ahren.motomaintenance

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPrefsAppStateMigration(
    private val prefs: SharedPreferences
) : AppStatePrefsMigration {
    override fun readCurrentKey(): String? =
        prefs.getString("app_state_v16", null)

    override fun readLegacyKey(key: String): String? =
        prefs.getString(key, null)

    override fun readUnreadableBackup(): String? =
        prefs.getString("app_state_unreadable_backup_v1", null)

    override fun writeUnreadableBackup(raw: String) {
        prefs.edit { putString("app_state_unreadable_backup_v1", raw) }
    }

    /**
     * A single edit removes the current and legacy state keys and sets the migrated flag, so all
     * of these apply together.
     */
    override fun clearStateKeysAndMarkMigrated() {
        prefs.edit {
            remove("app_state_v16")
            APP_STATE_LEGACY_PREFS_KEYS.forEach { remove(it) }
            putBoolean("app_state_migrated_to_file_v1", true)
        }
    }

    override fun markMigratedToFile() {
        prefs.edit { putBoolean("app_state_migrated_to_file_v1", true) }
    }

    /**
     * False until the migrated flag has been written.
     */
    override fun isMigratedToFile(): Boolean =
        prefs.getBoolean("app_state_migrated_to_file_v1", false)
}
