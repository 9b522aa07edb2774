/*
 * Three ways an overlay can be presented, from sheet to full screen.
 */
package ren.ahren.motomaintenance

internal enum class OverlayPresentation {
    ModalBottomSheet,
    Alert,
    FullScreen,
}
