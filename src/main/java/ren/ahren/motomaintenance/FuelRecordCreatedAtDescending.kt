package ren.ahren.motomaintenance

import java.util.Comparator

/**
 * Arguments are swapped to sort newest first. Throws if an element isn't a FuelRecord.
 */
internal class FuelRecordCreatedAtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as FuelRecord).createdAt,
        (a as FuelRecord).createdAt
    )
}
