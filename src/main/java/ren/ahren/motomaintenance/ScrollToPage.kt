/*
 * Wraps animateScrollToPage in a file-private suspending PagerState extension.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.animateToPage(index: Int) {
    animateScrollToPage(index)
}
