/*
 * Holds the app's core UI version string as a compile-time constant.
 */
package ren.ahren.motomaintenance.core

object CoreUi {
    const val VERSION = "0.1.0"
}
