/*
 * Holds an expiry day, a flag for needing confirmation, and a proposed expiry day.
 */
package ren.ahren.motomaintenance

data class InsuranceExpiryLink(
    val expiresOnDay: Long,
    val needsConfirm: Boolean,
    val proposedExpiresOnDay: Long
)
