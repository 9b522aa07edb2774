package ren.ahren.motomaintenance

/**
 * Both URIs are nullable, so a plan may keep nothing and delete nothing.
 */
data class MotorcyclePhotoPersistPlan(
    val uriToKeep: String?,
    val ownedUriToDelete: String?,
)
