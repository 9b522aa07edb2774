/*
 * Lists the two modes for linking insurance dates: following, or prefilling only.
 */
package ren.ahren.motomaintenance

enum class InsuranceDateLinkMode {
    DomesticFollow,
    OverseasPrefillOnly
}
