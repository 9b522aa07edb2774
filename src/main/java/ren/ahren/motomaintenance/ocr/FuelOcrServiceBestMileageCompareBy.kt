package ren.ahren.motomaintenance.ocr

/**
 * Sorts ascending by score, so the highest-scoring candidate ends up last.
 */
class FuelOcrServiceBestMileageCompareBy<T> : Comparator<T> { override fun compare(o1: T, o2: T): Int = compareValues((o1 as FuelOcrService.NumberCandidate).score, (o2 as FuelOcrService.NumberCandidate).score) }
