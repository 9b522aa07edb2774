package ren.ahren.motomaintenance

import java.util.Comparator

/**
 * Arguments are swapped to sort newest first.
 */
internal class FuelRecordCreatedAtDescending : Comparator<FuelRecord> {
    override fun compare(a: FuelRecord, b: FuelRecord): Int = compareValues(
        b.createdAt,
        a.createdAt
    )
}
