package ren.ahren.motomaintenance

/**
 * None means neither Insight nor GapBanner applies.
 */
enum class FuelIntervalAttachment {
    Insight,
    GapBanner,
    None,
}
