package ren.ahren.motomaintenance

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The header's three icon buttons (sync, theme, menu) and its side padding. */
private const val HEADER_ICON_BUTTONS_DP = 3 * 48 + 8

/**
 * The header's sync pill: spinning while a sync runs, a check for a moment once it is done, and
 * a failure that retries on tap. Hidden while signed out or idle.
 */
@Composable
internal fun HeaderCloudSyncPill(app: AppStateHolders) {
    val visual = headerCloudSyncVisual(
        busy = app.syncBusy.value,
        noticeKind = app.syncNoticeKind.value,
        loggedIn = app.cloudSession.value != null,
        autoSyncPaused = app.conflictDeferral.value.isPaused,
        uploadQueued = app.autoSyncQueued.value,
        failureDismissed = app.cloudSyncFailureDismissed.value,
    )
    var successShown by remember { mutableStateOf(false) }
    LaunchedEffect(visual, app.syncMessage.value) {
        successShown = visual == HeaderCloudSyncVisual.Success
        if (successShown) {
            delay(HEADER_CLOUD_SYNC_SUCCESS_FLASH_MS.toLong())
            successShown = false
        }
    }
    val presentation = headerCloudSyncPresentation(visual)
    val tint = when {
        presentation.usesErrorColor -> MaterialTheme.colorScheme.error
        presentation.usesSuccessColor -> AppColors.success
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val tone = tint.copy(alpha = 0.14f)
    val sweep = remember { HeaderSyncToneSweep(tone) }
    LaunchedEffect(tone) {
        if (sweep.to == tone) return@LaunchedEffect
        sweep.from = sweep.to
        sweep.to = tone
        sweep.progress.snapTo(0f)
        sweep.progress.animateTo(1f, tween(450))
    }
    // The label shows while the widest one takes at most half of what the header's icon buttons
    // leave to the bike name and the pill; else the pill keeps its icon and the bike name its room.
    val labelStyle = MaterialTheme.typography.labelMedium
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val widestLabelPx = remember(app.copy, labelStyle) {
        listOf(HeaderCloudSyncVisual.Busy, HeaderCloudSyncVisual.Success, HeaderCloudSyncVisual.Failure)
            .maxOf { measurer.measure(headerCloudSyncMeasuredLabel(app.copy, it), labelStyle).size.width }
    }
    val showsLabel = with(density) {
        headerCloudSyncPillShowsLabel(
            availableWidthPx = ((LocalConfiguration.current.screenWidthDp - HEADER_ICON_BUTTONS_DP) / 2).dp.roundToPx(),
            widestLabelWidthPx = widestLabelPx,
            chromeWidthPx = HEADER_SYNC_PILL_LABEL_CHROME_DP.dp.roundToPx(),
        )
    }
    if (!headerCloudSyncStatusVisible(visual) || (visual == HeaderCloudSyncVisual.Success && !successShown)) return
    val angle = if (presentation.rotates) {
        rememberInfiniteTransition(label = "sync").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1_000, easing = LinearEasing), RepeatMode.Restart),
            label = "syncTurn",
        ).value
    } else {
        0f
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .drawBehind { with(sweep) { draw() } }
            .clickable(enabled = headerCloudSyncStatusClickable(visual)) { retryCloudSync(app) }
            .padding(start = HEADER_SYNC_PILL_PADDING_START_DP.dp, end = HEADER_SYNC_PILL_PADDING_END_DP.dp, top = 4.dp, bottom = 4.dp),
    ) {
        Icon(
            when {
                presentation.usesCheckIcon -> Icons.Rounded.Check
                presentation.usesErrorColor -> Icons.Rounded.SyncProblem
                else -> Icons.Rounded.Sync
            },
            contentDescription = if (showsLabel) null else app.copy.headerCloudSyncContentDescription(visual),
            tint = tint,
            modifier = Modifier.size(HEADER_SYNC_PILL_ICON_DP.dp).graphicsLayer { rotationZ = angle },
        )
        if (showsLabel) {
            Spacer(Modifier.width(HEADER_SYNC_PILL_GAP_DP.dp))
            Text(headerCloudSyncMeasuredLabel(app.copy, visual), color = tint, style = labelStyle, maxLines = 1)
        }
    }
}
