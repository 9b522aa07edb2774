/*
 * Lists the four insurance statuses, from active to upcoming.
 */
package ren.ahren.motomaintenance

enum class InsuranceStatus {
    Active,
    Renewable,
    Expired,
    Upcoming,
}
