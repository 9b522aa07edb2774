package ren.ahren.motomaintenance

/**
 * Header top-bar cloud status: busy while work is in flight, then success
 * or failure once it ends.
 */
internal enum class HeaderCloudSyncVisual {
    /**
     * Idle hides the header status. Only Failure is clickable.
     */
    Idle,
    Busy,
    Success,
    Failure,
}

/** How long to show a checkmark after sync completes. */
const val HEADER_CLOUD_SYNC_SUCCESS_FLASH_MS = 1_800

/** Safety timeout to leave the busy loader if completion never fires. */
const val HEADER_CLOUD_SYNC_BUSY_TIMEOUT_MS = 20_000L

/** Horizontal padding for the header sync pill. */
internal const val HEADER_SYNC_PILL_PADDING_START_DP = 8
/**
 * With start padding, icon and gap, the chrome comes to 8 + 10 + 14 + 5 = 37 dp.
 */
internal const val HEADER_SYNC_PILL_PADDING_END_DP = 10
internal const val HEADER_SYNC_PILL_ICON_DP = 14
internal const val HEADER_SYNC_PILL_GAP_DP = 5

/** Pill chrome outside the label (padding + icon + gap), for overflow measurement. */
internal const val HEADER_SYNC_PILL_LABEL_CHROME_DP =
    HEADER_SYNC_PILL_PADDING_START_DP +
        HEADER_SYNC_PILL_PADDING_END_DP +
        HEADER_SYNC_PILL_ICON_DP +
        HEADER_SYNC_PILL_GAP_DP

/**
 * Check order matters. Logged out is always Idle. Work in flight shows Busy until it times out. A
 * timed-out active job is a Failure whatever the notice says. Dismissal only hides Failure.
 */
internal fun headerCloudSyncVisual(
    busy: Boolean,
    noticeKind: StatusNoticeKind,
    loggedIn: Boolean,
    autoSyncPaused: Boolean,
    uploadQueued: Boolean = false,
    busyTimedOut: Boolean = false,
    failureDismissed: Boolean = false,
): HeaderCloudSyncVisual {
    if (!loggedIn) return HeaderCloudSyncVisual.Idle
    val active = busy || uploadQueued
    // Either a running sync or a queued upload counts as active work.
    if (active && !busyTimedOut) return HeaderCloudSyncVisual.Busy
    // This comes after the Busy check, so queued or running work still spins while auto sync is
    // paused. A timeout skips it so a stuck job can surface.
    if (autoSyncPaused && !busyTimedOut) return HeaderCloudSyncVisual.Idle
    val visual = when {
        // This is checked before the notice kind, so a stale Success notice cannot mask a stuck
        // upload.
        busyTimedOut && active -> HeaderCloudSyncVisual.Failure
        noticeKind == StatusNoticeKind.Error -> HeaderCloudSyncVisual.Failure
        noticeKind == StatusNoticeKind.Success -> HeaderCloudSyncVisual.Success
        else -> HeaderCloudSyncVisual.Idle
    }
    // Dismissal suppresses only Failure. Success and Busy are unaffected.
    return if (visual == HeaderCloudSyncVisual.Failure && failureDismissed) HeaderCloudSyncVisual.Idle else visual
}

/** User-facing sync failure copy: saved on this device, not yet synced. */
internal fun cloudSyncTerminalFailureMessage(copy: AppCopy): String =
    copy.t("同步失败，本机已保存。恢复网络后可点重试。", "Sync failed. Saved on this device. Retry when the network returns.")

/** Locale-agnostic check whether a message mentions unsaved data. */
internal fun cloudSyncTerminalFailureMentionsUnsaved(message: String): Boolean =
    message.contains("未保存") || message.contains("not saved", ignoreCase = true)

/**
 * Every state except Idle shows the pill.
 */
internal fun headerCloudSyncStatusVisible(visual: HeaderCloudSyncVisual): Boolean =
    visual != HeaderCloudSyncVisual.Idle

/** Only the failure state is interactive. */
internal fun headerCloudSyncStatusClickable(visual: HeaderCloudSyncVisual): Boolean =
    visual == HeaderCloudSyncVisual.Failure

/**
 * The check icon appears only on Success and rotation only on Busy. Error and success colors are
 * never both set.
 */
internal fun headerCloudSyncPresentation(visual: HeaderCloudSyncVisual): HeaderCloudSyncPresentation =
    when (visual) {
        HeaderCloudSyncVisual.Idle -> HeaderCloudSyncPresentation(
            usesCheckIcon = false,
            rotates = false,
            usesErrorColor = false,
            usesSuccessColor = false,
        )
        HeaderCloudSyncVisual.Busy -> HeaderCloudSyncPresentation(
            usesCheckIcon = false,
            rotates = true,
            usesErrorColor = false,
            usesSuccessColor = false,
        )
        HeaderCloudSyncVisual.Success -> HeaderCloudSyncPresentation(
            usesCheckIcon = true,
            rotates = false,
            usesErrorColor = false,
            usesSuccessColor = true,
        )
        HeaderCloudSyncVisual.Failure -> HeaderCloudSyncPresentation(
            usesCheckIcon = false,
            rotates = false,
            usesErrorColor = true,
            usesSuccessColor = false,
        )
    }

/**
 * Idle has no status wording of its own, so it reuses the generic header sync label.
 */
internal fun AppCopy.headerCloudSyncContentDescription(visual: HeaderCloudSyncVisual): String =
    when (visual) {
        HeaderCloudSyncVisual.Idle -> headerCloudSyncLabel()
        HeaderCloudSyncVisual.Busy -> t("同步中", "Syncing")
        HeaderCloudSyncVisual.Success -> t("已同步", "Synced")
        HeaderCloudSyncVisual.Failure -> t("同步失败", "Sync failed")
    }

internal fun AppCopy.headerCloudSyncRetryLabel(): String = t("重试", "Retry")

/** Label used for centered-pill width measurement (failure adds a retry suffix). */
internal fun headerCloudSyncMeasuredLabel(copy: AppCopy, visual: HeaderCloudSyncVisual): String =
    copy.headerCloudSyncContentDescription(visual).let { label ->
        if (visual == HeaderCloudSyncVisual.Failure) {
            "$label ${copy.headerCloudSyncRetryLabel()}"
        } else {
            label
        }
    }

/** Whether the busy loader has run past [HEADER_CLOUD_SYNC_BUSY_TIMEOUT_MS]. */
internal fun headerCloudSyncBusyTimedOut(elapsedMs: Long): Boolean =
    elapsedMs >= HEADER_CLOUD_SYNC_BUSY_TIMEOUT_MS

/** Whether the centered sync pill should show label text. */
internal fun headerCloudSyncPillShowsLabel(
    availableWidthPx: Int,
    widestLabelWidthPx: Int,
    chromeWidthPx: Int,
): Boolean = availableWidthPx >= widestLabelWidthPx + chromeWidthPx
