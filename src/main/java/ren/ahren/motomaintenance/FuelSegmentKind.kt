package ren.ahren.motomaintenance

internal enum class FuelSegmentKind { Counted, Gap, Ignored }
