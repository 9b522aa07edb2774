package ren.ahren.motomaintenance

/** Materialized bike plus its template-seeded plan rows. */
data class AppliedMaintenanceTemplate(
    val motorcycle: Motorcycle,
    val records: List<MaintenanceRecord>,
)
