/*
 * Possible outcomes of a FAB pointer gesture, chosen by resolveHomeFabReachPointer.
 */
package ren.ahren.motomaintenance

enum class HomeFabReachPointer {
    ToggleDial,
    Reposition,
    Ignore,
}
