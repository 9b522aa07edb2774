package ren.ahren.motomaintenance.ocr

/**
 * When thenBy ties, compares each pair's second element, with null sorting first.
 */
class FuelOcrServiceBestLitersThenBy<T>(private val thenBy: Comparator<T>) : Comparator<T> { override fun compare(o1: T, o2: T): Int { val result = thenBy.compare(o1, o2); if (result != 0) return result; return compareValues((o1 as Pair<*, Comparable<*>?>).second, (o2 as Pair<*, Comparable<*>?>).second) } }
