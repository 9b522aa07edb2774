/*
 * Orders pairs by the candidate's score, lowest first; the pair's Double is ignored in this
 * comparison.
 */
package ren.ahren.motomaintenance.ocr

internal class FuelOcrServiceBestUnitPriceCompareBy : Comparator<Pair<FuelOcrService.NumberCandidate, Double>> { override fun compare(o1: Pair<FuelOcrService.NumberCandidate, Double>, o2: Pair<FuelOcrService.NumberCandidate, Double>): Int = compareValues(o1.first.score, o2.first.score) }
