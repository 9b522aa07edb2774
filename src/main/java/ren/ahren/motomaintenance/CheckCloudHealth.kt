/*
 * Runs the cloud health check and shows its message as a Success notice, or a failure message as
 * an Error notice. It then clears syncBusy once either branch has run.
 */
package ren.ahren.motomaintenance

import androidx.compose.runtime.MutableState

internal suspend fun checkCloudHealth(
    syncMessage: MutableState<String>,
    syncNoticeKind: MutableState<StatusNoticeKind>,
    market: MarketHooks,
    copy: AppCopy,
    syncFailureCount: MutableState<Int>,
    syncBusy: MutableState<Boolean>,
) {
    CloudSyncService.healthCheck().onSuccess { message ->
        setSyncNotice(syncMessage, syncNoticeKind, message, StatusNoticeKind.Success)
    }.onFailure {
        setSyncNotice(syncMessage, syncNoticeKind, cloudFailureMessage(market, copy, syncFailureCount, it), StatusNoticeKind.Error)
    }
    syncBusy.value = false
}
