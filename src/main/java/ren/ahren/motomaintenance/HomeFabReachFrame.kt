/*
 * Groups four pixel measurements into one immutable value that compares by content.
 */
package ren.ahren.motomaintenance

data class HomeFabReachFrame(
    val defaultButtonTopPx: Float,
    val buttonHeightPx: Float,
    val statusBarBottomPx: Float,
    val bottomBarTopPx: Float,
)
