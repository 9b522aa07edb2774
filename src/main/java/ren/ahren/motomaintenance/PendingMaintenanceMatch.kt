/*
 * Pairs a maintenance draft with its matched project; kind defaults to CHINESE when omitted.
 */
package ren.ahren.motomaintenance

internal data class PendingMaintenanceMatch(
    val draft: MaintenanceDraft,
    val matchedProject: MaintenanceProjectSummary,
    val sharedChineseCount: Int,
    val kind: ProjectMatchKind = ProjectMatchKind.CHINESE,
)
