/*
 * Four project statuses, declared in this order, which fixes their ordinal values.
 */
package ren.ahren.motomaintenance

internal enum class ProjectStatus {
    OVERDUE,
    SOON,
    NORMAL,
    UNSCHEDULED,
}
