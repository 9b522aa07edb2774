/*
 * Names the two legal documents, visible within the module.
 */
package ren.ahren.motomaintenance

internal enum class LegalDocument {
    PRIVACY_POLICY,
    USER_AGREEMENT,
}
