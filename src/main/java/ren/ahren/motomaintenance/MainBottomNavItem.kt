/*
 * Pairs a pager page with the text label for its navigation entry.
 */
package ren.ahren.motomaintenance

data class MainBottomNavItem(
    val page: MainPagerPage,
    val label: String,
)
