/*
 * Three levels of fuel data, from none to enough for an average.
 */
package ren.ahren.motomaintenance

enum class FuelSampleState { Absent, Insufficient, Ready }
