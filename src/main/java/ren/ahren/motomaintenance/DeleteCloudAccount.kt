/*
 * Deletes the signed-in cloud account and, when that succeeds, drops the local session and resets
 * sync bookkeeping so the app continues with local data only. A fresh session is fetched first,
 * and without one the call stops with a sign-in notice. Each path ends by setting syncBusy to
 * false.
 */
package ren.ahren.motomaintenance

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

// 删除云端账号后回到未登录的本地状态。
internal suspend fun deleteCloudAccount(
    copy: AppCopy,
    cloudSession: MutableState<CloudSession?>,
    context: Context,
    conflictDeferral: MutableState<UploadConflictDeferral>,
    cloudLookupUnresolved: MutableState<Boolean>,
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    syncBusy: MutableState<Boolean>,
    autoSyncRetryJob: MutableState<Job?>,
    autoSyncRetryAttempt: MutableIntState,
    syncFailureCount: MutableState<Int>,
    market: MarketHooks
) {
    // freshCloudSession receives the holders it may update. A null result means there is no usable
    // session.
    val session = freshCloudSession(
        cloudSession = cloudSession,
        context = context,
        conflictDeferral = conflictDeferral,
        cloudLookupUnresolved = cloudLookupUnresolved,
        copy = copy,
        syncMessage = syncMessage,
        syncNoticeKind = syncNoticeKind
    ) ?: run {
        setSyncNotice(
            syncMessage,
            syncNoticeKind,
            copy.t("请先登录云同步账号", "Sign in before using cloud sync."),
            StatusNoticeKind.Info
        )
        // The early return skips the final line, so busy has to be cleared here as well.
        syncBusy.value = false
        return
    }
    CloudSyncService.deleteAccount(session).onSuccess {
        // Passing null signs out locally. The retry job, the cloud dirty mark and the failure
        // count are then reset, so nothing retries against the deleted account.
        updateCloudSession(context, cloudSession, conflictDeferral, cloudLookupUnresolved, null)
        clearAutoSyncRetry(autoSyncRetryJob, autoSyncRetryAttempt)
        MaintenanceStorage.markCloudStateClean(context)
        clearCloudFailure(syncFailureCount)
        setSyncNotice(
            syncMessage,
            syncNoticeKind,
            copy.t("云端账号和同步数据已删除", "Cloud account and synced data deleted"),
            StatusNoticeKind.Success
        )
    }.onFailure {
        // On failure the session is kept, and cloudFailureMessage builds the error text from the
        // exception and syncFailureCount.
        setSyncNotice(
            syncMessage,
            syncNoticeKind,
            cloudFailureMessage(market, copy, syncFailureCount, it),
            StatusNoticeKind.Error
        )
    }
    syncBusy.value = false
}
