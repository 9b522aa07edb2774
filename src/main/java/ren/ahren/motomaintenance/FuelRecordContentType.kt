package ren.ahren.motomaintenance

/** Content type shared by every row of the fuel records list. */
val fuelRecordContentType = { _: Int, _: FuelRecord ->
    "fuel-record"
}
