/*
 * Result of a compulsory policy write: the saved policy, or limit reached.
 */
package ren.ahren.motomaintenance

sealed class CompulsoryPolicyWrite {
    data class Saved(val policy: InsurancePolicy) : CompulsoryPolicyWrite()
    data object LimitReached : CompulsoryPolicyWrite()
}
