package ren.ahren.motomaintenance

import java.util.TimeZone

/**
 * Everything buildBikeSummaryText reads for one bike: its maintenance records and insurance
 * policies may hold other bikes' rows, which the summary filters by [bike] id. Dates are written
 * in [timeZone], and [todayEpochDay] decides each policy's status.
 */
internal data class BikeSummarySource(
    val bike: Motorcycle,
    val records: List<MaintenanceRecord>,
    val policies: List<InsurancePolicy>,
    val settings: AppSettings,
    val copy: AppCopy,
    val appName: String,
    val exportedAtMillis: Long,
    val timeZone: TimeZone,
    val todayEpochDay: Long,
    val maintenanceLimit: Int = BIKE_SUMMARY_RECENT_MAINTENANCE_LIMIT,
)
