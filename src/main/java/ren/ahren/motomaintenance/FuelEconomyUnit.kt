/*
 * Four economy units: liters per 100 km, km per liter, and two MPG variants.
 */
package ren.ahren.motomaintenance

enum class FuelEconomyUnit { L_PER_100KM, KM_PER_L, MPG_US, MPG_IMPERIAL }
