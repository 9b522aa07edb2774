/*
 * Builds a suspending action that animates the pager to the page this recent-record row opens.
 */
package ren.ahren.motomaintenance

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun ScrollToOpensPageAction(pagerState: PagerState, row: HomeRecentRecord): suspend CoroutineScope.() -> Unit {
    return {
        pagerState.animateScrollToPage(row.opensPage.index)
    }
}
