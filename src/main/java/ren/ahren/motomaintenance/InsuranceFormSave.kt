/*
 * Bundles the values from one insurance save: the policy fields, an optional pending attachment
 * and a flag to clear the attachment.
 */
package ren.ahren.motomaintenance

import android.net.Uri

internal data class InsuranceFormSave(
    val effectiveOnDay: Long,
    val expiresOnDay: Long,
    val premiumAmount: Double,
    val insurerName: String,
    val policyNumber: String,
    val currency: CurrencyUnit,
    val pendingAttachmentUri: Uri?,
    val pendingAttachmentName: String?,
    val pendingAttachmentMime: String?,
    val clearAttachment: Boolean,
)
