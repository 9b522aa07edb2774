/*
 * A candidate project paired with its match score.
 */
package ren.ahren.motomaintenance

internal data class PendingProjectMatch(
    val project: MaintenanceProjectSummary,
    val score: Int,
    val kind: ProjectMatchKind,
) {
    /**
     * Reports score for CHINESE matches and 0 for ENGLISH ones.
     */
    val sharedChineseCount: Int
        get() = if (kind == ProjectMatchKind.CHINESE) score else 0
}
