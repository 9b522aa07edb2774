/*
 * Applies the wrapped comparator first, then orders ties by index in reverse because o2 and o1 are
 * swapped: with indexes 2 and 5, 5 sorts first.
 */
package ren.ahren.motomaintenance.ocr

internal class FuelOcrServiceBestUnitPriceThenByDescending(private val thenByDescending: Comparator<Pair<FuelOcrService.NumberCandidate, Double>>) : Comparator<Pair<FuelOcrService.NumberCandidate, Double>> { override fun compare(o1: Pair<FuelOcrService.NumberCandidate, Double>, o2: Pair<FuelOcrService.NumberCandidate, Double>): Int { val result = thenByDescending.compare(o1, o2); if (result != 0) return result; return compareValues(o2.first.index, o1.first.index) } }
