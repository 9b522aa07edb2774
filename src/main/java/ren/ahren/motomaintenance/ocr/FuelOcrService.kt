/*
 * Turns OCR text lines from a fuel pump display, printed receipt or payment order into a
 * FuelOcrResult with unit price, liters, total, mileage, fuel grade and date. Each result field is
 * a FuelOcrValue that carries its source text and a confidence. recognizeText bridges the ML Kit
 * recognizer task into a suspend call. parse normalizes the lines, detects a scene and collects
 * every number with its line index and a keyword score. Several extractors then pick values in
 * priority order: receipt table and keyword matches first, then labelled regex matches, then a
 * cross-checked pump triple, and finally values estimated from the other two. Gallon volumes and
 * per-gallon prices are converted to liters, and promotion, identifier and noise lines are
 * excluded along the way.
 */
package ren.ahren.motomaintenance.ocr

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import ren.ahren.motomaintenance.matchFuelGradeFromText

object FuelOcrService {
    /**
     * Suspends until the recognizer task finishes. The success and failure listeners are built
     * around the continuation, which suspendCoroutine requires to be resumed exactly once. A third
     * listener receives the recognizer when the task completes.
     */
    internal suspend fun recognizeText(recognizer: TextRecognizer, image: InputImage): Text =
        suspendCoroutine { continuation ->
            recognizer.process(image)
                .addOnSuccessListener(FuelOcrServiceRecognizeTextSuccess(continuation))
                .addOnFailureListener(FuelOcrServiceRecognizeTextFailure(continuation))
                .addOnCompleteListener(FuelOcrServiceRecognizeTextClose(recognizer))
        }


    /**
     * Each field takes the first non-null source in this order: receipt fields, labelled line
     * search, pump triple, then estimate. Only one of the two estimates can ever run.
     * estimateLiters needs a total, and estimateTotalPrice runs only when the total is null. For
     * example, with a unit price of 7.5, a total of 150 and no liters found anywhere, liters
     * becomes the estimate 20.00.
     */
    fun parse(lines: List<String>): FuelOcrResult {
        // NumberCandidate.index refers to positions in this filtered, de-duplicated list, not in
        // the input. Table windows and next-line lookups therefore skip blank and repeated lines.
        val normalizedLines = lines.map { normalizeOcrText(it) }.filter { it.isNotBlank() }.distinct()
        val rawText = normalizedLines.joinToString("\n")
        val scene = detectScene(rawText)
        val numberCandidates = collectNumberCandidates(normalizedLines)
        val receiptFields = bestReceiptFields(normalizedLines, numberCandidates, scene)
        // The triple is computed even when receipt fields exist. It is only consulted for fields
        // that are still null.
        val pumpTriple = bestPumpTriple(numberCandidates, scene)

        val unitPrice = receiptFields.unitPrice
            ?: bestUnitPrice(normalizedLines, numberCandidates)
            ?: pumpTriple?.unitPrice
        val totalPrice = receiptFields.totalPrice
            ?: bestTotalPrice(normalizedLines, numberCandidates)
            ?: pumpTriple?.totalPrice
        val liters = receiptFields.liters
            ?: bestLiters(normalizedLines, numberCandidates)
            ?: pumpTriple?.liters
            ?: estimateLiters(totalPrice, unitPrice)
        // Runs after liters is settled, so an estimated total can only come from found liters and
        // a found unit price.
        val finalTotalPrice = totalPrice ?: estimateTotalPrice(liters, unitPrice)

        return FuelOcrResult(
            scene = scene,
            mileageKm = bestMileage(numberCandidates),
            liters = liters,
            unitPrice = unitPrice,
            totalPrice = finalTotalPrice,
            gasType = receiptFields.gasType ?: bestGasType(normalizedLines),
            dateMillis = receiptFields.dateMillis ?: bestDate(normalizedLines, rawText),
            rawText = rawText,
            validationWarning = validateFuelOcr(unitPrice, liters, finalTotalPrice),
        )
    }

    /**
     * All fields default to null, so an empty instance means the text did not look like a receipt.
     */
    private data class ReceiptFields(
        val unitPrice: FuelOcrValue<Double>? = null,
        val liters: FuelOcrValue<Double>? = null,
        val totalPrice: FuelOcrValue<Double>? = null,
        val gasType: FuelOcrValue<String>? = null,
        val dateMillis: FuelOcrValue<Long>? = null,
    )

    private fun bestReceiptFields(lines: List<String>, candidates: List<NumberCandidate>, scene: String): ReceiptFields {
        /**
         * Besides the scene check, any single line with a receipt word qualifies. Because contains
         * is used, "LITER" also matches "LITERS".
         */
        val looksLikeReceipt = scene == OCR_SCENE_RECEIPT || lines.any {
            val upper = it.uppercase(Locale.US)
            it.contains("品名") ||
                it.contains("油品") ||
                it.contains("数量") ||
                it.contains("应收") ||
                it.contains("实收") ||
                it.contains("收款") ||
                it.contains("价税合计") ||
                it.contains("发票") ||
                it.contains("小票") ||
                listOf("RECEIPT", "FUEL TOTAL", "AMOUNT DUE", "GALLON", "UNIT PRICE", "PRICE/GAL", "LITRE", "LITER")
                    .any { keyword -> upper.contains(keyword) }
        }
        if (!looksLikeReceipt) return ReceiptFields()

        /**
         * Table-row values take precedence field by field. Gas type and date always come from the
         * general line search.
         */
        val tableFields = bestReceiptTableRow(lines, candidates)
        return ReceiptFields(
            unitPrice = tableFields?.unitPrice ?: bestReceiptKeywordValue(
                lines = lines,
                candidates = candidates,
                keywords = listOf("UNIT PRICE", "PRICE/GAL", "PRICE/L", "单价", "油价"),
                range = UNIT_PRICE_PER_LITER_RANGE,
                confidence = 88,
                kind = ReceiptNumberKind.UNIT_PRICE,
            ),
            liters = tableFields?.liters ?: bestReceiptKeywordValue(
                lines = lines,
                candidates = candidates,
                keywords = listOf("GALLON", "VOLUME", "QUANTITY", "QTY", "LITRE", "LITER", "数量", "升数", "加油量", "油量"),
                range = 0.5..80.0,
                confidence = 88,
                kind = ReceiptNumberKind.LITERS,
            ),
            totalPrice = tableFields?.totalPrice ?: bestReceiptKeywordValue(
                lines = lines,
                candidates = candidates,
                keywords = listOf("FUEL TOTAL", "AMOUNT DUE", "GRAND TOTAL", "金额", "合计", "应收", "实收", "收款", "价税合计", "总计", "TOTAL"),
                range = 1.0..3000.0,
                confidence = 88,
                kind = ReceiptNumberKind.TOTAL,
            ),
            gasType = bestReceiptGasType(lines),
            dateMillis = bestReceiptDate(lines, lines.joinToString("\n")),
        )
    }

    // Looks for a unit price × liters ≈ total combination in the rows following the table header.
    private fun bestReceiptTableRow(lines: List<String>, candidates: List<NumberCandidate>): ReceiptFields? {
        // A header line must name an item column, 单价, a quantity word and 金额 all on the same line.
        val headerIndex = lines.indexOfFirst {
            (it.contains("品名") || it.contains("油品") || it.contains("项目")) &&
                it.contains("单价") &&
                (it.contains("数量") || it.contains("升")) &&
                it.contains("金额")
        }
        val startIndex = if (headerIndex >= 0) headerIndex else 0
        val endIndex = (startIndex + 5).coerceAtMost(lines.size)
        val rowText = lines.subList(startIndex, endIndex).joinToString(" ")
        if (headerIndex < 0 && !(rowText.contains("单价") && rowText.contains("数量") && rowText.contains("金额"))) return null

        // Only numbers inside the window are combined, minus noise and identifier lines.
        val rowCandidates = candidates
            .filter { it.index in startIndex until endIndex }
            .filterNot { isReceiptNoiseLine(it.text) }
            .filterNot { isIdentifierLine(it.text) }
        val unitPrices = rowCandidates
            .mapNotNull { candidate ->
                val value = unitPriceToPerLiter(candidate.value, candidate.text)
                if (value in UNIT_PRICE_PER_LITER_RANGE) candidate to value else null
            }
        val liters = rowCandidates
            .mapNotNull { candidate ->
                if (isUnitPriceLine(candidate.text) || isPromotionLine(candidate.text)) return@mapNotNull null
                val value = volumeToLiters(candidate.value, candidate.text)
                if (value !in 0.5..80.0) null else candidate to value
            }
        val totals = rowCandidates
            .filter { it.value in 1.0..3000.0 }

        // Every unit × liters × total combination is tried and the smallest relative error wins.
        // For example, 7.50 × 20.00 = 150.00 against a total of 152 gives 2/152 ≈ 1.3%, which is
        // accepted.
        return unitPrices
            .flatMap { unit ->
                liters.flatMap { amount ->
                    totals.mapNotNull { total ->
                        val expected = unit.second * amount.second
                        val error = abs(expected - total.value) / total.value.coerceAtLeast(1.0)
                        // Candidates are data classes compared by value. Two identical numbers on
                        // the same line count as the same candidate and cannot fill two roles.
                        if (unit.first == amount.first || unit.first == total || amount.first == total || error > 0.05) {
                            null
                        } else {
                            Triple(unit, amount, total) to error
                        }
                    }
                }
            }
            .minByOrNull { it.second }
            ?.first
            ?.let { (unit, amount, total) ->
                val excerpt = rowText.take(80)
                // All three values share confidence 92 and use the first 80 characters of the
                // window text as their source.
                ReceiptFields(
                    unitPrice = FuelOcrValue(unit.second, excerpt, 92),
                    liters = FuelOcrValue(amount.second, excerpt, 92),
                    totalPrice = FuelOcrValue(total.value, excerpt, 92),
                )
            }
    }

    /**
     * Lines are scanned in order, and the first keyword line that yields an in-range value returns
     * immediately. Later keyword lines are never looked at.
     */
    private fun bestReceiptKeywordValue(
        lines: List<String>,
        candidates: List<NumberCandidate>,
        keywords: List<String>,
        range: ClosedFloatingPointRange<Double>,
        confidence: Int,
        kind: ReceiptNumberKind,
    ): FuelOcrValue<Double>? {
        lines.forEachIndexed { index, line ->
            if (keywords.none { line.contains(it, ignoreCase = true) }) return@forEachIndexed
            if (isReceiptNoiseLine(line) || isIdentifierLine(line)) return@forEachIndexed
            // A liters search ignores price-per-unit and promotion lines. Otherwise a price such
            // as 7.50/L could be read as a volume.
            if (kind == ReceiptNumberKind.LITERS && (isUnitPriceLine(line) || isPromotionLine(line))) return@forEachIndexed
            if (kind == ReceiptNumberKind.UNIT_PRICE && isPromotionLine(line)) return@forEachIndexed
            // Totals skip unit-price, liters and promotion lines so that a price or volume on a
            // "TOTAL"-like line is not taken as the amount.
            if (kind == ReceiptNumberKind.TOTAL && (isUnitPriceLine(line) || isLitersLine(line) || isPromotionLine(line))) return@forEachIndexed
            // The value may sit on the keyword line or on the line right after it.
            val indexes = (index..(index + 1).coerceAtMost(lines.lastIndex))
            val lineCandidates = candidates.filter { it.index in indexes }.filterNot { isReceiptNoiseLine(it.text) }.filterNot { isIdentifierLine(it.text) }
            val picked = lineCandidates
                .mapNotNull { candidate ->
                    val value = when (kind) {
                        ReceiptNumberKind.UNIT_PRICE -> unitPriceToPerLiter(candidate.value, candidate.text)
                        // candidate.text is the whole line. A number on a unit-price line is
                        // therefore dropped from the liters search even when it appears next to
                        // the keyword.
                        ReceiptNumberKind.LITERS -> if (isUnitPriceLine(candidate.text)) null else volumeToLiters(candidate.value, candidate.text)
                        ReceiptNumberKind.TOTAL -> candidate.value
                    } ?: return@mapNotNull null
                    if (value in range) candidate to value else null
                }
                .maxByOrNull { it.first.score }
            if (picked != null) return FuelOcrValue(picked.second, picked.first.text, confidence)
        }
        return null
    }

    private fun bestReceiptGasType(lines: List<String>): FuelOcrValue<String>? =
        bestGasType(lines)

    /**
     * Noise lines are skipped unless they mention a date or time. A matched date gets confidence
     * keywordScore + 16, above bestDate's + 8.
     */
    private fun bestReceiptDate(lines: List<String>, rawText: String): FuelOcrValue<Long>? =
        lines.firstNotNullOfOrNull { line ->
            if (isReceiptNoiseLine(line) && !line.contains("时间") && !line.contains("日期") && !line.contains("DATE", ignoreCase = true) && !line.contains("TIME", ignoreCase = true)) {
                return@firstNotNullOfOrNull null
            }
            parseReceiptDateMillis(line, rawText)?.let { FuelOcrValue(it, line, keywordScore(line) + 16) }
        }

    /**
     * value is the parsed number, text is the whole line it came from, score is
     * keywordScore(text), and index is its position in the normalized lines.
     */
    internal data class NumberCandidate(
        val value: Double,
        val text: String,
        val score: Int,
        val index: Int,
    )

    private fun collectNumberCandidates(lines: List<String>): List<NumberCandidate> {
        /**
         * A number may not follow a letter or digit, may have a currency sign, and has up to six
         * integer digits. A comma counts as the decimal mark, so "1,234" becomes 1.234. A longer
         * digit run yields only its first six digits, because every later position follows a
         * digit.
         */
        val numberPattern = Regex("""(?<![A-Za-z0-9])(?:¥|￥|\$|£|€)?\s*(\d{1,6}(?:[.,]\d{1,3})?)""")
        return lines.flatMapIndexed { index, line ->
            numberPattern.findAll(line).mapNotNull { match ->
                val value = match.groupValues[1].replace(",", ".").toDoubleOrNull() ?: return@mapNotNull null
                NumberCandidate(value, line, keywordScore(line), index)
            }.toList()
        }
    }

    /**
     * Three passes with falling confidence: a labelled price (90), a number followed by a
     * per-volume unit (84, or 92 if a price label is present), then any unit-price line (82).
     */
    private fun bestUnitPrice(lines: List<String>, candidates: List<NumberCandidate>): FuelOcrValue<Double>? {
        // A labelled unit price allows only 1–2 integer digits, and up to 12 non-digit,
        // non-currency characters between the label and the number. A per-liter suffix right
        // after a number ends that price, so it labels nothing after it.
        val labeledPattern = Regex("""(?:单价|油价|(?<![\d.,]\s{0,2}元?)(?:每升|元/升|元/L|¥/L|￥/L)|UNIT\s*PRICE|PRICE\s*/\s*GAL|PRICE\s*/\s*L)[^\d¥￥$£€]{0,12}(?:¥|￥|\$|£|€)?\s*(\d{1,2}(?:[.,]\d{1,3})?)""", RegexOption.IGNORE_CASE)
        lines.forEach { line ->
            if (isPromotionLine(line)) return@forEach
            val value = labeledPattern.find(line)?.groupValues?.getOrNull(1)?.replace(",", ".")?.toDoubleOrNull()
                ?: return@forEach
            val perLiter = unitPriceToPerLiter(value, line)
            // The first line in order with an in-range per-liter value wins, even if a later line
            // scores higher.
            if (perLiter in UNIT_PRICE_PER_LITER_RANGE) return FuelOcrValue(perLiter, line, 90)
        }

        // Matches forms such as "7.50元/升" or "3.499/gal". The second converts to 3.499 /
        // 3.785411784 ≈ 0.924 per liter, which is inside the 0.3–15 range.
        val implicitPattern = Regex("""(?:¥|￥|\$|£|€)?\s*(\d{1,2}(?:[.,]\d{1,3})?)\s*(?:元)?\s*(?:/|PER)\s*(?:升|(?:L|GAL(?:LON)?S?|LITRES?|LITERS?)\b)""", RegexOption.IGNORE_CASE)
        lines.forEach { line ->
            if (isPromotionLine(line)) return@forEach
            val value = implicitPattern.find(line)?.groupValues?.getOrNull(1)?.replace(",", ".")?.toDoubleOrNull()
                ?: return@forEach
            val perLiter = unitPriceToPerLiter(value, line)
            if (perLiter in UNIT_PRICE_PER_LITER_RANGE) {
                val confidence = if (line.contains("单价") || line.contains("油价") || line.contains("UNIT PRICE", ignoreCase = true)) 92 else 84
                return FuelOcrValue(perLiter, line, confidence)
            }
        }

        // Fallback: among unit-price lines, takes the largest per-liter value within range.
        return candidates
            .filter { isUnitPriceLine(it.text) && !isPromotionLine(it.text) }
            .mapNotNull { candidate ->
                val perLiter = unitPriceToPerLiter(candidate.value, candidate.text)
                if (perLiter !in UNIT_PRICE_PER_LITER_RANGE) null else candidate to perLiter
            }
            .maxWithOrNull(compareBy<Pair<NumberCandidate, Double>> { it.second }.thenByDescending { it.first.score })
            ?.let { FuelOcrValue(it.second, it.first.text, 82) }
    }

    private fun bestLiters(lines: List<String>, candidates: List<NumberCandidate>): FuelOcrValue<Double>? {
        // The patterns are tried in order per line: a labelled quantity, a "x"/"×" multiplier
        // form, then a bare number with a volume unit. For example, "QTY 5.000 GAL" gives 5 ×
        // 3.785411784 ≈ 18.93 liters.
        val labeledPatterns = listOf(
            Regex("""(?:加油量|油量|数量|升数|VOLUME|QTY|QUANTITY|GALLONS?)[^\d]{0,12}(?:x|×)?\s*(\d{1,3}(?:[.,]\d{1,3})?)\s*(?:L|升|GAL(?:LON)?S?|LITRES?|LITERS?)?""", RegexOption.IGNORE_CASE),
            Regex("""(?:x|×)\s*(\d{1,3}(?:[.,]\d{1,3})?)\s*(?:L|升|GAL(?:LON)?S?|LITRES?|LITERS?)""", RegexOption.IGNORE_CASE),
            Regex("""(\d{1,3}(?:[.,]\d{1,3})?)\s*(?:升|(?:GAL(?:LON)?S?|LITRES?|LITERS?|L)\b)""", RegexOption.IGNORE_CASE),
        )
        // Unit-price lines name a volume unit too, so they are skipped to keep prices out of
        // volumes.
        lines.forEach { line ->
            if (isUnitPriceLine(line) || isPromotionLine(line)) return@forEach
            labeledPatterns.firstNotNullOfOrNull { pattern ->
                pattern.find(line)?.groupValues?.getOrNull(1)?.replace(",", ".")?.toDoubleOrNull()
                    ?.let { volumeToLiters(it, line) }?.takeIf { it in 0.5..80.0 }
            }?.let { return FuelOcrValue(it, line, if (line.contains("加油量") || line.contains("油量") || line.contains("GAL", ignoreCase = true)) 90 else 84) }
        }

        // Fallback: the largest in-range volume on a liters-like line that is not a price or
        // unit-price line, with confidence 78.
        return candidates
            .filterNot { isUnitPriceLine(it.text) || isPriceLine(it.text) || isPromotionLine(it.text) }
            .mapNotNull { candidate ->
                val liters = volumeToLiters(candidate.value, candidate.text)
                if (liters !in 0.5..80.0 || !isLitersLine(candidate.text)) null else candidate to liters
            }
            .maxWithOrNull(compareBy<Pair<NumberCandidate, Double>> { it.second }.thenBy { abs(it.second - (it.first.value.toInt().toDouble())) > 0.5 })
            ?.let { FuelOcrValue(it.second, it.first.text, 78) }
    }

    private fun bestTotalPrice(lines: List<String>, candidates: List<NumberCandidate>): FuelOcrValue<Double>? {
        // Allows up to five integer digits, two decimals and sixteen non-digit characters after
        // the label. find takes the leftmost label, so "实付款 ¥150.00" yields 150.0.
        val labeledPattern = Regex("""(?:订单金额|加油金额|实付款|实付金额|支付金额|应付金额|总价|合计|收款|FUEL\s+TOTAL|AMOUNT\s+DUE|GRAND\s+TOTAL|TOTAL)[^\d¥￥$£€]{0,16}(?:¥|￥|\$|£|€)?\s*(\d{1,5}(?:[.,]\d{1,2})?)""", RegexOption.IGNORE_CASE)
        lines.forEach { line ->
            if (isUnitPriceLine(line) || isPromotionLine(line)) return@forEach
            // The first line with an in-range labelled total returns at confidence 92.
            labeledPattern.find(line)?.groupValues?.getOrNull(1)?.replace(",", ".")?.toDoubleOrNull()?.takeIf { it in 1.0..3000.0 }?.let {
                return FuelOcrValue(it, line, 92)
            }
        }
        // Fallback: in-range numbers on price-like lines, excluding unit-price, liters, promotion
        // and identifier lines, reported at confidence 82.
        return candidates
            .filter { it.value in 1.0..3000.0 }
            .filterNot { isUnitPriceLine(it.text) || isLitersLine(it.text) || isPromotionLine(it.text) || isIdentifierLine(it.text) }
            .filter { isPriceLine(it.text) || it.text.contains("金额") || it.text.contains("实付") || it.text.contains("支付") || it.text.contains("总价") || it.text.contains("合计") || it.text.contains("TOTAL", ignoreCase = true) }
            .maxWithOrNull(FuelOcrServiceBestTotalPriceThenBy(FuelOcrServiceBestTotalPriceCompareBy()))
            ?.copyScore(confidence = 82)
    }

    private data class PumpTriple(
        val totalPrice: FuelOcrValue<Double>,
        val liters: FuelOcrValue<Double>,
        val unitPrice: FuelOcrValue<Double>,
    )

    // Finds total, liters and unit price on a pump display that agree within 8%.
    private fun bestPumpTriple(candidates: List<NumberCandidate>, scene: String): PumpTriple? {
        /**
         * Any candidate line containing 升, or any unit-price or liters line, is enough to try the
         * pump match.
         */
        val looksLikePump = scene == OCR_SCENE_PUMP || candidates.any { it.text.contains("单价") || it.text.contains("元/升") || it.text.contains("升") || isUnitPriceLine(it.text) || isLitersLine(it.text) }
        if (!looksLikePump) return null

        /**
         * Pump totals start at 5.0, higher than the 1.0 floor used for receipts.
         */
        val totals = candidates.filter { it.value in 5.0..3000.0 && !isUnitPriceLine(it.text) && !isPromotionLine(it.text) }
        val liters = candidates.mapNotNull { candidate ->
            if (isUnitPriceLine(candidate.text) || isPromotionLine(candidate.text)) return@mapNotNull null
            val value = volumeToLiters(candidate.value, candidate.text)
            if (value !in 0.5..80.0) null else candidate to value
        }
        val unitPrices = candidates.mapNotNull { candidate ->
            if (isPromotionLine(candidate.text)) return@mapNotNull null
            val value = unitPriceToPerLiter(candidate.value, candidate.text)
            if (value !in UNIT_PRICE_PER_LITER_RANGE) null else candidate to value
        }

        data class Match(val total: NumberCandidate, val liters: Pair<NumberCandidate, Double>, val unitPrice: Pair<NumberCandidate, Double>, val error: Double)

        return totals
            .flatMap { total ->
                liters.flatMap { amount ->
                    unitPrices.mapNotNull { unit ->
                        val expected = amount.second * unit.second
                        val error = abs(total.value - expected) / total.value.coerceAtLeast(1.0)
                        // A match needs three distinct candidates and an error of at most 8%. For
                        // example, 20.00 L × 7.50 = 150 against a total of 160 gives 10/160 =
                        // 6.25%, which is accepted.
                        if (total == amount.first || total == unit.first || amount.first == unit.first || error > 0.08) null else Match(total, amount, unit, error)
                    }
                }
            }
            .minByOrNull { it.error }
            ?.let { match ->
                val calculatedTotal = match.liters.second * match.unitPrice.second
                // Within 2% gives confidence 88, otherwise 76. A total of 153 for an expected 150
                // is 3/153 ≈ 1.96%, so it gets 88. The source is a fixed constant rather than line
                // text, because the values come from different lines.
                val confidence = if (abs(match.total.value - calculatedTotal) / match.total.value <= 0.02) 88 else 76
                PumpTriple(
                    totalPrice = FuelOcrValue(match.total.value, OCR_SOURCE_CROSS_CHECKED, confidence),
                    liters = FuelOcrValue(match.liters.second, OCR_SOURCE_CROSS_CHECKED, confidence),
                    unitPrice = FuelOcrValue(match.unitPrice.second, OCR_SOURCE_CROSS_CHECKED, confidence),
                )
            }
    }

    /**
     * The product is truncated, not rounded, to two decimals and kept only within 1–3000. For
     * example, 18.93 × 7.456 = 141.14208 becomes 141.14, with confidence 54.
     */
    private fun estimateTotalPrice(liters: FuelOcrValue<Double>?, unitPrice: FuelOcrValue<Double>?): FuelOcrValue<Double>? {
        if (liters == null || unitPrice == null) return null
        val total = liters.value * unitPrice.value
        return total.takeIf { it in 1.0..3000.0 }?.let {
            FuelOcrValue(((it * 100).toInt()) / 100.0, OCR_SOURCE_ESTIMATED_FROM_LITERS_AND_UNIT_PRICE, 54)
        }
    }

    /**
     * The unit-price check avoids dividing by zero or a negative value. For example, 100 / 7.3 =
     * 13.6986… is truncated to 13.69 and must fall within 0.5–80; the confidence is 58.
     */
    private fun estimateLiters(totalPrice: FuelOcrValue<Double>?, unitPrice: FuelOcrValue<Double>?): FuelOcrValue<Double>? {
        if (totalPrice == null || unitPrice == null || unitPrice.value <= 0.0) return null
        val liters = totalPrice.value / unitPrice.value
        return liters.takeIf { it in 0.5..80.0 }?.let {
            FuelOcrValue(((it * 100).toInt()) / 100.0, OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE, 58)
        }
    }



    private fun validateFuelOcr(
        unitPrice: FuelOcrValue<Double>?,
        liters: FuelOcrValue<Double>?,
        totalPrice: FuelOcrValue<Double>?,
    ): String? {
        // No warning is produced unless all three values exist and the total is positive.
        if (unitPrice == null || liters == null || totalPrice == null || totalPrice.value <= 0.0) return null
        val expected = unitPrice.value * liters.value
        // The error is relative to the total. For example, 7.5 × 20 = 150 against 152 gives 2/152
        // ≈ 1.3%, so the slight-difference warning is returned. Anything above 5% is a mismatch.
        val error = abs(expected - totalPrice.value) / totalPrice.value
        return when {
            error > 0.05 -> OCR_WARNING_TOTAL_MISMATCH
            error > 0.01 -> OCR_WARNING_TOTAL_SLIGHT_DIFF
            else -> null
        }
    }

    /**
     * Only whole numbers from 1 to 999999 on lines mentioning km, 公里, 里程 or ODO are considered.
     * The six-digit cap in collectNumberCandidates matches the upper bound.
     */
    private fun bestMileage(candidates: List<NumberCandidate>): FuelOcrValue<Int>? =
        candidates
            .filter { it.value in 1.0..999999.0 && it.value % 1.0 == 0.0 }
            .filter { it.text.contains("km", ignoreCase = true) || it.text.contains("公里") || it.text.contains("里程") || it.text.contains("ODO", ignoreCase = true) }
            .maxWithOrNull(FuelOcrServiceBestMileageThenBy(FuelOcrServiceBestMileageCompareBy()))
            ?.toOcrInt()

    /**
     * Promotion and noise lines are skipped. Confidence is the line's keyword score plus 12 when
     * fuel words appear, clamped to 0–100, and the highest wins. contains("V", ignoreCase = true)
     * matches any letter v in the line.
     */
    private fun bestGasType(lines: List<String>): FuelOcrValue<String>? =
        lines
            .asSequence()
            .filterNot { isPromotionLine(it) || isReceiptNoiseLine(it) }
            .mapNotNull { line -> matchFuelGradeFromText(line)?.let { FuelOcrValue(it, line, (keywordScore(line) + if (line.contains("油") || line.contains("GAS", ignoreCase = true) || line.contains("FUEL", ignoreCase = true) || line.contains("REGULAR", ignoreCase = true) || line.contains("DIESEL", ignoreCase = true) || line.contains("OCTANE", ignoreCase = true) || line.contains("V", ignoreCase = true) || line.contains("Power", ignoreCase = true)) 12 else 0).coerceIn(0, 100)) } }
            .maxByOrNull { it.confidence }



    /**
     * Unlike bestReceiptDate, this does not filter noise lines, and it adds only 8 to the keyword
     * score.
     */
    private fun bestDate(lines: List<String>, rawText: String): FuelOcrValue<Long>? =
        lines.firstNotNullOfOrNull { line ->
            parseReceiptDateMillis(line, rawText)?.let { FuelOcrValue(it, line, keywordScore(line) + 8) }
        }

    /**
     * The branches are checked in order, so payment-app or order words make the scene an order
     * even when receipt words are present. Since && binds tighter than ||, TOTAL counts only
     * alongside $, £ or €. Likewise "L" counts only together with 元, while 升 alone marks a pump.
     */
    private fun detectScene(rawText: String): String {
        val upper = rawText.uppercase(Locale.US)
        return when {
            rawText.contains("微信") || rawText.contains("支付宝") || rawText.contains("订单") || rawText.contains("支付") -> OCR_SCENE_ORDER
            rawText.contains("小票") || rawText.contains("发票") || rawText.contains("合计") || rawText.contains("单价") || upper.contains("RECEIPT") || upper.contains("FUEL TOTAL") || upper.contains("AMOUNT DUE") || upper.contains("GALLON") || upper.contains("UNIT PRICE") || upper.contains("PRICE/GAL") || upper.contains("TOTAL") && Regex("[$£€]").containsMatchIn(rawText) -> OCR_SCENE_RECEIPT
            rawText.contains("升") || rawText.contains("L") && rawText.contains("元") || Regex("(?i)\\b(?:GAL(?:LON)?S?|LITRES?|LITERS?)\\b").containsMatchIn(rawText) -> OCR_SCENE_PUMP
            else -> OCR_SCENE_IMAGE_TEXT
        }
    }

    /**
     * Starts at 20 and adds 8 for each keyword contained, case-insensitively. Overlapping keywords
     * stack, so "GALLONS 5.000" matches GAL, GALLON and L and scores 44. Order-number,
     * serial-number and phone words subtract 20, and the result is clamped to 0–100.
     */
    private fun keywordScore(text: String): Int {
        var score = 20
        arrayOf("里程", "公里", "km", "ODO", "升", "L", "金额", "实付", "支付", "合计", "总价", "单价", "油号", "汽油", "日期", "加油量", "订单金额", "实付款", "GAL", "GALLON", "LITRE", "LITER", "TOTAL", "DIESEL", "RECEIPT", "UNIT PRICE", "AMOUNT DUE", "REGULAR", "PREMIUM", "UNLEADED").forEach {
            if (text.contains(it, ignoreCase = true)) score += 8
        }
        if (text.contains("订单号") || text.contains("流水号") || text.contains("电话")) score -= 20
        return score.coerceIn(0, 100)
    }

    private fun NumberCandidate.toOcrDouble(): FuelOcrValue<Double> =
        FuelOcrValue(value, text, score.coerceIn(0, 100))

    /**
     * value.toInt() truncates any fraction. The line score becomes the confidence.
     */
    private fun NumberCandidate.toOcrInt(): FuelOcrValue<Int> =
        FuelOcrValue(value.toInt(), text, score.coerceIn(0, 100))

    /**
     * Keeps the candidate's value and text but replaces its line score with the given confidence.
     */
    private fun NumberCandidate.copyScore(confidence: Int): FuelOcrValue<Double> =
        FuelOcrValue(value, text, confidence.coerceIn(0, 100))

    /**
     * Checked after conversion, so per-gallon prices are compared as per-liter prices.
     */
    private val UNIT_PRICE_PER_LITER_RANGE = 0.3..15.0

    /**
     * Liters in one US gallon.
     */
    private const val LITERS_PER_GALLON = 3.785411784

    private fun isPerGallonPrice(text: String): Boolean =
        Regex("(?i)(?:/\\s*GAL(?:LON)?S?\\b|\\bPER\\s+GAL(?:LON)?S?\\b|\\bPRICE\\s*/\\s*GAL)").containsMatchIn(text)

    /**
     * Any GAL text counts as a volume unless the line reads as a per-gallon price. On a line with
     * both, the volume is left unconverted.
     */
    private fun isGallonVolume(text: String): Boolean =
        Regex("(?i)GAL(?:LON)?S?").containsMatchIn(text) && !isPerGallonPrice(text)

    /**
     * The decision uses the whole line, so every number on a per-gallon line is divided.
     */
    private fun unitPriceToPerLiter(value: Double, line: String): Double =
        if (isPerGallonPrice(line)) value / LITERS_PER_GALLON else value

    private fun volumeToLiters(value: Double, line: String): Double =
        if (isGallonVolume(line)) value * LITERS_PER_GALLON else value

    /**
     * Also matches any number followed by "/" or PER and a volume unit, for example "3.50/L" or
     * "4.099 PER GALLON".
     */
    private fun isUnitPriceLine(text: String): Boolean {
        val upper = text.uppercase(Locale.US)
        return text.contains("单价") ||
            text.contains("油价") ||
            text.contains("每升") ||
            text.contains("元/升") ||
            text.contains("元/L", ignoreCase = true) ||
            text.contains("¥/L", ignoreCase = true) ||
            text.contains("￥/L", ignoreCase = true) ||
            upper.contains("UNIT PRICE") ||
            upper.contains("PRICE/GAL") ||
            upper.contains("PRICE/L") ||
            Regex("(?i)(?:¥|￥|\\$|£|€)?\\s*\\d+(?:[.,]\\d+)?\\s*(?:/|PER)\\s*(?:升|(?:L|GAL(?:LON)?S?|LITRES?|LITERS?)\\b)").containsMatchIn(text)
    }

    /**
     * Unit-price lines are excluded first, because they also contain volume units.
     */
    private fun isLitersLine(text: String): Boolean =
        !isUnitPriceLine(text) && (
            text.contains("加油量") ||
                text.contains("油量") ||
                text.contains("数量") ||
                text.contains("升") ||
                Regex("(?i)\\b(?:VOLUME|QTY|QUANTITY|GALLONS?|LITRES?|LITERS?)\\b").containsMatchIn(text) ||
                Regex("(?i)(?:^|\\s|x|×)\\d{1,3}(?:[.,]\\d{1,3})?\\s*(?:L|GAL(?:LON)?S?|LITRES?|LITERS?)\\b").containsMatchIn(text)
            )

    /**
     * Because && binds tighter than ||, only the bare TOTAL word depends on the line not being a
     * unit-price line. Currency signs and the other terms count unconditionally.
     */
    private fun isPriceLine(text: String): Boolean {
        val upper = text.uppercase(Locale.US)
        return text.contains("¥") ||
            text.contains("￥") ||
            text.contains("$") ||
            text.contains("£") ||
            text.contains("€") ||
            text.contains("金额") ||
            text.contains("实付") ||
            text.contains("支付") ||
            text.contains("合计") ||
            text.contains("总价") ||
            text.contains("应付") ||
            text.contains("收款") ||
            upper.contains("FUEL TOTAL") ||
            upper.contains("AMOUNT DUE") ||
            upper.contains("GRAND TOTAL") ||
            Regex("(?i)\\bTOTAL\\b").containsMatchIn(text) && !isUnitPriceLine(text)
    }

    /**
     * Single-character terms such as 满 and 券 mark a whole line as promotional wherever they
     * appear.
     */
    private fun isPromotionLine(text: String): Boolean =
        text.contains("优惠") ||
            text.contains("活动") ||
            text.contains("满") ||
            text.contains("直降") ||
            text.contains("积分") ||
            text.contains("券") ||
            text.contains("促销") ||
            text.contains("广告") ||
            Regex("(?i)(?:\\bOFF\\b|\\bDISCOUNT\\b|\\bSAVE\\b|\\bSAVINGS\\b|\\bPROMO(?:TION)?\\b|\\bREWARD|\\bPOINTS\\b|\\bCASH\\s*BACK\\b|\\bCOUPON\\b|\\bLOYALTY\\b|\\bREBATE\\b)").containsMatchIn(text)

    /**
     * Lines with 时间 or any run of eight or more digits also count, which keeps timestamps and long
     * numbers out of value picks.
     */
    private fun isIdentifierLine(text: String): Boolean =
        text.contains("订单号") ||
            text.contains("订单编号") ||
            text.contains("交易单号") ||
            text.contains("商品编码") ||
            text.contains("流水号") ||
            text.contains("电话") ||
            text.contains("时间") ||
            Regex("""\d{8,}""").containsMatchIn(text)

    /**
     * Header and footer lines carrying tax, device, cashier or address data are treated as noise.
     */
    private fun isReceiptNoiseLine(text: String): Boolean =
        text.contains("发票代码") ||
            text.contains("发票号码") ||
            text.contains("税号") ||
            text.contains("纳税人") ||
            text.contains("机器编号") ||
            text.contains("收银员") ||
            text.contains("地址") ||
            text.contains("电话") ||
            text.contains("检定") ||
            text.contains("合格证") ||
            text.contains("设备编号") ||
            text.contains("有效期") ||
            text.contains("税率") ||
            text.contains("税额") ||
            text.contains("VAT NO", ignoreCase = true) ||
            text.contains("TAX ID", ignoreCase = true)

    /**
     * Only the first three letters are compared, so full and abbreviated month names map alike.
     */
    private fun monthFromName(name: String): Int? = when (name.lowercase(Locale.US).take(3)) {
        "jan" -> 1
        "feb" -> 2
        "mar" -> 3
        "apr" -> 4
        "may" -> 5
        "jun" -> 6
        "jul" -> 7
        "aug" -> 8
        "sep" -> 9
        "oct" -> 10
        "nov" -> 11
        "dec" -> 12
        else -> null
    }

    /**
     * Date-only matches default to noon. Day and month are range-checked before the calendar sees
     * them.
     */
    private fun dateMillisOf(year: Int, month: Int, day: Int, hour: Int = 12, minute: Int = 0, second: Int = 0): Long? {
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
        // Calendar.getInstance uses the device's default time zone. A day past the month's end
        // rolls into the next month there, so such a date returns null.
        return Calendar.getInstance().apply {
            set(year, month - 1, day, hour, minute, second)
            set(Calendar.MILLISECOND, 0)
        }.takeIf { it.get(Calendar.DAY_OF_MONTH) == day }?.timeInMillis
    }

    // Ambiguous dates are read day-first only when the text uses £/€ or litres and no $ or gallons.
    private fun resolveMonthDay(first: Int, second: Int, rawText: String): Pair<Int, Int>? = when {
        // When exactly one number exceeds 12, it is the day. For example, first=25 and second=12
        // gives month 12 and day 25 regardless of locale hints.
        first > 12 && second in 1..12 -> second to first
        second > 12 && first in 1..12 -> first to second
        // When both are 12 or less, the hints decide. For first=3 and second=4, € or litres
        // without $ or gallons gives month 4 and day 3; otherwise it gives month 3 and day 4. If
        // both exceed 12, the result is null.
        first in 1..12 && second in 1..12 -> {
            val readsDayFirst = Regex("[£€]|\\bLITRES?\\b", RegexOption.IGNORE_CASE).containsMatchIn(rawText) &&
                !Regex("""\$|\bGAL(?:LON)?S?\b""", RegexOption.IGNORE_CASE).containsMatchIn(rawText)
            if (readsDayFirst) second to first else first to second
        }
        else -> null
    }

    /**
     * Four formats are tried in order: year-first numeric or 年月日 with an optional time, month name
     * before day, day before month name, and numeric with the year last. Years must start with 20.
     */
    private fun parseReceiptDateMillis(line: String, rawText: String): Long? {
        // Unmatched optional time groups give empty strings, so toIntOrNull falls back to the
        // defaults. A year-first match returns directly, so an invalid date there yields null
        // without trying the later formats.
        Regex("""(20\d{2})[-/.年](\d{1,2})[-/.月](\d{1,2})(?:日)?(?:\s+(\d{1,2})[:：](\d{1,2})(?:[:：](\d{1,2}))?)?""").find(line)?.let { match ->
            return dateMillisOf(
                year = match.groupValues[1].toInt(),
                month = match.groupValues[2].toInt(),
                day = match.groupValues[3].toInt(),
                hour = match.groupValues.getOrNull(4)?.toIntOrNull() ?: 12,
                minute = match.groupValues.getOrNull(5)?.toIntOrNull() ?: 0,
                second = match.groupValues.getOrNull(6)?.toIntOrNull() ?: 0,
            )
        }
        Regex("""(?i)\b(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\s+(\d{1,2})(?:st|nd|rd|th)?(?:,|\s)+(20\d{2})""").find(line)?.let { match ->
            val month = monthFromName(match.groupValues[1]) ?: return@let
            return dateMillisOf(match.groupValues[3].toInt(), month, match.groupValues[2].toInt())
        }
        Regex("""(?i)\b(\d{1,2})(?:st|nd|rd|th)?\s+(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\s+(20\d{2})""").find(line)?.let { match ->
            val month = monthFromName(match.groupValues[2]) ?: return@let
            return dateMillisOf(match.groupValues[3].toInt(), month, match.groupValues[1].toInt())
        }
        // The lookarounds keep the day and month from being parts of longer numbers. An
        // unresolvable pair falls through to null.
        Regex("""(?<!\d)(\d{1,2})[/\-.](\d{1,2})[/\-.](20\d{2})(?!\d)""").find(line)?.let { match ->
            val (month, day) = resolveMonthDay(match.groupValues[1].toInt(), match.groupValues[2].toInt(), rawText) ?: return@let
            return dateMillisOf(match.groupValues[3].toInt(), month, day)
        }
        return null
    }

    /**
     * Selects the unit conversion and the line-skip rules in bestReceiptKeywordValue.
     */
    private enum class ReceiptNumberKind { UNIT_PRICE, LITERS, TOTAL }

}
