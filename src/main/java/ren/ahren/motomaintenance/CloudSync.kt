/*
 * Helpers that support cloud sync in the app's UI. They turn request failures and the system
 * network state into localized notices. They decide what to do after sign-in from flags about
 * local and cloud data, then map that plan to the cloud version to store. Compose state holders
 * are passed in and written in the same call as MaintenanceStorage, so the in-memory value and its
 * stored copy change together. The decision functions are pure and chain in order:
 * decidePostLoginCloudSync picks a plan, decideStoredCloudVersion turns it into a storage
 * decision, and resolvedStoredCloudVersion and keepsCloudLookupUnresolved read that decision.
 */
package ren.ahren.motomaintenance

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.security.MessageDigest
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts URL, method and HTTP status under the user line. Only CloudRequestException carries these,
 * so any other error, or a blank URL or method, shows the unknown text, and a missing status code
 * shows the no-response text.
 */
internal fun formatCloudFailureDiagnostics(userLine: String, error: Throwable, copy: AppCopy): String {
    val failure = error as? CloudSyncService.CloudRequestException
    val unknown = copy.t("未知", "Unknown")
    val url = failure?.url?.takeIf { it.isNotBlank() } ?: unknown
    val method = failure?.method?.takeIf { it.isNotBlank() } ?: unknown
    val status = failure?.statusCode?.toString() ?: copy.t("未收到服务器响应", "No server response")
    return buildString {
        append(userLine)
        append("\n\n")
        append(copy.t("请求地址：", "Request URL: ")).append(url).append('\n')
        append(copy.t("请求方法：", "Method: ")).append(method).append('\n')
        append(copy.t("HTTP状态：", "HTTP status: ")).append(status)
    }
}

/**
 * Returns a fixed token rather than localized text; networkStatusDisplay maps it to copy and
 * buildFeedbackDiagnostics sends it unchanged. Transports are tested Wi-Fi, then cellular, then
 * Ethernet, so a network with several transports reports the first match.
 */
internal fun Context.networkStatusText(): String {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "no_capability"
    val network = connectivity.activeNetwork ?: return "no_network"
    val capabilities = connectivity.getNetworkCapabilities(network) ?: return "no_caps"
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "Other"
    }
}

/**
 * True only when the active network declares NET_CAPABILITY_INTERNET. Validation is not required,
 * so a network that claims internet but cannot reach it still passes.
 */
internal fun Context.hasUsableNetwork(): Boolean {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val network = connectivity.activeNetwork ?: return false
    val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

internal fun Context.networkStatusDisplay(copy: AppCopy): String {
    // Every known token gets its own text. "Other" and any unexpected token fall to the last
    // branch, where the Chinese text is a generic label and the English text shows the raw token.
    return when (val network = networkStatusText()) {
        "Wi-Fi" -> copy.t("系统网络：Wi-Fi", "Network: Wi-Fi")
        "Cellular" -> copy.t("系统网络：移动数据", "Network: Cellular")
        "Ethernet" -> copy.t("系统网络：有线网络", "Network: Ethernet")
        "no_network" -> copy.t("系统显示当前没有可用网络", "No network available")
        "no_caps" -> copy.t("系统显示当前网络不可用", "Network unavailable")
        "no_capability" -> copy.t("无法读取系统网络状态", "Unable to read network status")
        else -> copy.t("系统网络：其他网络", "Network: $network")
    }
}

/**
 * A download is stored only when the request succeeded with a non-null snapshot that parsed and
 * holds state. A failure, a null snapshot or a parse failure all return false, so the local data
 * stays as it is.
 */
internal fun shouldPersistDownloadedCloudState(result: Result<CloudSyncService.CloudStateSnapshot?>): Boolean {
    val cloudState = result.getOrNull() ?: return false
    return !cloudState.parseFailed && cloudState.state != null
}

/**
 * A snapshot that failed to parse counts as having no user records, even when its state is set.
 */
internal fun CloudSyncService.CloudStateSnapshot.hasUsableUserRecords(): Boolean {
    return !parseFailed && state?.hasUserRecords() == true
}

/**
 * Three fixed actions; of these, only OverwriteCloud is marked as dangerous by
 * cloudConflictActionIsDanger.
 */
internal fun cloudConflictDialogActions(): List<CloudConflictDialogAction> {
    return listOf(
        CloudConflictDialogAction.DownloadFirst,
        CloudConflictDialogAction.OverwriteCloud,
        CloudConflictDialogAction.Cancel,
    )
}

internal fun cloudConflictActionIsDanger(action: CloudConflictDialogAction): Boolean {
    return action == CloudConflictDialogAction.OverwriteCloud
}

internal fun cloudSilentDownloadNoticeKind(): StatusNoticeKind = StatusNoticeKind.Success

internal fun decidePostLoginCloudSync(
    localHasUserData: Boolean,
    cloudHasUserData: Boolean,
    cloudVersion: Long,
    cloudParseFailed: Boolean,
    cloudLookupFailed: Boolean = false,
    localIsDirty: Boolean = true,
    localCloudVersion: Long = 0L,
): PostLoginCloudSyncPlan {
    // A failed lookup or an unreadable cloud copy gives Idle before any other check, so no upload
    // or download is planned against cloud data that could not be read.
    if (cloudLookupFailed || cloudParseFailed) {
        return PostLoginCloudSyncPlan.Idle
    }
    // The cloud counts as holding data when it reports user records or any version above 0. A
    // cloud copy with a version but no records therefore still rules out CreateUpload.
    val cloudHasData = cloudHasUserData || cloudVersion > 0
    // Example: local has data and is not dirty, cloud version 5, stored version 3 → Download; the
    // same case with stored version 5 → Idle. With dirty local data and cloud data present, the
    // result is PromptConflict.
    return when {
        !localHasUserData && cloudHasData -> PostLoginCloudSyncPlan.Download
        !localHasUserData -> PostLoginCloudSyncPlan.Idle
        localHasUserData && !cloudHasData -> PostLoginCloudSyncPlan.CreateUpload
        !localIsDirty && cloudVersion > localCloudVersion -> PostLoginCloudSyncPlan.Download
        !localIsDirty -> PostLoginCloudSyncPlan.Idle
        else -> PostLoginCloudSyncPlan.PromptConflict
    }
}

internal fun decideStoredCloudVersion(
    plan: PostLoginCloudSyncPlan,
    cloudLookupFailed: Boolean,
    cloudParseFailed: Boolean,
): StoredCloudVersionDecision {
    // With no readable snapshot, there is no version to write, so the previously stored version
    // stays.
    if (cloudLookupFailed || cloudParseFailed) return StoredCloudVersionDecision.KeepPrevious
    return when (plan) {
        PostLoginCloudSyncPlan.Download, PostLoginCloudSyncPlan.Idle -> StoredCloudVersionDecision.WriteSnapshot
        PostLoginCloudSyncPlan.CreateUpload -> StoredCloudVersionDecision.WriteCreateExpected
        // Because a conflict keeps the previous version, keepsCloudLookupUnresolved reports true
        // for it, the same as for a failed lookup.
        PostLoginCloudSyncPlan.PromptConflict -> StoredCloudVersionDecision.KeepPrevious
    }
}

/**
 * Example: WriteSnapshot with previous 3 and snapshot 7 gives 7, KeepPrevious gives 3, and
 * WriteCreateExpected ignores both inputs.
 */
internal fun resolvedStoredCloudVersion(
    decision: StoredCloudVersionDecision,
    previousVersion: Long,
    snapshotVersion: Long,
): Long = when (decision) {
    StoredCloudVersionDecision.KeepPrevious -> previousVersion
    StoredCloudVersionDecision.WriteSnapshot -> snapshotVersion
    StoredCloudVersionDecision.WriteCreateExpected -> PostLoginCloudSyncPlan.CREATE_EXPECTED_VERSION
}

internal fun keepsCloudLookupUnresolved(decision: StoredCloudVersionDecision): Boolean {
    return decision == StoredCloudVersionDecision.KeepPrevious
}

internal fun buildFeedbackDiagnostics(
    context: Context,
    state: AppState,
    session: CloudSession?,
    lastSyncMessage: String,
): JSONObject {
    // If the package lookup fails, the error is swallowed: the version name becomes empty and the
    // version code 0.
    val packageInfo = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()
    val versionCode = packageInfo?.let {
        // API 28 and up read longVersionCode; older releases widen the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
    } ?: 0L
    // Only the first 8 characters of the user id and of the selected motorcycle id are sent, and
    // the sync message is cut to 500 characters. For records, only their counts are included.
    return JSONObject()
        .put("appVersionName", packageInfo?.versionName.orEmpty())
        .put("appVersionCode", versionCode)
        .put("packageName", context.packageName)
        .put("androidVersion", Build.VERSION.RELEASE)
        .put("androidSdk", Build.VERSION.SDK_INT)
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("network", context.networkStatusText())
        .put("cloudLoggedIn", session != null)
        .put("cloudUserIdPrefix", session?.userId?.take(8).orEmpty())
        .put("lastSyncMessage", lastSyncMessage.take(500))
        .put("motorcycleCount", state.motorcycles.size)
        .put("maintenanceRecordCount", state.records.size)
        .put("fuelRecordCount", state.fuelRecords.size)
        .put("selectedMotorcycleIdPrefix", state.selectedMotorcycleId.take(8))
}

internal fun setSyncNotice(
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    message: String,
    kind: StatusNoticeKind,
) {
    syncMessage.value = message
    syncNoticeKind.value = kind
}

internal fun setFeedbackNotice(
    feedbackMessage: MutableState<String>,
    feedbackNoticeKind: MutableState<StatusNoticeKind?>,
    message: String,
    kind: StatusNoticeKind,
) {
    feedbackMessage.value = message
    feedbackNoticeKind.value = kind
}

/** From this many failures in a row on, the failure notice also shows the request details. */
internal const val CLOUD_FAILURE_DIAGNOSTICS_AFTER = 2

/**
 * Counts the failure and returns the market's user message for it; repeated failures add the
 * request diagnostics below it. A success resets the count through clearCloudFailure.
 */
internal fun cloudFailureMessage(
    market: MarketHooks,
    copy: AppCopy,
    syncFailureCount: MutableState<Int>,
    error: Throwable,
): String {
    // The count rises before the check. The first failure (count 1) shows only the user line; the
    // second in a row reaches 2 and adds the request diagnostics.
    syncFailureCount.value += 1
    val userLine = market.cloudErrorMessage(error, copy, false)
    return if (syncFailureCount.value >= CLOUD_FAILURE_DIAGNOSTICS_AFTER) {
        formatCloudFailureDiagnostics(userLine, error, copy)
    } else {
        userLine
    }
}

internal fun clearCloudFailure(syncFailureCount: MutableState<Int>) {
    syncFailureCount.value = 0
}

/**
 * Cancels any pending retry job, forgets it and sets the attempt counter back to 0, so the next
 * retry schedule starts from its first attempt.
 */
internal fun clearAutoSyncRetry(autoSyncRetryJob: MutableState<Job?>, autoSyncRetryAttempt: MutableIntState) {
    autoSyncRetryJob.value?.cancel()
    autoSyncRetryJob.value = null
    autoSyncRetryAttempt.intValue = 0
}

/** Unreadable local data is never uploaded, so it cannot replace the cloud copy. */
internal fun canUploadCloudState(localSnapshotUnreadable: Boolean): Boolean = !localSnapshotUnreadable

/**
 * Names both ways out of the conflict by their own labels from AppCopy, in either language.
 */
internal fun deferredConflictNotice(copy: AppCopy): String =
    copy.t(
        "云端数据与本机冲突，自动同步已暂停。请选择「${copy.uploadLocal}」或「${copy.downloadCloud}」。",
        "Cloud data conflicts with this device. Auto sync is paused. Choose ${copy.uploadLocal} or ${copy.downloadCloud}.",
    )

internal fun persistCloudLookupUnresolved(
    context: Context,
    cloudLookupUnresolved: MutableState<Boolean>,
    unresolved: Boolean,
) {
    // The in-memory flag is set first, then the stored marker is set or cleared to match it.
    cloudLookupUnresolved.value = unresolved
    if (unresolved) {
        MaintenanceStorage.markCloudLookupUnresolved(context)
    } else {
        MaintenanceStorage.clearCloudLookupUnresolved(context)
    }
}

internal fun persistConflictDeferral(
    context: Context,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    deferral: UploadConflictDeferral,
) {
    conflictDeferral.value = deferral
    val remoteVersion = deferral.remoteVersion
    // A deferral with no remote version clears the stored conflict version; otherwise the remote
    // version is saved.
    if (remoteVersion != null) {
        MaintenanceStorage.saveDeferredUploadConflictVersion(context, remoteVersion)
    } else {
        MaintenanceStorage.clearDeferredUploadConflictVersion(context)
    }
}

/**
 * Publishes and stores the session. Signing out (null) also drops the stored cloud version, the
 * deferred conflict and the unresolved lookup, which belong to the account that left.
 */
internal fun updateCloudSession(
    context: Context,
    cloudSession: MutableState<CloudSession?>,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudLookupUnresolved: MutableState<Boolean>,
    session: CloudSession?,
) {
    cloudSession.value = session
    if (session != null) {
        MaintenanceStorage.saveCloudSession(context, session)
    } else {
        MaintenanceStorage.clearCloudSession(context)
        MaintenanceStorage.clearCloudVersion(context)
        conflictDeferral.value = conflictDeferral.value.clear()
        cloudLookupUnresolved.value = false
    }
}

/**
 * Refreshes the session before an account request. Null when signed out or when the refresh
 * reports expired auth; other refresh failures keep the stored session.
 */
internal suspend fun freshCloudSession(
    cloudSession: MutableState<CloudSession?>,
    context: Context,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudLookupUnresolved: MutableState<Boolean>,
    copy: AppCopy,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
): CloudSession? {
    val session = cloudSession.value ?: return null
    // Without a refresh token, no refresh is tried and the current session is returned unchanged.
    if (session.refreshToken.isBlank()) return session
    return CloudSyncService.refresh(session).fold(
        onSuccess = { refreshed ->
            updateCloudSession(context, cloudSession, conflictDeferral, cloudLookupUnresolved, refreshed)
            refreshed
        },
        onFailure = { error ->
            if (CloudSyncService.isAuthExpired(error)) {
                // Expired auth signs the user out through updateCloudSession(null), with the side
                // effects that go with it, and then shows an error notice.
                updateCloudSession(context, cloudSession, conflictDeferral, cloudLookupUnresolved, null)
                setSyncNotice(syncMessage, syncNoticeKind, copy.t("登录已过期，请重新登录云同步账号。", "Session expired. Please sign in to cloud sync again."), StatusNoticeKind.Error)
                null
            } else {
                // Any other refresh failure, such as a network error, keeps the current session
                // for this request.
                session
            }
        },
    )
}

/** SHA-256 (hex) of the JSON with object keys sorted and no whitespace. */
internal fun canonicalJsonSha256(json: JSONObject): String =
    MessageDigest.getInstance("SHA-256")
        .digest(canonicalJson(json).toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

/**
 * Keys are sorted at every nesting level while array order is kept, so objects that differ only in
 * key order give the same string. For example, {"b":1,"a":2} becomes {"a":2,"b":1}.
 */
private fun canonicalJson(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted()
        .joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonicalJson(value.opt(key)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index -> canonicalJson(value.opt(index)) }
    // A Kotlin null and JSONObject.NULL both write as null, so either form hashes the same.
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(value)
    is Number -> JSONObject.numberToString(value)
    else -> value.toString()
}

/** Reads the 409 answer of an upload; a body that is not JSON gives version 0. */
internal fun parseCloudUploadConflict(raw: String): CloudSyncService.UploadOutcome.Conflict {
    // The version comes from currentVersion, then from version, then defaults to 0. A missing
    // contentHash gives an empty string.
    val body = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
    return CloudSyncService.UploadOutcome.Conflict(
        currentVersion = body.optLong("currentVersion", body.optLong("version", 0L)),
        contentHash = body.optString("contentHash"),
    )
}
