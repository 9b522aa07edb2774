/*
 * Keeps the app's data on the device and converts it to and from JSON and CSV. App state goes
 * through an AppStateSnapshotStore rooted in filesDir. Settings, the cloud session, cloud version
 * and revision counters, consent and first-run flags each sit under their own key in one
 * SharedPreferences file. parseState and AppState.toJson are the two halves of one JSON format,
 * reused for cloud payloads and nested inside backup envelopes; imports also rescan the raw text
 * to restore currencies. Methods marked @Synchronized share the object's lock, so loads, saves and
 * revision read-modify-write steps never interleave.
 */
package ren.ahren.motomaintenance

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * True only when all five lists are empty and no motorcycle is selected. ignoredFuelSegments is
 * not checked, so a state holding only ignored segments still counts as vacant.
 * shouldOverwriteStoredRaw uses this to refuse writing such a state over stored text that cannot
 * be parsed.
 */
fun AppState.isVacant(): Boolean =
    motorcycles.isEmpty() &&
        records.isEmpty() &&
        fuelRecords.isEmpty() &&
        mileageRecords.isEmpty() &&
        insurancePolicies.isEmpty() &&
        selectedMotorcycleId.isBlank()

/**
 * Looser than the negation of isVacant: selectedMotorcycleId is not considered. A state with no
 * lists filled but a non-blank selected id therefore is neither vacant nor has user records.
 */
fun AppState.hasUserRecords(): Boolean =
    motorcycles.isNotEmpty() ||
        records.isNotEmpty() ||
        fuelRecords.isNotEmpty() ||
        mileageRecords.isNotEmpty() ||
        insurancePolicies.isNotEmpty()

/**
 * Sorts raw stored text into three outcomes. Null or blank gives Empty. Text that parseState
 * accepts gives Readable. Anything else gives Unreadable, which keeps the raw text. Empty and
 * Unreadable carry lastGood when given, else a state built from three empty lists and a blank
 * selected id.
 */
internal fun interpretStoredRaw(raw: String?, lastGood: AppState? = null): StoredLoadResult {
    if (raw.isNullOrBlank()) {
        return StoredLoadResult.Empty(lastGood ?: AppState(emptyList(), emptyList(), emptyList(), ""))
    }
    val parsed = MaintenanceStorage.parseState(raw)
    return if (parsed != null) {
        StoredLoadResult.Readable(parsed)
    } else {
        StoredLoadResult.Unreadable(raw, lastGood ?: AppState(emptyList(), emptyList(), emptyList(), ""))
    }
}

/**
 * Returns false in exactly one case: the existing text is non-blank, parseState rejects it, and
 * the new state is vacant. In that case an empty state does not replace stored text that might
 * still be recovered. Any parseable or blank existing text, or any non-vacant new state, allows
 * the overwrite.
 */
internal fun shouldOverwriteStoredRaw(existingRaw: String?, newState: AppState): Boolean =
    when {
        existingRaw.isNullOrBlank() -> true
        MaintenanceStorage.parseState(existingRaw) != null -> true
        newState.isVacant() -> false
        else -> true
    }

/**
 * Any Throwable from Log.w is swallowed. This includes the "not mocked" exceptions thrown by the
 * stub android.jar in local JVM tests. As a result, parse and import paths that log warnings
 * cannot fail because of logging itself.
 */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
fun warnParse(message: String, error: Throwable? = null) {
    try {
        Log.w("MaintenanceStorage", message, error)
    } catch (_: Throwable) {
        // Logging failures are ignored.
    }
}

internal object MaintenanceStorage {
    /**
     * All keys below live in this one preferences file. snapshotStore passes the same file to
     * SharedPrefsAppStateMigration.
     */
    private const val PREFS_NAME = "moto_maintenance_prefs"
    private const val APP_LANGUAGE_KEY = "app_language_v1"
    private const val APP_REGION_KEY = "app_region_v1"
    private const val APP_CURRENCY_KEY = "app_currency_v1"
    private const val APP_DISTANCE_UNIT_KEY = "app_distance_unit_v1"
    private const val APP_VOLUME_UNIT_KEY = "app_volume_unit_v1"
    private const val APP_FUEL_ECONOMY_UNIT_KEY = "app_fuel_economy_unit_v1"
    private const val APP_DATE_FORMAT_KEY = "app_date_format_v1"
    private const val APP_THEME_KEY = "app_theme_v1"
    private const val APP_MAINTENANCE_REMINDERS_ENABLED_KEY = "app_maintenance_reminders_enabled_v1"
    private const val APP_REMINDER_ADVANCE_KM_KEY = "app_reminder_advance_km_v1"
    private const val APP_REMINDER_ADVANCE_DAYS_KEY = "app_reminder_advance_days_v1"
    /**
     * Holds the session as a JSON object string with userId, accessToken and refreshToken, written
     * by saveCloudSession and read by loadCloudSession.
     */
    private const val CLOUD_SESSION_KEY = "cloud_session_v1"
    private const val CLOUD_VERSION_KEY = "cloud_state_version_v1"
    private const val CLOUD_LOCAL_REVISION_KEY = "cloud_local_revision_v1"
    private const val CLOUD_SYNCED_REVISION_KEY = "cloud_synced_revision_v1"
    /**
     * Removed whenever the cloud version is saved or cleared, so a deferred conflict never
     * outlives the version it was recorded against.
     */
    private const val CLOUD_DEFERRED_CONFLICT_VERSION_KEY = "cloud_deferred_conflict_version_v1"
    /**
     * Shares that lifetime: saveCloudVersion and clearCloudVersion drop it in the same edit.
     */
    private const val CLOUD_LOOKUP_UNRESOLVED_KEY = "cloud_lookup_unresolved_v1"
    private const val PRIVACY_CONSENT_KEY = "privacy_consent_v1"
    private const val FIRST_RUN_PENDING_KEY = "first_run_onboarding_pending_v1"
    private const val FIRST_RUN_AUTH_SKIPPED_KEY = "first_run_auth_skipped_v1"

    private fun snapshotStore(context: Context): AppStateSnapshotStore =
        AppStateSnapshotStore(
            context.filesDir,
            SharedPrefsAppStateMigration(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        )

    /**
     * Collapses the three outcomes into one AppState. An unreadable store yields its fallback,
     * which is lastGood or an empty state, so callers cannot tell it apart from real data. Use
     * loadResult when that difference matters.
     */
    fun load(context: Context, lastGood: AppState? = null): AppState =
        when (val result = loadResult(context, lastGood)) {
            is StoredLoadResult.Readable -> result.state
            is StoredLoadResult.Unreadable -> result.fallback
            is StoredLoadResult.Empty -> result.state
        }

    /**
     * Holds the object's lock for the whole read, so it cannot run during save or the revision
     * mark methods. Only the Unreadable case is logged.
     */
    @Synchronized
    internal fun loadResult(context: Context, lastGood: AppState? = null): StoredLoadResult =
        snapshotStore(context).loadResult(lastGood).also { result ->
            if (result is StoredLoadResult.Unreadable) {
                warnParse("Stored app state is unreadable; keeping the original JSON")
            }
        }

    /**
     * These wrappers only move the call to Dispatchers.IO. The object's lock still applies, so a
     * waiting call blocks an IO thread, not the caller.
     */
    internal suspend fun loadResultOnIo(context: Context, lastGood: AppState? = null): StoredLoadResult =
        withContext(Dispatchers.IO) { loadResult(context, lastGood) }

    internal suspend fun loadOnIo(context: Context, lastGood: AppState? = null): AppState =
        withContext(Dispatchers.IO) { load(context, lastGood) }

    /**
     * Returns null only when something outside mapObjects throws, chiefly when raw is not a JSON
     * object. Each missing array becomes an empty list, and each bad item inside an array is
     * skipped by mapObjects. A missing or blank selectedMotorcycleId falls back to the first
     * motorcycle's id, or "" with no motorcycles. Example: {"motorcycles":[{"id":"m1"}]} parses
     * with selected id "m1". A non-blank selected id is kept as written, even if no motorcycle has
     * that id.
     */
    internal fun parseState(raw: String): AppState? {
        return runCatching {
            val obj = JSONObject(raw)
            val motorcyclesParsed = obj.optJSONArray("motorcycles")?.let(::toMotorcycles).orEmpty()
            val recordsParsed = obj.optJSONArray("records")?.let { toRecords(it) }.orEmpty()
            val fuelRecordsParsed = obj.optJSONArray("fuelRecords")?.let { toFuelRecords(it) }.orEmpty()
            val mileageRecordsParsed = obj.optJSONArray("mileageRecords")?.let(::toMileageRecords).orEmpty()
            val ignoredFuelSegmentsParsed = obj.optJSONArray("ignoredFuelSegments")?.let(::toIgnoredFuelSegments).orEmpty()
            val insurancePoliciesParsed = obj.optJSONArray("insurancePolicies")?.let(::toInsurancePolicies).orEmpty()
            val selectedParsed = obj.optString("selectedMotorcycleId", motorcyclesParsed.firstOrNull()?.id.orEmpty())
                .ifBlank { motorcyclesParsed.firstOrNull()?.id.orEmpty() }
            AppState(
                motorcycles = motorcyclesParsed,
                records = recordsParsed,
                fuelRecords = fuelRecordsParsed,
                selectedMotorcycleId = selectedParsed,
                mileageRecords = mileageRecordsParsed,
                ignoredFuelSegments = ignoredFuelSegmentsParsed,
                insurancePolicies = insurancePoliciesParsed
            )
        }.onFailure { error ->
            warnParse("Failed to parse app state JSON", error)
        }.getOrNull()
    }

    /**
     * Returns the snapshot store's result. It shares the lock with loadResult and the revision
     * marks, so a save and a load never overlap.
     */
    @Synchronized
    fun save(context: Context, state: AppState): Boolean =
        snapshotStore(context).save(state)

    internal suspend fun saveOnIo(context: Context, state: AppState): Boolean =
        withContext(Dispatchers.IO) { save(context, state) }

    /**
     * Each enum is stored by its name and read back with valueOf. A missing key or a name that no
     * longer matches a constant falls back to the default instead of failing. The two advance
     * values are clamped after reading: a stored 10 km becomes 50, and 400 days becomes 180. A
     * default outside those ranges is clamped the same way.
     */
    fun loadSettings(context: Context, defaults: AppSettings): AppSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val language = prefs.getString(APP_LANGUAGE_KEY, null)
            ?.let { stored -> runCatching { AppLanguage.valueOf(stored) }.getOrNull() }
            ?: defaults.language
        val region = prefs.getString(APP_REGION_KEY, null)
            ?.let { stored -> runCatching { AppRegion.valueOf(stored) }.getOrNull() }
            ?: defaults.region
        val currency = prefs.getString(APP_CURRENCY_KEY, null)
            ?.let { stored -> runCatching { CurrencyUnit.valueOf(stored) }.getOrNull() }
            ?: defaults.currency
        val distanceUnit = prefs.getString(APP_DISTANCE_UNIT_KEY, null)
            ?.let { stored -> runCatching { DistanceUnit.valueOf(stored) }.getOrNull() }
            ?: defaults.distanceUnit
        val volumeUnit = prefs.getString(APP_VOLUME_UNIT_KEY, null)
            ?.let { stored -> runCatching { VolumeUnit.valueOf(stored) }.getOrNull() }
            ?: defaults.volumeUnit
        val fuelEconomyUnit = prefs.getString(APP_FUEL_ECONOMY_UNIT_KEY, null)
            ?.let { stored -> runCatching { FuelEconomyUnit.valueOf(stored) }.getOrNull() }
            ?: defaults.fuelEconomyUnit
        val dateFormat = prefs.getString(APP_DATE_FORMAT_KEY, null)
            ?.let { stored -> runCatching { DateFormatPattern.valueOf(stored) }.getOrNull() }
            ?: defaults.dateFormat
        val theme = ThemePreference.fromStoredName(
            prefs.getString(APP_THEME_KEY, null),
            defaults.theme
        )
        val maintenanceRemindersEnabled = prefs.getBoolean(
            APP_MAINTENANCE_REMINDERS_ENABLED_KEY,
            defaults.maintenanceRemindersEnabled
        )
        val reminderAdvanceKm = prefs.getInt(
            APP_REMINDER_ADVANCE_KM_KEY,
            defaults.reminderAdvanceKm
        ).coerceIn(50, 5_000)
        val reminderAdvanceDays = prefs.getInt(
            APP_REMINDER_ADVANCE_DAYS_KEY,
            defaults.reminderAdvanceDays
        ).coerceIn(1, 180)
        return AppSettings(
            language = language,
            region = region,
            currency = currency,
            distanceUnit = distanceUnit,
            volumeUnit = volumeUnit,
            fuelEconomyUnit = fuelEconomyUnit,
            maintenanceRemindersEnabled = maintenanceRemindersEnabled,
            reminderAdvanceKm = reminderAdvanceKm,
            reminderAdvanceDays = reminderAdvanceDays,
            dateFormat = dateFormat,
            theme = theme
        )
    }

    /**
     * Writes enum names, which must match what valueOf expects in loadSettings. Renaming a
     * constant makes the stored value fall back to its default on the next load. The clamps mirror
     * loadSettings, so a saved value reads back unchanged. core-ktx edit without commit=true uses
     * apply(), so the write finishes asynchronously.
     */
    fun saveSettings(context: Context, settings: AppSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putString(APP_LANGUAGE_KEY, settings.language.name)
            putString(APP_REGION_KEY, settings.region.name)
            putString(APP_CURRENCY_KEY, settings.currency.name)
            putString(APP_DISTANCE_UNIT_KEY, settings.distanceUnit.name)
            putString(APP_VOLUME_UNIT_KEY, settings.volumeUnit.name)
            putString(APP_FUEL_ECONOMY_UNIT_KEY, settings.fuelEconomyUnit.name)
            putString(APP_DATE_FORMAT_KEY, settings.dateFormat.name)
            putString(APP_THEME_KEY, settings.theme.name)
            putBoolean(
                APP_MAINTENANCE_REMINDERS_ENABLED_KEY,
                settings.maintenanceRemindersEnabled
            )
            putInt(
                APP_REMINDER_ADVANCE_KM_KEY,
                settings.reminderAdvanceKm.coerceIn(50, 5_000)
            )
            putInt(
                APP_REMINDER_ADVANCE_DAYS_KEY,
                settings.reminderAdvanceDays.coerceIn(1, 180)
            )
        }
    }

    /**
     * userId and accessToken are required: getString throws when either is absent, and the whole
     * session then becomes null without any log. A missing refreshToken reads as an empty string.
     * A file with no session key also gives null.
     */
    fun loadCloudSession(context: Context): CloudSession? {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(CLOUD_SESSION_KEY, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            CloudSession(
                userId = obj.getString("userId"),
                accessToken = obj.getString("accessToken"),
                refreshToken = obj.optString("refreshToken")
            )
        }.getOrNull()
    }

    /**
     * Writes the same three fields that loadCloudSession reads. The whole object is replaced on
     * each save.
     */
    fun saveCloudSession(context: Context, session: CloudSession) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putString(
                CLOUD_SESSION_KEY,
                JSONObject()
                    .put("userId", session.userId)
                    .put("accessToken", session.accessToken)
                    .put("refreshToken", session.refreshToken)
                    .toString()
            )
        }
    }

    fun clearCloudSession(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            remove(CLOUD_SESSION_KEY)
        }
    }

    /**
     * Reads 0 when no version was ever saved or after clearCloudVersion.
     */
    fun loadCloudVersion(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(CLOUD_VERSION_KEY, 0)

    /**
     * A new version also removes the deferred conflict version and the lookup-unresolved flag in
     * the same edit. Neither therefore survives a version change.
     */
    fun saveCloudVersion(context: Context, version: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putLong(CLOUD_VERSION_KEY, version)
            remove(CLOUD_DEFERRED_CONFLICT_VERSION_KEY)
            remove(CLOUD_LOOKUP_UNRESOLVED_KEY)
        }
    }

    /**
     * Removes the same three keys that saveCloudVersion writes or drops.
     */
    fun clearCloudVersion(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            remove(CLOUD_VERSION_KEY)
            remove(CLOUD_DEFERRED_CONFLICT_VERSION_KEY)
            remove(CLOUD_LOOKUP_UNRESOLVED_KEY)
        }
    }

    /**
     * False unless markCloudLookupUnresolved ran after the last version save or clear.
     */
    internal fun isCloudLookupUnresolved(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(CLOUD_LOOKUP_UNRESOLVED_KEY, false)

    internal fun markCloudLookupUnresolved(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(CLOUD_LOOKUP_UNRESOLVED_KEY, true)
        }
    }

    internal fun clearCloudLookupUnresolved(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            remove(CLOUD_LOOKUP_UNRESOLVED_KEY)
        }
    }

    /**
     * contains() separates "never stored" (null) from a stored value. The 0L default is only a
     * formality, since the key is known to exist when getLong runs.
     */
    internal fun loadDeferredUploadConflictVersion(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return if (prefs.contains(CLOUD_DEFERRED_CONFLICT_VERSION_KEY)) {
            prefs.getLong(CLOUD_DEFERRED_CONFLICT_VERSION_KEY, 0L)
        } else {
            null
        }
    }

    internal fun saveDeferredUploadConflictVersion(context: Context, remoteVersion: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putLong(CLOUD_DEFERRED_CONFLICT_VERSION_KEY, remoteVersion)
        }
    }

    internal fun clearDeferredUploadConflictVersion(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            remove(CLOUD_DEFERRED_CONFLICT_VERSION_KEY)
        }
    }

    /**
     * Clamps the stored values so the result always has 0 ≤ synced ≤ local, even if the two keys
     * were written inconsistently. Example: local 3 and synced 5 read as local 3 and synced 3. A
     * negative local reads as 0, which then forces synced to 0.
     */
    internal fun loadCloudRevisionState(context: Context): CloudSyncRevisionState {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val local = prefs.getLong(CLOUD_LOCAL_REVISION_KEY, 0L).coerceAtLeast(0L)
        val synced = prefs.getLong(CLOUD_SYNCED_REVISION_KEY, 0L).coerceIn(0L, local)
        return CloudSyncRevisionState(local, synced)
    }

    /**
     * Read, change and write run under the object's lock, so two concurrent marks cannot both
     * start from the same stored revision and lose an update. The state returned is the one just
     * written.
     */
    @Synchronized
    internal fun markCloudStateDirty(context: Context): CloudSyncRevisionState {
        val state = loadCloudRevisionState(context).withLocalChange()
        saveCloudRevisionState(context, state)
        return state
    }

    /**
     * Same locked read-modify-write as markCloudStateDirty, applying withSyncedThrough with the
     * caller's revision. The next load re-clamps the result into 0..local.
     */
    @Synchronized
    internal fun markCloudStateSynced(
        context: Context,
        throughRevision: Long
    ): CloudSyncRevisionState {
        val state = loadCloudRevisionState(context).withSyncedThrough(throughRevision)
        saveCloudRevisionState(context, state)
        return state
    }

    /**
     * Same locked read-modify-write, applying clean().
     */
    @Synchronized
    internal fun markCloudStateClean(context: Context): CloudSyncRevisionState {
        val state = loadCloudRevisionState(context).clean()
        saveCloudRevisionState(context, state)
        return state
    }

    /**
     * Not synchronized; it reads whatever the counters hold at that moment.
     */
    internal fun isCloudStateDirty(context: Context): Boolean =
        loadCloudRevisionState(context).isDirty

    /**
     * Both counters go into one edit, so they are written together.
     */
    private fun saveCloudRevisionState(context: Context, state: CloudSyncRevisionState) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putLong(CLOUD_LOCAL_REVISION_KEY, state.localRevision)
            putLong(CLOUD_SYNCED_REVISION_KEY, state.syncedRevision)
        }
    }

    /**
     * Defaults to false. savePrivacyConsent can only set the flag to true, and nothing shown here
     * resets it.
     */
    fun hasPrivacyConsent(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PRIVACY_CONSENT_KEY, false)

    fun savePrivacyConsent(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(PRIVACY_CONSENT_KEY, true)
        }
    }

    /**
     * Defaults to false. clearFirstRunOnboarding writes false rather than removing the key, which
     * reads the same as never set.
     */
    fun isFirstRunPending(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(FIRST_RUN_PENDING_KEY, false)

    fun hasFirstRunAuthSkip(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(FIRST_RUN_AUTH_SKIPPED_KEY, false)

    fun saveFirstRunPending(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(FIRST_RUN_PENDING_KEY, true)
        }
    }

    fun saveFirstRunAuthSkip(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(FIRST_RUN_AUTH_SKIPPED_KEY, true)
        }
    }

    /**
     * Resets both first-run flags in one edit.
     */
    fun clearFirstRunOnboarding(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putBoolean(FIRST_RUN_PENDING_KEY, false)
            putBoolean(FIRST_RUN_AUTH_SKIPPED_KEY, false)
        }
    }

    /**
     * Cloud payloads use the same format and parser as local storage, including per-item skipping.
     */
    fun parseCloudState(raw: String): AppState? = parseState(raw)

    fun toCloudJson(state: AppState): JSONObject = state.toJson()

    /**
     * The envelope must hold a JSON object under "state"; schemaVersion and appName are not read.
     * The nested object is turned back into a string and given to parseState. An envelope failure
     * is logged and yields null. A parseState failure also yields null, through its own log.
     */
    fun parseBackupState(raw: String): AppState? {
        return runCatching {
            val envelope = JSONObject(raw)
            envelope.getJSONObject("state").toString()
        }.onFailure { error ->
            warnParse("Failed to parse backup envelope JSON", error)
        }.mapCatching { stateJson ->
            parseState(stateJson)
        }.getOrNull()
    }

    /**
     * Picks the parser by top-level keys. "state" wins, so any object with it is treated as a
     * backup. A bare state is recognised only through motorcycles, records or fuelRecords. An
     * object with only mileageRecords or insurancePolicies, or text that is not a JSON object,
     * returns null.
     */
    fun parseProductionImport(raw: String): AppState? {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return when {
            root.has("state") -> parseBackupState(raw)
            root.has("motorcycles") || root.has("records") || root.has("fuelRecords") -> parseCloudState(raw)
            else -> null
        }
    }

    /**
     * Parsing already set every record without a currency to CNY, so the parsed state cannot show
     * which ones lacked it. The raw text is rescanned for those ids. Ids are matched in both
     * records and fuelRecords, so a maintenance record and a fuel record sharing an id both
     * change. Example: a fuel record "f1" with no currency key and currency EUR becomes EUR. A
     * record with an unknown non-blank currency counts as having one and keeps CNY.
     */
    fun applyMissingImportCurrency(state: AppState, raw: String, currency: CurrencyUnit): AppState {
        val missingIds = importedRecordIdsMissingCurrency(raw)
        if (missingIds.isEmpty()) return state
        return state.copy(
            records = state.records.map { if (it.id in missingIds) it.copy(currency = currency) else it },
            fuelRecords = state.fuelRecords.map { if (it.id in missingIds) it.copy(currency = currency) else it }
        )
    }

    /**
     * With the default, the rewrite sets the same CNY that parsing already chose, so only a
     * different currency changes the result.
     */
    fun parseImportedState(raw: String, missingCurrency: CurrencyUnit = CurrencyUnit.CNY): AppState? {
        val state = parseProductionImport(raw) ?: return null
        return applyMissingImportCurrency(state, raw, missingCurrency)
    }

    /**
     * Counts distinct ids, so two items sharing an id count once. Items with no usable id are not
     * counted.
     */
    fun countImportedRecordsMissingCurrency(raw: String): Int =
        importedRecordIdsMissingCurrency(raw).size

    // Accepts either a backup envelope with a nested "state" object or a bare state object.
    private fun importedRecordIdsMissingCurrency(raw: String): Set<String> {
        // Only maintenance and fuel records are scanned; insurance policies are not. Entries that
        // are not objects, or that have no non-blank id, are skipped. Any failure gives an empty
        // set, which leaves the state unchanged.
        return runCatching {
            val root = JSONObject(raw)
            val stateObject = root.optJSONObject("state") ?: root
            buildSet {
                fun collect(key: String) {
                    val array = stateObject.optJSONArray(key) ?: return
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        if (!item.hasCurrencyField()) {
                            item.optString("id").takeIf { it.isNotBlank() }?.let { add(it) }
                        }
                    }
                }
                collect("records")
                collect("fuelRecords")
            }
        }.getOrElse { emptySet() }
    }

    /**
     * Writes four sections, each with a "#" title line and a header row, separated by blank lines.
     * Ids, numbers, booleans and currency names are written raw; text fields go through csvEscape.
     * Insurance policies and ignored fuel segments are not exported, so this is an export only and
     * cannot round-trip through the import parsers.
     */
    fun toCsv(state: AppState, dateFormat: DateFormatPattern = DateFormatPattern.YMD): String {
        // Built once so each record's motorcycle name is a map lookup. A record whose motorcycle
        // is missing gets an empty name.
        val motorcycleById = state.motorcycles.associateBy { it.id }
        val builder = StringBuilder()
        builder.appendLine("\uFEFF# motorcycles")
        builder.appendLine("id,name,model,current_mileage_km")
        state.motorcycles.forEach { motorcycle ->
            builder.appendLine(
                listOf(
                    motorcycle.id,
                    csvEscape(motorcycle.name),
                    csvEscape(motorcycle.model),
                    motorcycle.currentMileageKm.toString()
                ).joinToString(",")
            )
        }
        builder.appendLine()
        builder.appendLine("# fuel_records")
        builder.appendLine("id,motorcycle_id,motorcycle_name,date,mileage_km,liters,total_price,currency,fuel_grade,tank_full,liters_estimated,price_estimated")
        state.fuelRecords.forEach { fuel ->
            val motorcycleName = motorcycleById[fuel.motorcycleId]?.name.orEmpty()
            // Prices use formatInputNumber with 2 decimals, while liters use Double.toString.
            builder.appendLine(
                listOf(
                    fuel.id,
                    fuel.motorcycleId,
                    csvEscape(motorcycleName),
                    formatDate(fuel.createdAt, dateFormat),
                    fuel.mileageKm.toString(),
                    fuel.liters.toString(),
                    formatInputNumber(fuel.totalPrice, 2),
                    fuel.currency.name,
                    csvEscape(fuel.gasType),
                    fuel.tankFull.toString(),
                    fuel.litersEstimated.toString(),
                    fuel.totalPriceEstimated.toString()
                ).joinToString(",")
            )
        }
        builder.appendLine()
        builder.appendLine("# maintenance_records")
        builder.appendLine("id,motorcycle_id,motorcycle_name,date,item,mileage_km,interval_km,interval_days,parts_cost,labor_cost,currency,note")
        state.records.forEach { record ->
            val motorcycleName = motorcycleById[record.motorcycleId]?.name.orEmpty()
            builder.appendLine(
                listOf(
                    record.id,
                    record.motorcycleId,
                    csvEscape(motorcycleName),
                    formatDate(record.createdAt, dateFormat),
                    csvEscape(record.itemName),
                    record.mileageKm.toString(),
                    record.intervalKm?.toString().orEmpty(),
                    record.intervalDays?.toString().orEmpty(),
                    formatInputNumber(record.partsCost, 2),
                    formatInputNumber(record.laborCost, 2),
                    record.currency.name,
                    csvEscape(record.note)
                ).joinToString(",")
            )
        }
        builder.appendLine()
        builder.appendLine("# mileage_records")
        builder.appendLine("id,motorcycle_id,motorcycle_name,date,mileage_km,note")
        state.mileageRecords.forEach { mileage ->
            val motorcycleName = motorcycleById[mileage.motorcycleId]?.name.orEmpty()
            builder.appendLine(
                listOf(
                    mileage.id,
                    mileage.motorcycleId,
                    csvEscape(motorcycleName),
                    formatDate(mileage.createdAt, dateFormat),
                    mileage.mileageKm.toString(),
                    csvEscape(mileage.note)
                ).joinToString(",")
            )
        }
        return builder.toString()
    }

    /**
     * The state goes under "state", which is the only key parseBackupState reads back. exportedAt
     * is the current epoch milliseconds, so two exports of the same state differ.
     */
    @Throws(JSONException::class)
    fun toBackupJson(state: AppState): JSONObject = JSONObject().apply {
        put("schemaVersion", 1)
        put("appName", "摩托养护助手")
        put("exportedAt", System.currentTimeMillis())
        put("state", state.toJson())
    }

    /**
     * Inverse of parseState and the to* readers: every key name here must match what they read, or
     * the field is lost on reload. Optional values become JSON null, empty strings or omitted
     * keys, chosen to match how each reader treats absence.
     */
    fun AppState.toJson(): JSONObject {
        val state = this
        return JSONObject().apply {
            put("selectedMotorcycleId", state.selectedMotorcycleId)
            put(
                "motorcycles",
                JSONArray().apply {
                    state.motorcycles.forEach { motorcycle ->
                        put(
                            JSONObject().apply {
                                put("id", motorcycle.id)
                                put("name", motorcycle.name)
                                put("model", motorcycle.model)
                                put("currentMileageKm", motorcycle.currentMileageKm)
                                put("accentHex", motorcycle.accentHex)
                                // A null photoUri is written as "". toMotorcycles turns "" back
                                // into null, so the round trip keeps null.
                                put("photoUri", motorcycle.photoUri.orEmpty())
                                // Null is written as JSON null. The reader passes the optString
                                // value to MaintenanceDriveKind.fromStorage.
                                put("driveKind", motorcycle.driveKind?.storageKey ?: JSONObject.NULL)
                                put("waterCooled", motorcycle.waterCooled)
                            }
                        )
                    }
                }
            )
            put(
                "records",
                JSONArray().apply {
                    state.records.forEach { record ->
                        put(
                            JSONObject().apply {
                                put("id", record.id)
                                put("motorcycleId", record.motorcycleId)
                                /**
                                 * When itemNames is non-empty, itemName is derived from it, and
                                 * toRecords recomputes the same way on load. The plain itemName is
                                 * used only for records without names.
                                 */
                                put("itemName", record.itemNames.takeIf { it.isNotEmpty() }
                                    ?.let(::maintenanceCompatItemName)
                                    ?: record.itemName)
                                if (record.itemNames.isNotEmpty()) {
                                    put("itemNames", JSONArray().apply {
                                        record.itemNames.forEach { put(it) }
                                    })
                                }
                                put("mileageKm", record.mileageKm)
                                /**
                                 * JSON null here reads back as null in toRecords, which checks
                                 * isNull before optInt.
                                 */
                                put("intervalKm", record.intervalKm ?: JSONObject.NULL)
                                put("intervalDays", record.intervalDays ?: JSONObject.NULL)
                                put("note", record.note)
                                put("createdAt", record.createdAt)
                                put("iconKey", record.iconKey)
                                put("partsCost", record.partsCost)
                                put("laborCost", record.laborCost)
                                put("currency", record.currency.name)
                            }
                        )
                    }
                }
            )
            put(
                "fuelRecords",
                JSONArray().apply {
                    state.fuelRecords.forEach { fuel ->
                        put(
                            JSONObject().apply {
                                put("id", fuel.id)
                                put("motorcycleId", fuel.motorcycleId)
                                put("mileageKm", fuel.mileageKm)
                                put("liters", fuel.liters)
                                put("totalPrice", fuel.totalPrice)
                                put("createdAt", fuel.createdAt)
                                put("gasType", fuel.gasType)
                                put("currency", fuel.currency.name)
                                put("tankFull", fuel.tankFull)
                                put("litersEstimated", fuel.litersEstimated)
                                put("totalPriceEstimated", fuel.totalPriceEstimated)
                            }
                        )
                    }
                }
            )
            put(
                "mileageRecords",
                JSONArray().apply {
                    state.mileageRecords.forEach { mileage ->
                        put(
                            JSONObject().apply {
                                put("id", mileage.id)
                                put("motorcycleId", mileage.motorcycleId)
                                put("mileageKm", mileage.mileageKm)
                                put("createdAt", mileage.createdAt)
                                put("note", mileage.note)
                            }
                        )
                    }
                }
            )
            put(
                "ignoredFuelSegments",
                JSONArray().apply {
                    state.ignoredFuelSegments.forEach { ignored ->
                        put(
                            JSONObject().apply {
                                put("olderRecordId", ignored.olderRecordId)
                                put("newerRecordId", ignored.newerRecordId)
                            }
                        )
                    }
                }
            )
            put(
                "insurancePolicies",
                JSONArray().apply {
                    state.insurancePolicies.forEach { policy ->
                        put(
                            JSONObject().apply {
                                put("id", policy.id)
                                put("motorcycleId", policy.motorcycleId)
                                put("kind", policy.kind.storageKey())
                                // Dates are written as ISO strings. The reader also accepts
                                // effectiveOnDay and expiresOnDay epoch-day keys when the string
                                // is missing or unparseable.
                                put("effectiveOn", formatIsoDate(policy.effectiveOnDay))
                                put("expiresOn", formatIsoDate(policy.expiresOnDay))
                                put("premiumAmount", policy.premiumAmount)
                                put("currency", policy.currency.name)
                                put("insurerName", policy.insurerName)
                                put("policyNumber", policy.policyNumber)
                                put("updatedAt", policy.updatedAt)
                                put("hasLocalAttachment", policy.hasLocalAttachment)
                                // Blank or null attachment details are left out entirely. The
                                // reader maps an absent key back to null.
                                policy.attachmentFileName?.takeIf { it.isNotBlank() }?.let {
                                    put("attachmentFileName", it)
                                }
                                policy.attachmentMime?.takeIf { it.isNotBlank() }?.let {
                                    put("attachmentMime", it)
                                }
                                policy.attachmentSizeBytes?.let { put("attachmentSizeBytes", it) }
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * A blank or missing id makes require throw, and mapObjects drops that motorcycle. All other
     * fields have defaults, so any object with an id is kept.
     */
    private fun toMotorcycles(array: JSONArray): List<Motorcycle> = mapObjects(array, "motorcycle") { obj ->
        val id = obj.optString("id")
        require(id.isNotBlank()) { "motorcycle id required" }
        Motorcycle(
            id = id,
            name = obj.optString("name"),
            model = obj.optString("model"),
            currentMileageKm = obj.optInt("currentMileageKm", 0),
            accentHex = obj.optLong("accentHex", 0xFF78D8FFL),
            photoUri = obj.optString("photoUri", "").takeIf { it.isNotEmpty() },
            driveKind = MaintenanceDriveKind.fromStorage(obj.optString("driveKind", "")),
            waterCooled = obj.optBoolean("waterCooled", false)
        )
    }

    /**
     * False when the key is absent, is JSON null or holds a blank string. A non-blank but unknown
     * name such as "XYZ" counts as present, even though optCurrency will fall back for it.
     */
    private fun JSONObject.hasCurrencyField(): Boolean {
        if (!has("currency") || isNull("currency")) return false
        return optString("currency").isNotBlank()
    }

    /**
     * Blank or unknown names both give the fallback, so a bad currency never makes a record
     * unreadable.
     */
    private fun JSONObject.optCurrency(fallback: CurrencyUnit = CurrencyUnit.CNY): CurrencyUnit =
        optString("currency")
            .takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { CurrencyUnit.valueOf(raw) }.getOrNull() }
            ?: fallback

    /**
     * id and motorcycleId are required; a failure skips only that record. When itemNames holds any
     * distinct names, itemName is recomputed from them and the stored itemName is ignored.
     * Otherwise the stored itemName is used. An interval that is missing or JSON null becomes null
     * rather than 0. A blank iconKey becomes "default". The shown callers always rely on the CNY
     * fallback.
     */
    private fun toRecords(
        array: JSONArray,
        missingCurrencyFallback: CurrencyUnit = CurrencyUnit.CNY
    ): List<MaintenanceRecord> = mapObjects(array, "record") { obj ->
        val id = obj.optString("id")
        val motorcycleId = obj.optString("motorcycleId")
        require(id.isNotBlank()) { "record id required" }
        require(motorcycleId.isNotBlank()) { "record motorcycleId required" }
        val parsedNames = obj.optJSONArray("itemNames")?.let { itemNameArray ->
            (0 until itemNameArray.length()).map { index -> itemNameArray.optString(index) }
        }.orEmpty()
        val distinctNames = distinctMaintenanceItemNames(parsedNames)
        val canonicalItem = if (distinctNames.isNotEmpty()) {
            maintenanceCompatItemName(distinctNames)
        } else {
            obj.optString("itemName")
        }
        MaintenanceRecord(
            id = id,
            motorcycleId = motorcycleId,
            itemName = canonicalItem,
            mileageKm = obj.optInt("mileageKm", 0),
            intervalKm = if (obj.isNull("intervalKm") || !obj.has("intervalKm")) null else obj.optInt("intervalKm"),
            intervalDays = if (obj.isNull("intervalDays") || !obj.has("intervalDays")) null else obj.optInt("intervalDays"),
            note = obj.optString("note"),
            createdAt = obj.optLong("createdAt", 0L),
            iconKey = obj.optString("iconKey", "default").takeIf { it.isNotBlank() } ?: "default",
            partsCost = obj.optDouble("partsCost", 0.0),
            laborCost = obj.optDouble("laborCost", 0.0),
            currency = obj.optCurrency(missingCurrencyFallback),
            itemNames = distinctNames
        )
    }

    /**
     * Same required ids as maintenance records. A missing or blank gasType becomes "92", and a
     * missing tankFull counts as full through optTankFull.
     */
    private fun toFuelRecords(
        array: JSONArray,
        missingCurrencyFallback: CurrencyUnit = CurrencyUnit.CNY
    ): List<FuelRecord> = mapObjects(array, "fuel record") { obj ->
        val id = obj.optString("id")
        val motorcycleId = obj.optString("motorcycleId")
        require(id.isNotBlank()) { "fuel record id required" }
        require(motorcycleId.isNotBlank()) { "fuel record motorcycleId required" }
        FuelRecord(
            id = id,
            motorcycleId = motorcycleId,
            mileageKm = obj.optInt("mileageKm", 0),
            liters = obj.optDouble("liters", 0.0),
            totalPrice = obj.optDouble("totalPrice", 0.0),
            createdAt = obj.optLong("createdAt", 0L),
            gasType = obj.optString("gasType", "92").takeIf { it.isNotBlank() } ?: "92",
            currency = obj.optCurrency(missingCurrencyFallback),
            tankFull = obj.optTankFull(),
            litersEstimated = obj.optBoolean("litersEstimated", false),
            totalPriceEstimated = obj.optBoolean("totalPriceEstimated", false)
        )
    }

    /**
     * Both ends are required; a segment missing either is dropped.
     */
    private fun toIgnoredFuelSegments(array: JSONArray): List<IgnoredFuelSegment> =
        mapObjects(array, "ignored fuel segment") { obj ->
            val older = obj.optString("olderRecordId")
            val newer = obj.optString("newerRecordId")
            require(older.isNotBlank()) { "ignored segment olderRecordId required" }
            require(newer.isNotBlank()) { "ignored segment newerRecordId required" }
            IgnoredFuelSegment(older, newer)
        }

    /**
     * Both dates must resolve through readDay. error() throws when neither the ISO string nor the
     * epoch-day key is usable, so mapObjects drops the whole policy. Long.MIN_VALUE marks the
     * missing epoch-day key, so a stored value of exactly that number also counts as missing.
     * attachmentSizeBytes stays null unless the key holds a non-null value.
     */
    private fun toInsurancePolicies(array: JSONArray): List<InsurancePolicy> =
        mapObjects(array, "insurance policy") { obj ->
            val id = obj.optString("id")
            val motorcycleId = obj.optString("motorcycleId")
            require(id.isNotBlank()) { "insurance policy id required" }
            require(motorcycleId.isNotBlank()) { "insurance policy motorcycleId required" }
            // Prefers the ISO date string and falls back to the stored epoch day.
            fun readDay(isoKey: String, dayKey: String): Long =
                parseIsoDateToEpochDay(obj.optString(isoKey))
                    ?: obj.optLong(dayKey, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
                    ?: error("insurance $isoKey required")
            val effectiveOnDay = readDay("effectiveOn", "effectiveOnDay")
            val expiresOnDay = readDay("expiresOn", "expiresOnDay")
            InsurancePolicy(
                id = id,
                motorcycleId = motorcycleId,
                kind = insuranceKindFromStorage(obj.optString("kind")),
                effectiveOnDay = effectiveOnDay,
                expiresOnDay = expiresOnDay,
                premiumAmount = obj.optDouble("premiumAmount", 0.0),
                currency = obj.optCurrency(CurrencyUnit.CNY),
                insurerName = obj.optString("insurerName"),
                policyNumber = obj.optString("policyNumber"),
                updatedAt = obj.optLong("updatedAt", 0L),
                hasLocalAttachment = obj.optBoolean("hasLocalAttachment", false),
                attachmentFileName = obj.optString("attachmentFileName")
                    .takeIf { it.isNotBlank() },
                attachmentMime = obj.optString("attachmentMime")
                    .takeIf { it.isNotBlank() },
                attachmentSizeBytes = obj.takeIf { it.has("attachmentSizeBytes") && !it.isNull("attachmentSizeBytes") }
                    ?.optLong("attachmentSizeBytes")
            )
        }

    /**
     * Same required ids as the other records; missing numbers default to 0 and a missing note to
     * "".
     */
    private fun toMileageRecords(array: JSONArray): List<MileageRecord> = mapObjects(array, "mileage record") { obj ->
        val id = obj.optString("id")
        val motorcycleId = obj.optString("motorcycleId")
        require(id.isNotBlank()) { "mileage record id required" }
        require(motorcycleId.isNotBlank()) { "mileage record motorcycleId required" }
        MileageRecord(
            id = id,
            motorcycleId = motorcycleId,
            mileageKm = obj.optInt("mileageKm", 0),
            createdAt = obj.optLong("createdAt", 0L),
            note = obj.optString("note")
        )
    }

    // A missing or null tankFull flag counts as a full tank.
    private fun JSONObject.optTankFull(): Boolean =
        if (!has("tankFull") || isNull("tankFull")) true else optBoolean("tankFull")

    /**
     * Each index is converted on its own inside runCatching. An entry that is not an object, or a
     * transform that throws through require or error, is logged with its label and index and left
     * out; the rest keep their order. Example: three records where index 1 has no id yield two
     * records and the warning "Skipping unreadable record at index 1".
     */
    private fun <T : Any> mapObjects(
        array: JSONArray,
        label: String,
        transform: (JSONObject) -> T,
    ): List<T> = buildList {
        for (index in 0 until array.length()) {
            runCatching { transform(array.getJSONObject(index)) }
                .onSuccess { add(it) }
                .onFailure { error ->
                    warnParse("Skipping unreadable $label at index $index", error)
                }
        }
    }
}
