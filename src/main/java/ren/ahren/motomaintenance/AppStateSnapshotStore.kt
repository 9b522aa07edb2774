package ren.ahren.motomaintenance

import java.io.File

/** Versioned local app-state snapshot store backed by atomically written files, migrating older prefs-stored snapshots. */
class AppStateSnapshotStore(
    private val filesDir: File,
    private val prefs: AppStatePrefsMigration,
    private val encode: (AppState) -> String = { with(MaintenanceStorage) { it.toJson() }.toString() },
    private val writeAtomic: (File, String) -> Boolean = { file, contents -> writeFileAtomically(file, contents) },
) {
    val stateFile: File get() = File(filesDir, APP_STATE_FILE_NAME)
    val unreadableBackupFile: File get() = File(filesDir, APP_STATE_UNREADABLE_BACKUP_FILE_NAME)

    fun loadResult(lastGood: AppState? = null): StoredLoadResult = interpretStoredRaw(readOrMigrateRaw(), lastGood)

    fun save(state: AppState): Boolean {
        val existing = readOrMigrateRaw()
        if (!shouldOverwriteStoredRaw(existing, state)) {
            warnParse("Refusing to overwrite unreadable local snapshot with empty state")
            return false
        }
        // A non-blank snapshot that cannot be parsed is backed up before it is overwritten;
        // if that backup fails, the overwrite is refused.
        if (!existing.isNullOrBlank() && MaintenanceStorage.parseState(existing) == null) {
            val backupOk = backupUnreadable(existing)
            if (!backupOk) {
                warnParse("Refusing to overwrite unreadable snapshot because backup failed")
                return false
            }
        }
        val saved = writeAtomic(stateFile, encode(state))
        // After a successful write the file is the only copy, so stale prefs keys are dropped.
        if (saved) prefs.clearStateKeysAndMarkMigrated()
        return saved
    }

    fun readUnreadableBackupRaw(): String? {
        readFileIfPresent(unreadableBackupFile)?.takeIf { it.isNotBlank() }?.let { return it }
        return prefs.readUnreadableBackup()?.takeIf { it.isNotBlank() }
    }

    // The file always wins over prefs, and a prefs snapshot is copied to the file on first read,
    // so every read after that sees the file.
    internal fun readOrMigrateRaw(): String? {
        if (stateFile.isFile) {
            finishPrefsMigrationIfNeeded(); return readFileIfPresent(stateFile)
        }
        val blob = prefsBlob()
        if (!blob.isNullOrBlank()) {
            // Prefs keys are cleared only once the copy is confirmed on disk, so a failed write
            // leaves prefs as the source, and the blob is returned either way.
            if (writeAtomic(stateFile, blob) && stateFile.isFile) prefs.clearStateKeysAndMarkMigrated()
            return blob
        }
        // With nothing stored anywhere, the flag is set so the store is treated as migrated.
        if (!prefs.isMigratedToFile()) prefs.markMigratedToFile()
        return null
    }

    private fun prefsBlob(): String? {
        prefs.readCurrentKey()?.takeIf { it.isNotBlank() }?.let { return it }
        // Legacy keys are scanned in list order, and the first non-blank value wins.
        APP_STATE_LEGACY_PREFS_KEYS.firstNotNullOfOrNull { key -> prefs.readLegacyKey(key)?.takeIf { it.isNotBlank() } }?.let { return it }
        return null
    }

    private fun finishPrefsMigrationIfNeeded() {
        if (prefs.readCurrentKey() != null) {
            prefs.clearStateKeysAndMarkMigrated(); return
        }
        // A leftover key counts even if blank, because it is checked against null, not blank.
        if (APP_STATE_LEGACY_PREFS_KEYS.any { prefs.readLegacyKey(it) != null }) {
            prefs.clearStateKeysAndMarkMigrated(); return
        }
        if (!prefs.isMigratedToFile()) prefs.clearStateKeysAndMarkMigrated()
    }

    private fun backupUnreadable(existing: String): Boolean {
        if (writeAtomic(unreadableBackupFile, existing)) return true
        // An exception from the prefs write counts as a failed backup.
        return runCatching { prefs.writeUnreadableBackup(existing) }.isSuccess
    }
}
