/*
 * Orders number candidates by score alone, lowest first; equal scores compare as zero.
 */
package ren.ahren.motomaintenance.ocr

internal class FuelOcrServiceBestMileageCompareBy : Comparator<FuelOcrService.NumberCandidate> { override fun compare(o1: FuelOcrService.NumberCandidate, o2: FuelOcrService.NumberCandidate): Int = compareValues(o1.score, o2.score) }
