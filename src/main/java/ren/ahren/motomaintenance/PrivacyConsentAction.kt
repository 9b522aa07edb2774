/*
 * Three consent actions, kept as a separate type from PrivacyConsentDecision.
 */
package ren.ahren.motomaintenance

internal enum class PrivacyConsentAction {
    Decline,
    Dismiss,
    Agree,
}
