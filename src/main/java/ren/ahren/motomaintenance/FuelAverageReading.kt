/*
 * Holds display text for a fuel average together with its sample state.
 */
package ren.ahren.motomaintenance

data class FuelAverageReading(
    val state: FuelSampleState,
    val value: String,
    val unit: String,
    val hint: String?,
    val cta: String?
) {
    /**
     * True only when state is Insufficient; every other state gives false.
     */
    val opensFuelEntry: Boolean
        get() = state == FuelSampleState.Insufficient
}
