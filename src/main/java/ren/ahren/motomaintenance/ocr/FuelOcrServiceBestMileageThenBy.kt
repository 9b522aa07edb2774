/*
 * Applies the wrapped comparator first and, only when it returns zero, breaks the tie by candidate
 * value, lowest first: with equal scores, value 120 sorts before 150.
 */
package ren.ahren.motomaintenance.ocr

internal class FuelOcrServiceBestMileageThenBy(private val thenBy: Comparator<FuelOcrService.NumberCandidate>) : Comparator<FuelOcrService.NumberCandidate> { override fun compare(o1: FuelOcrService.NumberCandidate, o2: FuelOcrService.NumberCandidate): Int { val result = thenBy.compare(o1, o2); if (result != 0) return result; return compareValues(o1.value, o2.value) } }
