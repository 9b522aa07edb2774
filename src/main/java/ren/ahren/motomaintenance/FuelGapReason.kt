/*
 * Why a fuel segment stays off the trend: interruption or user ignore.
 */
package ren.ahren.motomaintenance

enum class FuelGapReason { Interrupted, IgnoredByUser }
