/*
 * Classifies a fuel segment as counted, a gap or ignored.
 */
package ren.ahren.motomaintenance

enum class FuelSegmentKind { Counted, Gap, Ignored }
