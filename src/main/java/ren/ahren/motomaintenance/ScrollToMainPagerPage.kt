/*
 * Animates the pager to the index that the target page supplies.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToMainPagerPage(
    pagerState: PagerState,
    target: MainPagerPage,
) {
    pagerState.animateScrollToPage(target.index)
}
