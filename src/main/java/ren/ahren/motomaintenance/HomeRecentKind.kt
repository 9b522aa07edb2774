/*
 * Defines three fixed kinds: Fuel, Maintenance and Mileage.
 */
package ren.ahren.motomaintenance

enum class HomeRecentKind { Fuel, Maintenance, Mileage }
