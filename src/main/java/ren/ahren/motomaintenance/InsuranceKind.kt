/*
 * Lists the two insurance kinds; a policy defaults to CompulsoryTraffic.
 */
package ren.ahren.motomaintenance

enum class InsuranceKind {
    CompulsoryTraffic,
    Commercial,
}
