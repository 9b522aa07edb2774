package ren.ahren.motomaintenance.ocr

/**
 * Operands are swapped, so on a tie the larger index sorts first.
 */
class FuelOcrServiceBestUnitPriceThenByDescending<T>(private val thenByDescending: Comparator<T>) : Comparator<T> { override fun compare(o1: T, o2: T): Int { val result = thenByDescending.compare(o1, o2); if (result != 0) return result; return compareValues((o2 as Pair<FuelOcrService.NumberCandidate, *>).first.index, (o1 as Pair<FuelOcrService.NumberCandidate, *>).first.index) } }
