/*
 * Lists the three insurance renewal action states, visible within the module.
 */
package ren.ahren.motomaintenance

internal enum class InsuranceRenewalAction {
    Hidden,
    Add,
    LimitReached,
}
