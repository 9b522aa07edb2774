/*
 * The three overview variants: Home, Fuel and Maintenance.
 */
package ren.ahren.motomaintenance

internal enum class VehicleOverviewKind { Home, Fuel, Maintenance }
