package ren.ahren.motomaintenance

/**
 * One snapshot of the dismiss animation, tagged with its current phase.
 */
data class FuelInsightDismissPose(
    val phase: FuelInsightDismissPhase,
    val alpha: Float,
    val scale: Float,
    val translateYDp: Float,
    val heightFraction: Float,
)
