package ren.ahren.motomaintenance.ocr

/**
 * Compares pairs only by the first candidate's score; the second element is ignored.
 */
class FuelOcrServiceBestUnitPriceCompareBy<T> : Comparator<T> { override fun compare(o1: T, o2: T): Int = compareValues((o1 as Pair<FuelOcrService.NumberCandidate, *>).first.score, (o2 as Pair<FuelOcrService.NumberCandidate, *>).first.score) }
