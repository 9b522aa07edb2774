/*
 * Pairs optional kilometer and day intervals; either or both may be null.
 */
package ren.ahren.motomaintenance

data class MaintenanceIntervalPayload(val intervalKm: Int?, val intervalDays: Int?)
