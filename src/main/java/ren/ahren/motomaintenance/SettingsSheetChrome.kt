package ren.ahren.motomaintenance

/**
 * Layout values for the settings sheet; every Int field is in dp.
 */
data class SettingsSheetChrome(
    val sectionSpacingDp: Int,
    val horizontalInsetDp: Int,
    val contentVerticalInsetDp: Int,
    val headerVerticalInsetDp: Int,
    val sectionPaddingDp: Int,
    val sectionItemSpacingDp: Int,
    val sectionTonalElevationDp: Int,
    val usesBackgroundContainer: Boolean
)
