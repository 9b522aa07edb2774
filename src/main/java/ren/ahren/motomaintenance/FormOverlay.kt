/*
 * Builds the scrolling overlay that hosts entry forms. It is a lazy column padded by the fixed
 * chrome insets, holding a title row with a close button and then the caller's form content. The
 * host can provide an upper-half bring-into-view spec for the mileage field. Pure pixel helpers
 * compute how far to scroll a field into the top half of the viewport and check where it lands.
 * Small flag helpers derive the fuel OCR bar and hint states from keyboard visibility.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal fun formOverlayChrome(): FormOverlayChrome =
    FormOverlayChrome(
        horizontalInsetDp = 20,
        topInsetDp = 16,
        bottomInsetDp = 24,
        cardCornerDp = 24,
        cardContentVerticalDp = 20,
        topBarControlDp = 48,
        ocrBarMinHeightDp = 48
    )

/**
 * Delegates to fuelOcrHintExpandedOnEntryOpen, which returns false, so the hint starts collapsed.
 */
internal fun fuelOcrHintStartsExpanded(): Boolean = fuelOcrHintExpandedOnEntryOpen()

/**
 * Unknown indexes such as 5 or -1 fall back to the Fuel tab rather than failing.
 */
internal fun entryFormTabFromIndex(index: Int): EntryFormTab =
    EntryFormTab.entries.firstOrNull { it.index == index } ?: EntryFormTab.Fuel

internal fun entryFormOverlayTitle(
    kind: EntryRouteKind,
    tab: EntryFormTab,
    copy: AppCopy
): String =
    when (kind) {
        EntryRouteKind.Mileage -> copy.logMileageCta()
        EntryRouteKind.FuelMaintenance ->
            when (tab) {
                EntryFormTab.Fuel -> copy.addFuel
                EntryFormTab.Maintenance -> copy.addMaintenance
            }
    }

/**
 * A non-positive field height gives 0, and an unknown visible height keeps the field height.
 * Otherwise the result is at least one pixel taller than the visible area: field 80 and visible
 * 300 give 301.
 */
internal fun mileageBringIntoViewHeightPx(fieldHeightPx: Float, visibleHeightPx: Float): Float {
    if (fieldHeightPx <= 0f) return 0f
    if (visibleHeightPx <= 0f) return fieldHeightPx
    return maxOf(fieldHeightPx, visibleHeightPx + 1f)
}

/** 将字段滚入视口上半部分所需的滚动量。 */
internal fun mileageImeScrollDelta(
    fieldTopPx: Float,
    fieldHeightPx: Float,
    viewportHeightPx: Float
): Float {
    // The delta is signed. It is negative to bring a field above the top back down, positive to
    // lift a field below the half line, and zero when the field already fits. With viewport 800
    // and a 60-tall field at top 500, maxVisible is 400, maxTop is 340 and the delta is 160,
    // leaving the field at 340 to 400.
    if (viewportHeightPx <= 0f || fieldHeightPx <= 0f) return 0f
    val maxVisible = viewportHeightPx / 2f
    if (fieldTopPx >= 0f && fieldTopPx + fieldHeightPx <= maxVisible) return 0f
    if (fieldTopPx < 0f) return fieldTopPx
    val maxTop =
        if (fieldHeightPx <= maxVisible) {
            maxOf(maxVisible - fieldHeightPx, 0f)
        } else {
            // A field taller than half the viewport is aligned to the top edge instead.
            0f
        }
    if (fieldTopPx > maxTop) return fieldTopPx - maxTop
    return 0f
}

/** 与 BringIntoView 一致：补滚后字段顶边不负、底边不超当前视口、且不越过视口一半。 */
internal fun mileageFieldMeetsImeVisibility(
    fieldTopPx: Float,
    fieldHeightPx: Float,
    viewportHeightPx: Float
): Boolean {
    if (viewportHeightPx <= 0f || fieldHeightPx <= 0f) return false
    // Applies the same delta the scroll would, then checks the resulting edges with half-pixel
    // tolerance for float rounding.
    val top = fieldTopPx - mileageImeScrollDelta(fieldTopPx, fieldHeightPx, viewportHeightPx)
    val fieldBottomPx = top + fieldHeightPx
    // A field taller than the whole viewport only needs its top pinned at zero.
    if (fieldHeightPx > viewportHeightPx) {
        return top >= -0.5f && top <= 0.5f
    }
    val maxVisible = viewportHeightPx / 2f
    return top >= -0.5f &&
        fieldBottomPx <= viewportHeightPx + 0.5f &&
        (fieldHeightPx > maxVisible || fieldBottomPx <= maxVisible + 0.5f)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FormOverlayHost(
    copy: AppCopy,
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    upperHalfBringIntoView: Boolean = false,
    content: @Composable () -> Unit
) {
    if (upperHalfBringIntoView) {
        // The spec is provided only around this column, so content outside the host keeps the
        // default bring-into-view behaviour.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides MileageUpperHalfBringIntoViewSpec
        ) {
            FormOverlayColumn(copy, title, onClose, modifier, content)
        }
    } else {
        FormOverlayColumn(copy, title, onClose, modifier, content)
    }
}

@Composable
private fun FormOverlayColumn(
    copy: AppCopy,
    title: String,
    onClose: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    val chrome = formOverlayChrome()
    // imePadding shrinks the list above the on-screen keyboard, so scrolling targets the area
    // still visible.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(
            start = chrome.horizontalInsetDp.dp,
            top = chrome.topInsetDp.dp,
            end = chrome.horizontalInsetDp.dp,
            bottom = chrome.bottomInsetDp.dp
        )
    ) {
        // The title bar is a list item, so it scrolls away with the form rather than staying
        // pinned.
        item { EntryRouteTopBar(copy = copy, onClose = onClose, title = title) }
        item { content() }
    }
}

/**
 * Title row of an entry form: the title takes the free width, and the close control at the end is
 * topBarControlDp square.
 */
@Composable
internal fun EntryRouteTopBar(copy: AppCopy, onClose: () -> Unit, title: String) {
    val chrome = formOverlayChrome()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onClose, modifier = Modifier.size(chrome.topBarControlDp.dp)) {
            Icon(Icons.Rounded.Close, contentDescription = copy.t("关闭", "Close"))
        }
    }
}

/**
 * The OCR bar collapses to its icon only while the keyboard is shown.
 */
internal fun fuelOcrBarIconOnly(imeVisible: Boolean): Boolean = imeVisible

internal fun fuelOcrHintExpandedOnEntryOpen(): Boolean = false

/**
 * The hint needs both an explicit expand and a hidden keyboard, and entry opens collapsed.
 */
internal fun fuelOcrHintVisible(expanded: Boolean, imeVisible: Boolean): Boolean =
    expanded && !imeVisible
