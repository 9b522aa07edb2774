package ren.ahren.motomaintenance.ocr

/**
 * When thenBy ties, the smaller candidate value sorts first.
 */
class FuelOcrServiceBestMileageThenBy<T>(private val thenBy: Comparator<T>) : Comparator<T> { override fun compare(o1: T, o2: T): Int { val result = thenBy.compare(o1, o2); if (result != 0) return result; return compareValues((o1 as FuelOcrService.NumberCandidate).value, (o2 as FuelOcrService.NumberCandidate).value) } }
