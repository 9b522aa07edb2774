package ren.ahren.motomaintenance.ocr

/**
 * When thenBy ties, compares each pair's second element.
 */
internal class FuelOcrServiceBestLitersThenBy(private val thenBy: Comparator<Pair<FuelOcrService.NumberCandidate, Double>>) : Comparator<Pair<FuelOcrService.NumberCandidate, Double>> { override fun compare(o1: Pair<FuelOcrService.NumberCandidate, Double>, o2: Pair<FuelOcrService.NumberCandidate, Double>): Int { val result = thenBy.compare(o1, o2); if (result != 0) return result; return compareValues(o1.second, o2.second) } }
