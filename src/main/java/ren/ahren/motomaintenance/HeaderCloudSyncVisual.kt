package ren.ahren.motomaintenance

/**
 * Header top-bar cloud status: busy while work is in flight, then success
 * or failure once it ends.
 */
internal enum class HeaderCloudSyncVisual {
    /**
     * Idle hides the header status. Only Failure is clickable.
     */
    Idle,
    Busy,
    Success,
    Failure,
}
