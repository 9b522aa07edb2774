package ren.ahren.motomaintenance

/**
 * Formatted fuel and spending figures shown on the Home dashboard.
 */
data class HomeFuelDashboard(
    val economyValue: String,
    val economyUnit: String,

    val costPerDistance: String,

    val monthlyFuel: String,
    val monthlyMaintenance: String,

    /** False when there is no fuel segment to show figures for. */
    val hasSegment: Boolean,

    val recentGap: Boolean = false,
)
