/*
 * Distinguishes the two reminder categories, maintenance and insurance.
 */
package ren.ahren.motomaintenance

enum class ReminderKind {
    Maintenance,
    Insurance
}
