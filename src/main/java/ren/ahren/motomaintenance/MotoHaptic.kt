/*
 * The two haptic strengths that callers can ask MotoHaptics.perform to play.
 */
package ren.ahren.motomaintenance

enum class MotoHaptic {
    Light,
    Medium,
}
