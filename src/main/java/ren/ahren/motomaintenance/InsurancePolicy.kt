/*
 * Holds one insurance policy tied to a motorcycle id: its kind, date range, premium, insurer and
 * attachment details, which default to none.
 */
package ren.ahren.motomaintenance

data class InsurancePolicy(
    val id: String,
    val motorcycleId: String,
    val kind: InsuranceKind = InsuranceKind.CompulsoryTraffic,
    val effectiveOnDay: Long,
    val expiresOnDay: Long,
    val premiumAmount: Double,
    val currency: CurrencyUnit,
    val insurerName: String,
    val policyNumber: String,
    val updatedAt: Long,
    val hasLocalAttachment: Boolean = false,
    val attachmentFileName: String? = null,
    val attachmentMime: String? = null,
    val attachmentSizeBytes: Long? = null,
)
