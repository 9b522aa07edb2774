package ren.ahren.motomaintenance

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONObject

/**
 * Errors other than CloudRequestException show Unknown for URL and method, and "No server
 * response" for status.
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

internal fun Context.networkStatusText(): String {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "no_capability"
    val network = connectivity.activeNetwork ?: return "no_network"
    val capabilities = connectivity.getNetworkCapabilities(network) ?: return "no_caps"
    // The first matching transport wins, so a network reporting both Wi-Fi and cellular reads as
    // Wi-Fi.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "Other"
    }
}

internal fun Context.hasUsableNetwork(): Boolean {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val network = connectivity.activeNetwork ?: return false
    val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
    // Only the INTERNET capability is checked; a network without it counts as unusable.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

internal fun Context.networkStatusDisplay(copy: AppCopy): String {
    // These keys must match the strings networkStatusText returns; "Other" falls through to the
    // else branch.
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

internal fun shouldPersistDownloadedCloudState(result: Result<CloudSyncService.CloudStateSnapshot?>): Boolean {
    // A failed result, a null snapshot, a parse failure or a null state all return false.
    val cloudState = result.getOrNull() ?: return false
    return !cloudState.parseFailed && cloudState.state != null
}

internal fun CloudSyncService.CloudStateSnapshot.hasUsableUserRecords(): Boolean {
    return !parseFailed && state?.hasUserRecords() == true
}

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
    // When the cloud state is unknown, nothing is uploaded or downloaded, so neither side gets
    // overwritten.
    if (cloudLookupFailed || cloudParseFailed) {
        return PostLoginCloudSyncPlan.Idle
    }
    // A cloud version above zero counts as existing data even with no user records, so local data
    // never takes the CreateUpload path over it.
    val cloudHasData = cloudHasUserData || cloudVersion > 0
    return when {
        !localHasUserData && cloudHasData -> PostLoginCloudSyncPlan.Download
        !localHasUserData -> PostLoginCloudSyncPlan.Idle
        localHasUserData && !cloudHasData -> PostLoginCloudSyncPlan.CreateUpload
        // With no local edits, a newer cloud copy downloads. For example, local version 3 and
        // cloud version 5 download, while equal versions stay Idle. Local edits always prompt.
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
    // Keeps the previous version after a failed lookup; keepsCloudLookupUnresolved treats this as
    // unresolved.
    if (cloudLookupFailed || cloudParseFailed) return StoredCloudVersionDecision.KeepPrevious
    return when (plan) {
        PostLoginCloudSyncPlan.Download, PostLoginCloudSyncPlan.Idle -> StoredCloudVersionDecision.WriteSnapshot
        PostLoginCloudSyncPlan.CreateUpload -> StoredCloudVersionDecision.WriteCreateExpected
        PostLoginCloudSyncPlan.PromptConflict -> StoredCloudVersionDecision.KeepPrevious
    }
}

internal fun resolvedStoredCloudVersion(
    decision: StoredCloudVersionDecision,
    previousVersion: Long,
    snapshotVersion: Long,
): Long = when (decision) {
    StoredCloudVersionDecision.KeepPrevious -> previousVersion
    StoredCloudVersionDecision.WriteSnapshot -> snapshotVersion
    // A create upload expects no cloud record yet, so the stored version is zero.
    StoredCloudVersionDecision.WriteCreateExpected -> 0L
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
    val packageInfo = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()
    // longVersionCode exists from API 28; older releases use the int versionCode. The value is 0
    // if package info could not be read.
    val versionCode = packageInfo?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
    } ?: 0L
    // Ids are cut to 8 characters and the sync message to 500.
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
