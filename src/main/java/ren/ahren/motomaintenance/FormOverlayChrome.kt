/*
 * Holds the overlay's fixed dimensions in dp as plain integers, converted to Dp where used.
 */
package ren.ahren.motomaintenance

internal data class FormOverlayChrome(
    val horizontalInsetDp: Int,
    val topInsetDp: Int,
    val bottomInsetDp: Int,
    val cardCornerDp: Int,
    val cardContentVerticalDp: Int,
    val topBarControlDp: Int,
    val ocrBarMinHeightDp: Int
)
