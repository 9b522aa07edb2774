package ren.ahren.motomaintenance

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the animated scroll to the fuel card's page ends.
 */
suspend fun scrollToFuelCardPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(homeFuelCardOpensPage().index)
}

/** The Home fuel card opens the Fuel page. */
internal fun homeFuelCardOpensPage(): MainPagerPage = MainPagerPage.Fuel
