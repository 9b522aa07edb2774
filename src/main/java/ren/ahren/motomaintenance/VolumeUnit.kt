/*
 * The supported volume units: liters, US gallons and imperial gallons.
 */
package ren.ahren.motomaintenance

enum class VolumeUnit { LITER, US_GALLON, IMPERIAL_GALLON }
