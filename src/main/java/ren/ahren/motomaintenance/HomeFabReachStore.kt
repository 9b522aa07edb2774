/*
 * Saves the button's vertical offset in dp; reading may return null.
 */
package ren.ahren.motomaintenance

interface HomeFabReachStore {
    fun readOffsetDp(): Float?
    fun writeOffsetDp(offsetDp: Float)
}
