/*
 * Keeps the app state as a JSON file in filesDir and moves any copy still held under preference
 * keys into that file the first time it is read or saved. readOrMigrateRaw is the single read
 * path, so loadResult and save both can trigger that migration before they do anything else. save
 * refuses to write in two cases: when shouldOverwriteStoredRaw rejects the new state, or when an
 * unparseable snapshot cannot first be copied to a backup. Preference keys are cleared only after
 * a file write succeeds, so a failed write leaves the old copy there for the next attempt. Every
 * write goes through a temp file that is synced and then renamed.
 */
package ren.ahren.motomaintenance

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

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
        // Reading through readOrMigrateRaw means a snapshot held only in prefs is copied into the
        // file before the overwrite checks run.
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
        // Prefs are cleared only after a successful write, so the prefs copy survives a failed
        // save.
        if (saved) prefs.clearStateKeysAndMarkMigrated()
        return saved
    }

    fun readUnreadableBackupRaw(): String? {
        // The backup file wins. The prefs backup is read only when the file is missing, unreadable
        // or blank.
        readFileIfPresent(unreadableBackupFile)?.takeIf { it.isNotBlank() }?.let { return it }
        return prefs.readUnreadableBackup()?.takeIf { it.isNotBlank() }
    }

    internal fun readOrMigrateRaw(): String? {
        // An existing file takes priority over any prefs copy, and leftover prefs keys are cleared
        // instead of being read.
        if (stateFile.isFile) {
            finishPrefsMigrationIfNeeded(); return readFileIfPresent(stateFile)
        }
        val blob = prefsBlob()
        if (!blob.isNullOrBlank()) {
            // The blob is returned even if the write fails, so this load still works and migration
            // is retried on the next call.
            if (writeAtomic(stateFile, blob) && stateFile.isFile) prefs.clearStateKeysAndMarkMigrated()
            return blob
        }
        if (!prefs.isMigratedToFile()) prefs.markMigratedToFile()
        return null
    }

    private fun prefsBlob(): String? {
        // Search order is the current key first, then the legacy keys in list order. Blank values
        // are skipped.
        prefs.readCurrentKey()?.takeIf { it.isNotBlank() }?.let { return it }
        APP_STATE_LEGACY_PREFS_KEYS.firstNotNullOfOrNull { key -> prefs.readLegacyKey(key)?.takeIf { it.isNotBlank() } }?.let { return it }
        return null
    }

    private fun finishPrefsMigrationIfNeeded() {
        // Keys are tested with != null here, not for blankness, so even blank leftover keys
        // trigger the clear.
        if (prefs.readCurrentKey() != null) {
            prefs.clearStateKeysAndMarkMigrated(); return
        }
        if (APP_STATE_LEGACY_PREFS_KEYS.any { prefs.readLegacyKey(it) != null }) {
            prefs.clearStateKeysAndMarkMigrated(); return
        }
        if (!prefs.isMigratedToFile()) prefs.clearStateKeysAndMarkMigrated()
    }

    private fun backupUnreadable(existing: String): Boolean {
        // Any exception thrown while writing to prefs becomes false, which makes save refuse the
        // overwrite.
        if (writeAtomic(unreadableBackupFile, existing)) return true
        return runCatching { prefs.writeUnreadableBackup(existing) }.isSuccess
    }
}

internal const val APP_STATE_FILE_NAME: String = "app_state_v16.json"
internal const val APP_STATE_UNREADABLE_BACKUP_FILE_NAME: String = "app_state_unreadable_backup_v1.json"
internal const val APP_STATE_PREFS_KEY: String = "app_state_v16"
internal const val UNREADABLE_BACKUP_PREFS_KEY: String = "app_state_unreadable_backup_v1"
internal const val APP_STATE_MIGRATED_TO_FILE_KEY: String = "app_state_migrated_to_file_v1"
/**
 * The list runs newest first because firstNotNullOfOrNull takes the first non-blank hit. For
 * example, a v15 value shadows a v3 value.
 */
internal val APP_STATE_LEGACY_PREFS_KEYS: List<String> = listOf(
    "app_state_v15",
    "app_state_v14",
    "app_state_v13",
    "app_state_v12",
    "app_state_v11",
    "app_state_v10",
    "app_state_v9",
    "app_state_v8",
    "app_state_v7",
    "app_state_v6",
    "app_state_v5",
    "app_state_v4",
    "app_state_v3",
    "app_state_v2",
    "app_state_v1",
    "app_state",
)

internal fun readFileIfPresent(file: File): String? {
    // Returns null both when the file is missing and when it cannot be read, and only the read
    // failure is logged.
    if (!file.isFile) return null
    return runCatching { file.readText(Charsets.UTF_8) }
        .onFailure { warnParse("Failed to read ${file.name}", it) }
        .getOrNull()
}

/** Writes via temp + fsync + rename so a crash never leaves a partial snapshot at the live path. */
internal fun writeFileAtomically(
    target: File,
    contents: String,
    afterStaging: (File) -> Unit = {},
): Boolean {
    val dir = target.parentFile ?: return false
    if (!dir.exists() && !dir.mkdirs()) return false
    // The temp file sits beside the target, so the rename stays within one directory. A stale temp
    // file is overwritten.
    val tmp = File(dir, "${target.name}.tmp")
    return runCatching {
        tmp.outputStream().use { stream ->
            stream.write(contents.toByteArray(Charsets.UTF_8))
            stream.flush()
            // The bytes are synced to storage before the rename, so the renamed file already holds
            // the full contents.
            stream.fd.sync()
        }
        // The hook runs after staging is complete and before the temp file replaces the target.
        afterStaging(tmp)
        try {
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: Exception) {
            // Fall back to delete + rename when an atomic move is not supported.
            if (target.exists() && !target.delete()) {
                // The temp file is removed on every failure path.
                tmp.delete()
                return false
            }
            if (!tmp.renameTo(target)) {
                tmp.delete()
                return false
            }
        }
        true
    }.getOrElse {
        warnParse("Atomic write failed for ${target.name}", it)
        if (tmp.exists() && tmp.isFile) tmp.delete()
        false
    }
}
