/*
 * Three consent outcomes, kept as a separate type from PrivacyConsentAction.
 */
package ren.ahren.motomaintenance

internal enum class PrivacyConsentDecision {
    ShowWarning,
    LeaveWithoutConsent,
    AcceptConsent,
}
