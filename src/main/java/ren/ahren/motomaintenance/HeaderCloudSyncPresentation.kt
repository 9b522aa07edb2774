package ren.ahren.motomaintenance

/** Icon + color channels for [headerCloudSyncVisual]. */
internal data class HeaderCloudSyncPresentation(
    val usesCheckIcon: Boolean,
    val rotates: Boolean,
    val usesErrorColor: Boolean,
    val usesSuccessColor: Boolean,
)
