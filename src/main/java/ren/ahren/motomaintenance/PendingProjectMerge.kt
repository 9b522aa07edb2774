/*
 * Pairs the project merged from with the project merged into.
 */
package ren.ahren.motomaintenance

internal data class PendingProjectMerge(
    val from: MaintenanceProjectSummary,
    val into: MaintenanceProjectSummary,
)
