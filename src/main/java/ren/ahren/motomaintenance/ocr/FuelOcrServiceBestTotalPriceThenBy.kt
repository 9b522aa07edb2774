package ren.ahren.motomaintenance.ocr

/**
 * When thenBy ties, falls back to ascending candidate value.
 */
class FuelOcrServiceBestTotalPriceThenBy<T>(private val thenBy: Comparator<T>) : Comparator<T> { override fun compare(o1: T, o2: T): Int { val result = thenBy.compare(o1, o2); if (result != 0) return result; return compareValues((o1 as FuelOcrService.NumberCandidate).value, (o2 as FuelOcrService.NumberCandidate).value) } }
