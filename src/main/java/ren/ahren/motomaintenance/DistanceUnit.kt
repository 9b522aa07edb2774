/*
 * Picks between kilometres and miles as the unit for distances.
 */
package ren.ahren.motomaintenance

enum class DistanceUnit {
    KM,
    MILE
}
