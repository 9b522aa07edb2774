/*
 * Describes a local attachment; the optional details default to null.
 */
package ren.ahren.motomaintenance

data class InsuranceLocalAttachment(
    val hasLocalAttachment: Boolean,
    val fileName: String? = null,
    val mime: String? = null,
    val sizeBytes: Long? = null,
)
