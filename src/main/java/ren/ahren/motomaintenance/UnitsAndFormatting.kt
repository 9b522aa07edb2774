/*
 * Converts values between stored units (whole kilometres, litres, L/100km) and the user's display
 * units, and formats or parses dates, money, distances, volumes, fuel economy and fuel grades.
 * Monthly spend helpers bucket records by calendar year and 0-based month in the device time zone,
 * and sum only records in the selected currency. Fuel-grade helpers normalize text such as "95#"
 * into one key, which is then used for storage, form chips and OCR receipt matching. Project-name
 * matching scores shared Chinese characters first, then English token overlap.
 */
package ren.ahren.motomaintenance

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import ren.ahren.motomaintenance.ocr.formatOcrDecimal

/**
 * Placeholder shown instead of a number when there is no data; formatMoneyOrAbsent and
 * formatDisplayedCostPerDistance return it.
 */
const val ABSENT_READING = "--"
const val DATE_PATTERN = "yyyy-MM-dd"
/**
 * A fixed 24-hour span of 86,400,000 ms; it does not follow daylight-saving shifts.
 */
const val DAY_IN_MILLIS = 24L * 60L * 60L * 1000L
const val FUEL_GRADE_DIESEL = "diesel"
const val FUEL_GRADE_E10 = "E10"
/**
 * International mile. Dividing kilometres by it gives miles, so 100 km becomes 62.137 mi.
 */
const val KM_PER_MILE = 1.609344
/**
 * Litres in one imperial gallon; volumeToDisplay divides by it and volumeFromDisplay multiplies by
 * it.
 */
const val LITERS_PER_IMPERIAL_GALLON = 4.54609
/**
 * Litres in one US gallon. It is also used to turn L/100km into US gallons per 100 km for MPG.
 */
const val LITERS_PER_US_GALLON = 3.785411784

/** 迷你趋势最多展示的点数。 */
const val MINI_FUEL_TREND_WINDOW = 8

/**
 * A fixed US locale keeps the decimal separator a dot whatever the device locale is.
 * parseInputNumber also accepts a comma.
 */
val INPUT_NUMBER_LOCALE: Locale = Locale.US

/**
 * isPresetFuelGrade checks against this list. receiptOctaneRegex spells out the same numbers, so
 * the two must change together.
 */
val PRESET_OCTANE_GRADES: List<String> = listOf("87", "89", "91", "92", "93", "95", "98")

/**
 * Nine entries: the octane numbers, then "E10" and "diesel".
 */
val PRESET_FUEL_GRADES: List<String> = PRESET_OCTANE_GRADES + FUEL_GRADE_E10 + FUEL_GRADE_DIESEL

/**
 * The fuel-form chips, shared by every region through fuelGradeChipsFor.
 */
val FORM_FUEL_GRADE_CHIPS: List<String> = listOf("92", "95")

/**
 * Trims, then lowercases with the device default locale. findFuzzyMaintenanceProject compares the
 * result with each summary's projectKey.
 */
fun normalizeProjectKey(name: String): String = name.trim().lowercase(Locale.getDefault())

fun formatDate(ms: Long, pattern: DateFormatPattern = DateFormatPattern.YMD): String {
    // A new formatter is made on each call, so no SimpleDateFormat instance is shared. Locale.US
    // fixes the digits, and the time zone is the device default.
    val formatter = SimpleDateFormat(pattern.pattern, Locale.US)
    return formatter.format(Date(ms))
}

fun formatDate(ms: Long, settings: AppSettings): String = formatDate(ms, settings.dateFormat)

/**
 * Compact date label without the year. The shape follows the user's chosen
 * [DateFormatPattern]:
 *   YMD → "MM-DD"
 *   MDY → "M/D"
 *   DMY → "D/M"
 */
fun formatDateShort(ms: Long, settings: AppSettings): String {
    // Calendar months are 0-based, hence the +1. For the 5th of March: YMD gives "03-05", MDY
    // gives "3/5" and DMY gives "5/3".
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = ms
    val m = calendar.get(Calendar.MONTH) + 1
    val d = calendar.get(Calendar.DAY_OF_MONTH)
    return when (settings.dateFormat) {
        DateFormatPattern.YMD -> "%02d-%02d".format(m, d)
        DateFormatPattern.MDY -> "%d/%d".format(m, d)
        DateFormatPattern.DMY -> "%d/%d".format(d, m)
    }
}

/** 其他币种记录条数提示；无其他币种时返回 null。 */
fun otherCurrencyMicro(otherCount: Int, copy: AppCopy): String? {
    // A zero or negative count gives null, so callers can leave the hint out.
    if (otherCount <= 0) return null
    return copy.t("另有 $otherCount 条其他币种", "$otherCount other-currency")
}

/** 返回 (年, 月0-11)，与 [Calendar.get] 一致。 */
fun calendarYearMonth(epochMillis: Long): Pair<Int, Int> {
    // Uses the device time zone. A record made near midnight can therefore fall into a different
    // month on a device set to another zone.
    val cal = Calendar.getInstance()
    cal.timeInMillis = epochMillis
    return cal.get(Calendar.YEAR) to cal.get(Calendar.MONTH)
}

fun currentCalendarYearMonth(nowMillis: Long = System.currentTimeMillis()): Pair<Int, Int> =
    calendarYearMonth(nowMillis)

/**
 * Months are 0-based: month 0 wraps to month 11 of the year before, so (y, 0) gives (y - 1, 11).
 */
fun previousCalendarMonth(year: Int, month: Int): Pair<Int, Int> =
    if (month <= 0) (year - 1) to 11 else year to (month - 1)

/** 指定自然月内、与主功能币种一致的加油总花费。 */
fun fuelSpendInCalendarMonth(
    records: List<FuelRecord>,
    currency: CurrencyUnit,
    year: Int,
    month: Int,
): Double = records.sumOf { record ->
    if (record.currency != currency) return@sumOf 0.0
    // Checks currency first, then month. Records that fail either check add 0.0. An empty result
    // is also 0.0, which cannot be told apart from real zero spend; hasFuelRecordInCalendarMonth
    // and formatMoneyOrAbsent cover that case.
    val (y, m) = calendarYearMonth(record.createdAt)
    if (y != year || m != month) return@sumOf 0.0
    record.totalPrice
}

/** 指定自然月内、与主功能币种一致的零件与工时花费。 */
fun maintenanceSpendInCalendarMonth(
    records: List<MaintenanceRecord>,
    currency: CurrencyUnit,
    year: Int,
    month: Int,
): Double = records.sumOf { record ->
    if (record.currency != currency) return@sumOf 0.0
    // Same month test as the fuel version, but through recordFallsInCalendarMonth.
    if (!recordFallsInCalendarMonth(record.createdAt, year, month)) return@sumOf 0.0
    record.partsCost + record.laborCost
}

/** 本月加油花费：与主功能币种一致，按年月汇总。 */
fun homeMonthlyFuelSpend(
    records: List<FuelRecord>,
    currency: CurrencyUnit,
    nowMillis: Long,
): Double {
    // Year and month both come from nowMillis, so a caller can pin "now" to a fixed instant.
    val (y, m) = currentCalendarYearMonth(nowMillis)
    return fuelSpendInCalendarMonth(records, currency, y, m)
}

/** 上月加油花费（沿用 [homeMonthlyFuelSpend] 同一套币种与月份规则）。 */
fun homePreviousMonthFuelSpend(
    records: List<FuelRecord>,
    currency: CurrencyUnit,
    nowMillis: Long,
): Double {
    val (y, m) = currentCalendarYearMonth(nowMillis)
    // Steps back one month, wrapping the year in January.
    val (py, pm) = previousCalendarMonth(y, m)
    return fuelSpendInCalendarMonth(records, currency, py, pm)
}

/** 本月保养花费：与主功能币种一致，按年月汇总。 */
fun homeMonthlyMaintenanceSpend(
    records: List<MaintenanceRecord>,
    currency: CurrencyUnit,
    nowMillis: Long,
): Double {
    val (y, m) = currentCalendarYearMonth(nowMillis)
    return maintenanceSpendInCalendarMonth(records, currency, y, m)
}

fun recordFallsInCalendarMonth(createdAt: Long, year: Int, month: Int): Boolean {
    val (y, mo) = calendarYearMonth(createdAt)
    return y == year && mo == month
}

/** 该自然月是否有任一条加油记录（不限币种）。 */
fun hasFuelRecordInCalendarMonth(records: List<FuelRecord>, year: Int, month: Int): Boolean =
    records.any { recordFallsInCalendarMonth(it.createdAt, year, month) }

/** 该自然月是否有任一条保养记录（不限币种）。 */
fun hasMaintenanceRecordInCalendarMonth(records: List<MaintenanceRecord>, year: Int, month: Int): Boolean =
    records.any { recordFallsInCalendarMonth(it.createdAt, year, month) }

/** 该月无数据时统一占位符，不写「¥0.00」。 */
fun formatMoneyOrAbsent(amount: Double, settings: AppSettings, recorded: Boolean): String =
    if (recorded) formatMoney(amount, settings) else ABSENT_READING

/**
 * Rounding follows String.format. For example, 3.14159 with 2 decimals gives "3.14", and 2.5 with
 * 0 decimals gives "3".
 */
fun formatInputNumber(value: Double, decimals: Int, locale: Locale = INPUT_NUMBER_LOCALE): String =
    String.format(locale, "%.${decimals}f", value)

/**
 * Blank input gives null. Each comma becomes a dot, so "12,5" parses as 12.5, while "1,234.5"
 * becomes "1.234.5" and returns null.
 */
fun parseInputNumber(text: String): Double? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    return trimmed.replace(',', '.').toDoubleOrNull()
}

/**
 * Zero shows as an empty field. parseOptionalCostInput turns empty text back into 0.0, so the pair
 * round-trips.
 */
fun formatOptionalCostInput(value: Double): String =
    if (value == 0.0) "" else formatInputNumber(value, 2)

fun parseOptionalCostInput(text: String): Double =
    parseInputNumber(text) ?: 0.0

fun parseMaintenanceIntervals(
    intervalKmText: String,
    intervalDaysText: String,
    settings: AppSettings,
): MaintenanceIntervalPayload {
    // The distance is read in the display unit and stored as whole kilometres. Text that does not
    // parse leaves the field null.
    val intervalKm = parseInputNumber(intervalKmText)?.let { distanceFromDisplay(it, settings) }
    // Days are parsed without trimming, so " 30" gives null.
    val intervalDays = intervalDaysText.toIntOrNull()
    return MaintenanceIntervalPayload(intervalKm, intervalDays)
}

fun formatMaintenanceInterval(
    intervalKm: Int?,
    intervalDays: Int?,
    copy: AppCopy,
    settings: AppSettings,
): String {
    // Either part may be missing. For example, 3000 km with 90 days gives "3000 km / 90d", and if
    // both are null the result is "Not set".
    val parts = listOfNotNull(
        intervalKm?.let { formatDistance(it, settings) },
        intervalDays?.let { days -> copy.t("${days}天", "${days}d") }
    )
    return parts.joinToString(" / ").ifBlank { copy.t("未设置", "Not set") }
}

fun formatSuggestedCycleTime(days: Int, copy: AppCopy): String =
    if (days > 0 && days % 30 == 0) {
        val months = days / 30
        copy.t("$months 个月", "$months months")
    } else {
        copy.t("${days}天", "${days}d")
    }

/** 建议周期：里程与时间以「或」连接展示。 */
fun formatSuggestedCycleInterval(
    intervalKm: Int?,
    intervalDays: Int?,
    copy: AppCopy,
    settings: AppSettings,
): String {
    // Same null handling as formatMaintenanceInterval, but the parts are joined with "or" and days
    // may show as months.
    val parts = listOfNotNull(
        intervalKm?.let { formatDistance(it, settings) },
        intervalDays?.let { days -> formatSuggestedCycleTime(days, copy) }
    )
    return parts.joinToString(copy.t(" 或 ", " or ")).ifBlank { copy.t("未设置", "Not set") }
}

fun maintenanceRemainingLabel(
    remainingKm: Int?,
    remainingDays: Int?,
    copy: AppCopy,
    settings: AppSettings,
): String {
    // Reaching or passing the day limit takes priority over any kilometre figure. Otherwise the
    // kilometre label is preferred over the day label: with 500 km and 20 days left the result is
    // "in 500 km", and with -10 km it is "Due now" rather than overdue.
    if (remainingDays != null && remainingDays <= 0) {
        if (remainingDays < 0) return copy.t("逾期 ${-remainingDays} 天", "${-remainingDays}d overdue")
        return copy.t("已到期", "Due now")
    }

    val km = remainingKm?.let { value ->
        if (value <= 0) copy.t("已到期", "Due now")
        else copy.t("${formatDistance(value, settings)}后", "in ${formatDistance(value, settings)}")
    }
    val days = remainingDays?.let { value -> copy.t("${value}天后", "in ${value}d") }
    // Only when both remaining values are null does the placeholder appear.
    return km ?: days ?: "--"
}

/**
 * The symbol goes before a US-locale two-decimal number: 12.5 USD gives "$12.50", and -3.0 gives
 * "$-3.00".
 */
fun formatMoney(amount: Double, currency: CurrencyUnit): String = "${currency.symbol()}${formatInputNumber(amount, 2)}"

fun formatMoney(amount: Double, settings: AppSettings): String = formatMoney(amount, settings.currency)

/**
 * Same symbol prefix, but the number text comes from formatOcrDecimal instead of a fixed two
 * decimals.
 */
fun formatMoneyCompact(amount: Double, currency: CurrencyUnit): String =
    "${currency.symbol()}${formatOcrDecimal(amount)}"

fun formatMoneyCompact(amount: Double, settings: AppSettings): String = formatMoneyCompact(amount, settings.currency)

/**
 * Stored distances are whole kilometres. For miles it divides, so 1000 km becomes 621.37 mi.
 */
fun distanceToDisplay(km: Int, unit: DistanceUnit): Double = when (unit) {
    DistanceUnit.KM -> km.toDouble()
    DistanceUnit.MILE -> km / KM_PER_MILE
}

fun distanceToDisplay(km: Int, settings: AppSettings): Double = distanceToDisplay(km, settings.distanceUnit)

/**
 * The result is rounded to whole kilometres, so a round trip loses precision: 10 mi becomes 16.09,
 * stored as 16 km, shown back as 9.94 mi.
 */
fun distanceFromDisplay(value: Double, unit: DistanceUnit): Int = when (unit) {
    DistanceUnit.KM -> value
    DistanceUnit.MILE -> value * KM_PER_MILE
}.roundToInt()

fun distanceFromDisplay(value: Double, settings: AppSettings): Int = distanceFromDisplay(value, settings.distanceUnit)

/**
 * Stored volumes are litres, kept as Double with no rounding.
 */
fun volumeToDisplay(liters: Double, unit: VolumeUnit): Double = when (unit) {
    VolumeUnit.LITER -> liters
    VolumeUnit.US_GALLON -> liters / LITERS_PER_US_GALLON
    VolumeUnit.IMPERIAL_GALLON -> liters / LITERS_PER_IMPERIAL_GALLON
}

fun volumeToDisplay(liters: Double, settings: AppSettings): Double = volumeToDisplay(liters, settings.volumeUnit)

fun volumeFromDisplay(value: Double, unit: VolumeUnit): Double = when (unit) {
    VolumeUnit.LITER -> value
    VolumeUnit.US_GALLON -> value * LITERS_PER_US_GALLON
    VolumeUnit.IMPERIAL_GALLON -> value * LITERS_PER_IMPERIAL_GALLON
}

fun volumeFromDisplay(value: Double, settings: AppSettings): Double = volumeFromDisplay(value, settings.volumeUnit)

/** 显示单位折合 1「显示单位」体积为几升（输入框按比例换算）。 */
fun litersPerDisplayVolume(settings: AppSettings): Double = when (settings.volumeUnit) {
    VolumeUnit.LITER -> 1.0
    VolumeUnit.US_GALLON -> LITERS_PER_US_GALLON
    VolumeUnit.IMPERIAL_GALLON -> LITERS_PER_IMPERIAL_GALLON
}

fun formatDisplayNumber(value: Double, decimals: Int = 1, locale: Locale = INPUT_NUMBER_LOCALE): String {
    // Values within 0.05 of a whole number print with no decimals: 12.04 gives "12" and 12.96
    // gives "13". Other values use the given decimals, so 62.137 gives "62.1".
    val rounded = value.roundToInt().toDouble()
    return if (kotlin.math.abs(value - rounded) < 0.05) rounded.toInt().toString()
    else formatInputNumber(value, decimals, locale)
}

fun formatDistance(km: Int, settings: AppSettings, signed: Boolean = false): String {
    val value = distanceToDisplay(km, settings)
    // "+" is added only for positive values. Negative values keep their own minus sign, and zero
    // has no sign. For example, 100 km in miles with signed set gives "+62.1 mi".
    val prefix = if (signed && value > 0) "+" else ""
    return "$prefix${formatDisplayNumber(value)} ${settings.distanceUnit.label()}"
}

/**
 * Kilometres show with 0 decimals because they are already whole; miles show with 1. A null
 * distance gives an empty field.
 */
fun formatDistanceInput(km: Int?, settings: AppSettings, locale: Locale = INPUT_NUMBER_LOCALE): String =
    km?.let { distanceToDisplay(it, settings) }
        ?.let { formatDisplayNumber(it, if (settings.distanceUnit == DistanceUnit.KM) 0 else 1, locale) }
        .orEmpty()

fun convertDistanceInputText(text: String, from: DistanceUnit, to: DistanceUnit): String {
    // Text that does not parse is returned unchanged. The conversion passes through whole
    // kilometres, so "10" from miles to km gives "16".
    val value = parseInputNumber(text) ?: return text
    val km = distanceFromDisplay(value, from)
    return formatDisplayNumber(distanceToDisplay(km, to), if (to == DistanceUnit.KM) 0 else 1)
}

/**
 * Converts litres into the display unit, then appends that unit's label.
 */
fun formatVolume(liters: Double, settings: AppSettings): String =
    "${formatOcrDecimal(volumeToDisplay(liters, settings))} ${settings.volumeUnit.label()}"

fun formatVolumeInput(liters: Double?, settings: AppSettings): String =
    liters?.let { formatOcrDecimal(volumeToDisplay(it, settings)) }.orEmpty()

/**
 * Unlike the distance version, this keeps litres as Double, so there is no rounding step in
 * between.
 */
fun convertVolumeInputText(text: String, from: VolumeUnit, to: VolumeUnit): String {
    val value = parseInputNumber(text) ?: return text
    val liters = volumeFromDisplay(value, from)
    return formatOcrDecimal(volumeToDisplay(liters, to))
}

/** 把 L/100km 换算为 [unit] 下的数值；无效用量时返回 0。 */
fun fuelEconomyDisplayValue(lPer100Km: Double, unit: FuelEconomyUnit): Double {
    // Zero or negative consumption gives 0 instead of dividing by zero in the inverse units.
    if (lPer100Km <= 0.0) return 0.0
    // The MPG branches turn L/100km into gallons per 100 km, then divide the miles in 100 km by
    // it. For example, 5 L/100km is 1.3209 US gal, which gives about 47.04 MPG US; 5 L/100km gives
    // 20 km/L.
    return when (unit) {
        FuelEconomyUnit.L_PER_100KM -> lPer100Km
        FuelEconomyUnit.KM_PER_L -> 100.0 / lPer100Km
        // 62.137... = 100 km 折合英里数
        FuelEconomyUnit.MPG_US -> 62.13711922373339 / (lPer100Km / LITERS_PER_US_GALLON)
        FuelEconomyUnit.MPG_IMPERIAL -> 62.13711922373339 / (lPer100Km / LITERS_PER_IMPERIAL_GALLON)
    }
}

/**
 * @return 已换算并格式化的数值（两位小数）与单位文案，无效用量时数值为 `--`。
 */
fun formatFuelEconomyFromLPer100(lPer100Km: Double, settings: AppSettings): Pair<String, String> {
    val unit = settings.fuelEconomyUnit
    // The unit label is still returned, so the UI can show "--" beside its unit.
    if (lPer100Km <= 0.0) return "--" to unit.label()
    val value = fuelEconomyDisplayValue(lPer100Km, unit)
    // "%.2f" without a locale argument uses the device default locale for the separator, unlike
    // formatInputNumber.
    return "%.2f".format(value) to unit.label()
}

/** 加油「油品」快捷选项：各地区均为常见标号 92、95。 */
fun fuelGradeChipsFor(region: AppRegion): List<String> = when (region) {
    AppRegion.CHINA -> FORM_FUEL_GRADE_CHIPS
    AppRegion.GLOBAL -> FORM_FUEL_GRADE_CHIPS
}

/**
 * 表单所见油品选项：在地区快捷列表基础上，若当前值为常用标号但不在列表中（如手动编辑），一并展示。
 */
fun visibleFuelGradeChips(selected: String, region: AppRegion): List<String> {
    // Adds a preset grade the fixed chips lack. "98#" gives [92, 95, 98] and "E10" gives [92, 95,
    // E10]. Free text such as "Premium", or an empty value, leaves the base list unchanged.
    val base = fuelGradeChipsFor(region)
    val normalized = normalizeFuelGradeKey(selected)
    if (normalized.isEmpty() || !isPresetFuelGrade(normalized)) return base
    if (normalized in base) return base
    return base + normalized
}

/** 当前值是否应归入「自定义 / 其他」展示（未命中快捷列表，或为自由文本油品）。 */
fun isCustomFuelGradeSelected(selected: String, region: AppRegion): Boolean {
    // Empty counts as custom. "95#" is not custom because it normalizes onto a visible chip, while
    // "Premium" is custom.
    val normalized = normalizeFuelGradeKey(selected)
    if (normalized.isEmpty()) return true
    return visibleFuelGradeChips(selected, region).none { it == normalized }
}

/**
 * Both regions default to "92", which is one of the form chips.
 */
fun defaultFuelGrade(region: AppRegion): String = when (region) {
    AppRegion.CHINA -> "92"
    AppRegion.GLOBAL -> "92"
}

fun defaultFuelGrade(settings: AppSettings): String = defaultFuelGrade(settings.region)

/** 轻量解析用：把 `95#`、`95＃`、柴油、E10 等归一为库与比对用键。 */
fun normalizeFuelGradeKey(gasType: String): String {
    // Strips one full-width suffix, then one ASCII suffix, then whitespace, so "95 #" becomes
    // "95". Diesel (in any case, or the Chinese word) and e10 (in any case) map to fixed keys;
    // anything else keeps its original case.
    val t = gasType.trim().removeSuffix("＃").removeSuffix("#").trim()
    if (t.equals("diesel", ignoreCase = true) || t == "柴油") return FUEL_GRADE_DIESEL
    if (t.equals("e10", ignoreCase = true)) return FUEL_GRADE_E10
    return t
}

fun isPresetFuelGrade(gasType: String): Boolean {
    // Normalizes first, so "95＃", "Diesel" and "e10" all count as preset.
    val key = normalizeFuelGradeKey(gasType)
    return key in PRESET_OCTANE_GRADES || key == FUEL_GRADE_E10 || key == FUEL_GRADE_DIESEL
}

/**
 * Two or three digits and nothing else, checked after normalization.
 */
private val NUMERIC_OCTANE_REGEX = Regex("^\\d{2,3}$")

fun isNumericOctaneGrade(gasType: String): Boolean {
    val key = normalizeFuelGradeKey(gasType)
    return key.matches(NUMERIC_OCTANE_REGEX)
}

/**
 * 列表与详情页展示用：数字标号带 # 后缀；柴油走本地化标签；
 * 其他文案（E10 等）原样返回。
 */
fun formatFuelGrade(gasType: String, copy: AppCopy): String {
    // "95" gives "95#", diesel gives a localized label, "E10" stays "E10", and blank input gives
    // "".
    val key = normalizeFuelGradeKey(gasType)
    if (key.isEmpty()) return ""
    if (key == FUEL_GRADE_DIESEL) return copy.t("柴油", "Diesel")
    return if (isNumericOctaneGrade(key)) "$key#" else key
}

/** 写入库：预设油品保存归一 key，其他自由文本去除首尾空白后原样保存。 */
fun storedFuelGrade(gasType: String): String {
    // "95＃" is stored as "95" and "Diesel" as "diesel". Free text such as " Premium " is stored
    // trimmed as "Premium".
    val trimmed = gasType.trim()
    return if (isPresetFuelGrade(trimmed)) normalizeFuelGradeKey(trimmed) else trimmed
}

/**
 * Matches one of the listed octane numbers, optionally followed by # or 号. It must not have a
 * letter or digit before it or a digit after it, so "A95" and "195" do not match, while "92号" and
 * "95#" do.
 */
private val receiptOctaneRegex = Regex("(?<![A-Za-z0-9])(?:87|89|91|92|93|95|98)(?:#|号)?(?![0-9])")

/**
 * Order matters, because matchFuelGradeFromText returns the first alias found. "premium" maps to
 * free text, which storedFuelGrade keeps as "Premium".
 */
private val namedFuelGradeAliases = listOf(
    "柴油" to FUEL_GRADE_DIESEL,
    "diesel" to FUEL_GRADE_DIESEL,
    "e-10" to FUEL_GRADE_E10,
    "e10" to FUEL_GRADE_E10,
    "mid-grade" to "89",
    "mid grade" to "89",
    "midgrade" to "89",
    "unleaded" to "87",
    "regular" to "87",
    "plus" to "89",
    "premium" to "Premium"
)

/**
 * 从 OCR 全文匹配已知油品关键词：优先取第一个数字标号，
 * 否则按别名列表顺序返回第一个命中的油品。含字母的别名按整词、忽略大小写匹配。
 */
fun matchFuelGradeFromText(text: String): String? {
    // Any octane number anywhere in the text wins over every named alias, so "Premium 95" gives
    // "95".
    if (text.isBlank()) return null
    receiptOctaneRegex.find(text)?.let { match ->
        val digits = match.value.filter { it.isDigit() }
        return storedFuelGrade(digits)
    }
    for ((keyword, store) in namedFuelGradeAliases) {
        // Keywords containing Latin letters must match as whole words in any case, so "surplus"
        // does not trigger "plus". Keywords without Latin letters are plain substring checks.
        val found = if (keyword.any { it in 'a'..'z' || it in 'A'..'Z' }) {
            val pattern = buildString {
                append("(?<![A-Za-z0-9])")
                append(Regex.escape(keyword))
                append("(?![A-Za-z0-9])")
            }
            Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(text)
        } else {
            text.contains(keyword)
        }
        if (found) return storedFuelGrade(store)
    }
    return null
}

/** 按 [unit] 下的显示数值，取最小与最大的两个趋势点；[points] 为空时抛出异常。 */
internal fun selectFuelTrendDisplayExtrema(
    points: List<FuelTrendPoint>,
    unit: FuelEconomyUnit,
): FuelTrendDisplayExtrema {
    // The first value holds the smallest displayed value and the second the largest, in whichever
    // unit is chosen. On ties, the earliest point in the list is kept.
    val best = points.minBy { fuelEconomyDisplayValue(it.lPer100Km, unit) }
    val worst = points.maxBy { fuelEconomyDisplayValue(it.lPer100Km, unit) }
    return FuelTrendDisplayExtrema(best, worst)
}

fun formatCostPerDistance(costPerKm: Double, settings: AppSettings, currency: CurrencyUnit): String {
    // A per-kilometre cost is scaled up for miles, so 0.10 per km becomes about 0.16 per mile.
    val value = when (settings.distanceUnit) {
        DistanceUnit.KM -> costPerKm
        DistanceUnit.MILE -> costPerKm * KM_PER_MILE
    }
    return "${formatMoney(value, currency)}/${settings.distanceUnit.label()}"
}

/**
 * 本窗口油费 ÷ 路程可在单一币种下展示时，才显示 ¥/km。
 * 若本币花费为 0 且窗口内有其他币种的加油，视为混币，不显示误导性 0.00。
 */
fun showsFuelTrendCostPerKm(windowFills: List<FuelRecord>, currency: CurrencyUnit): Boolean {
    // Returns false when no fill is in the currency. Returns false when those fills cost 0 and the
    // window also holds other currencies; for example, a CNY 0.0 fill beside a USD 20 fill hides
    // CNY/km. Zero cost with only one currency still shows.
    val sameCurrency = windowFills.filter { it.currency == currency }
    if (sameCurrency.isEmpty()) return false
    val fuelInWindow = sameCurrencyFillCost(windowFills, currency)
    if (fuelInWindow == 0.0 && windowFills.isNotEmpty()) {
        return windowFills.all { it.currency == currency }
    }
    return true
}

/**
 * Uses the point's own currency, not the settings currency, and shows the placeholder when the
 * point does not allow cost per distance.
 */
internal fun formatDisplayedCostPerDistance(point: FuelTrendPoint, settings: AppSettings): String =
    if (point.showsCostPerKm) formatCostPerDistance(point.costPerKm, settings, point.currency) else ABSENT_READING

/**
 * 在 [recordsNewestFirst] 中从 [index] 向更旧方向找**紧邻**的一次油耗端点（加满）。
 */
fun previousFullFill(recordsNewestFirst: List<FuelRecord>, index: Int): FuelRecord? {
    // The list is newest first, so higher indices are older. The scan starts just past index and
    // returns the first endpoint found, or null when index is the last position.
    for (j in (index + 1) until recordsNewestFirst.size) {
        val r = recordsNewestFirst[j]
        if (isFuelEconomyEndpoint(r)) return r
    }
    return null
}

/**
 * Checks only the motorcycle, endpoint status and the excluded id. It does not compare time or
 * mileage.
 */
fun hasPriorFullTank(records: List<FuelRecord>, motorcycleId: String, excludeRecordId: String? = null): Boolean =
    records.any { record ->
        record.motorcycleId == motorcycleId &&
            isFuelEconomyEndpoint(record) &&
            (excludeRecordId == null || record.id != excludeRecordId)
    }

/** [mileageKm] 不大于上一次加满的里程时视为倒退。 */
fun hasRolledBackMileageVsPreviousFull(mileageKm: Int, previousFull: FuelRecord?): Boolean =
    previousFull != null && mileageKm <= previousFull.mileageKm

/** 本次为加满且里程相对上一次加满倒退时，需给出里程回溯提示。 */
fun showsMileageRollbackNotice(
    record: FuelRecord,
    previousFull: FuelRecord?,
): Boolean = record.tankFull && hasRolledBackMileageVsPreviousFull(record.mileageKm, previousFull)

/**
 * [fills] 中计费币种与 [currency] 一致的加油总价；其他币种不计入。
 */
fun sameCurrencyFillCost(fills: List<FuelRecord>, currency: CurrencyUnit): Double =
    fills.filter { it.currency == currency }.sumOf { it.totalPrice }

/**
 * 取 [newerRecordId] 对应的趋势点及其之前最多 7 个点的油耗（L/100km），
 * 按列表顺序返回；未命中时返回空。
 */
internal fun miniFuelTrendThrough(points: List<FuelTrendPoint>, newerRecordId: String): List<Double> {
    // The window ends at the first point whose newerRecordId matches, including that point, and
    // covers at most 8 points. Match at index 2 returns 3 values; match at index 10 returns
    // indices 3 to 10.
    if (newerRecordId.isEmpty() || points.isEmpty()) return emptyList()
    val j = points.indexOfFirst { it.newerRecordId == newerRecordId }
    if (j < 0) return emptyList()
    val end = j + 1
    val start = (end - MINI_FUEL_TREND_WINDOW).coerceAtLeast(0)
    return points.subList(start, end).map { it.lPer100Km }
}

/** 项目名匹配时忽略的常见字（「更换」）。 */
val ignoredProjectMatchChars: Set<Char> = setOf('更', '换')

/**
 * Used after lowercasing, so spaces, punctuation and Chinese characters all split tokens.
 */
private val latinTokenSplit = Regex("[^a-z0-9]+")

/**
 * Keeps only the basic CJK ideograph range. Because the result is a set, a repeated character
 * counts once.
 */
fun chineseCharactersIn(name: String): Set<Char> =
    name.filter { it in '\u4e00'..'\u9fff' && it !in ignoredProjectMatchChars }.toSet()

/**
 * "更换机油" against "机油滤芯": after the ignored characters are dropped, they share 机 and 油, so the
 * count is 2.
 */
fun sharedChineseCount(a: String, b: String): Int = chineseCharactersIn(a).intersect(chineseCharactersIn(b)).size

/**
 * "pads" becomes "pad". "gas" is too short to change, and "glass" keeps its "ss".
 */
fun lightEnglishStem(token: String): String =
    if (token.length > 3 && token.endsWith("s") && !token.endsWith("ss")) token.dropLast(1) else token

/**
 * Tokens with no letter are dropped, while mixed tokens such as "10w40" stay. "Brake Pads (front)"
 * gives [brake, pad, front].
 */
fun englishProjectTokens(name: String): List<String> {
    return name
        .lowercase(Locale.ROOT)
        .split(latinTokenSplit)
        .map { lightEnglishStem(it) }
        .filter { token -> token.any { it in 'a'..'z' } }
}

/**
 * Joins the tokens without spaces, so "Brake-Pads" becomes "brakepad".
 */
fun englishCanonicalForm(name: String): String = englishProjectTokens(name).joinToString("")

/**
 * Scores 100 when the joined tokens are equal, which depends on order ("oil filter" against
 * "oilfilter" is 100). Scores 90 when the token sets are equal. Otherwise it needs at least 2
 * shared tokens and an overlap ratio of at least 0.5, scored as ratio × 80: {front, brake, pad}
 * against {brake, pad} gives 2/3, which scores 53.
 */
fun englishFuzzyScore(a: String, b: String): Int {
    val tokensA = englishProjectTokens(a)
    val tokensB = englishProjectTokens(b)
    if (tokensA.isEmpty() || tokensB.isEmpty()) return 0
    if (tokensA.joinToString("") == tokensB.joinToString("")) return 100

    val setA = tokensA.toSet()
    val setB = tokensB.toSet()
    if (setA == setB) return 90

    val shared = setA.intersect(setB)
    if (shared.size < 2) return 0
    val union = setA.union(setB).size
    if (union == 0) return 0
    val ratio = shared.size.toDouble() / union
    if (ratio < 0.5) return 0
    return (ratio * 80).toInt()
}

internal fun findFuzzyMaintenanceProject(
    itemName: String,
    projects: List<MaintenanceProjectSummary>,
): PendingProjectMatch? {
    // Projects whose key equals this name's key are skipped. Two or more shared Chinese characters
    // make a Chinese match; otherwise a positive English score is needed.
    val exactKey = normalizeProjectKey(itemName)
    return projects.asSequence()
        .filter { it.projectKey != exactKey }
        .mapNotNull { summary ->
            val zh = sharedChineseCount(itemName, summary.itemName)
            if (zh >= 2) {
                PendingProjectMatch(summary, zh, ProjectMatchKind.CHINESE)
            } else {
                val en = englishFuzzyScore(itemName, summary.itemName)
                if (en > 0) {
                    PendingProjectMatch(summary, en, ProjectMatchKind.ENGLISH)
                } else {
                    null
                }
            }
        }
        .maxWithOrNull(
            compareBy<PendingProjectMatch> { match ->
                if (match.kind == ProjectMatchKind.CHINESE) match.score + 1000 else match.score
            }.thenBy { it.project.itemName.length }
        )
}

/**
 * Takes a 1-based month (1–12), unlike calendarYearMonth's 0–11; month 2 gives 28 or 29.
 */
fun daysInMonth(year: Int, month: Int): Int {
    val cal = Calendar.getInstance()
    cal.set(year, month - 1, 1)
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
}

internal fun MaintenanceProjectSummary.status(
    advanceKm: Int = 300,
    advanceDays: Int = 7,
): ProjectStatus {
    // A missing remaining value is treated as unlimited, so it never triggers OVERDUE or SOON.
    val km = remainingKm ?: Int.MAX_VALUE
    val days = remainingDays ?: Int.MAX_VALUE
    // The order of checks matters. Either limit reaching 0 makes the project overdue. Being within
    // 300 km or 7 days makes it SOON. Only after that does "no interval at all" give UNSCHEDULED;
    // for example, 250 km left with no day limit gives SOON.
    return when {
        km <= 0 || days <= 0 -> ProjectStatus.OVERDUE
        km <= advanceKm || days <= advanceDays -> ProjectStatus.SOON
        intervalKm == null && intervalDays == null -> ProjectStatus.UNSCHEDULED
        else -> ProjectStatus.NORMAL
    }
}

/**
 * Code plus symbol, for currency pickers. symbol() is the bare prefix used in money amounts.
 */
fun CurrencyUnit.label(): String = when (this) {
    CurrencyUnit.CNY -> "CNY ¥"
    CurrencyUnit.USD -> "USD $"
    CurrencyUnit.EUR -> "EUR €"
    CurrencyUnit.GBP -> "GBP £"
}

fun CurrencyUnit.symbol(): String = when (this) {
    CurrencyUnit.CNY -> "¥"
    CurrencyUnit.USD -> "$"
    CurrencyUnit.EUR -> "€"
    CurrencyUnit.GBP -> "£"
}

/**
 * Both regions share the distance, volume and fuel-economy defaults; only currency and date format
 * differ.
 */
fun defaultCurrencyFor(region: AppRegion): CurrencyUnit = when (region) {
    AppRegion.CHINA -> CurrencyUnit.CNY
    AppRegion.GLOBAL -> CurrencyUnit.USD
}

fun DistanceUnit.label(): String = when (this) {
    DistanceUnit.KM -> "km"
    DistanceUnit.MILE -> "mi"
}

fun VolumeUnit.label(): String = when (this) {
    VolumeUnit.LITER -> "L"
    VolumeUnit.US_GALLON -> "US gal"
    VolumeUnit.IMPERIAL_GALLON -> "Imp gal"
}

fun FuelEconomyUnit.label(): String = when (this) {
    FuelEconomyUnit.L_PER_100KM -> "L/100km"
    FuelEconomyUnit.KM_PER_L -> "km/L"
    FuelEconomyUnit.MPG_US -> "MPG US"
    FuelEconomyUnit.MPG_IMPERIAL -> "MPG Imp"
}

fun defaultDistanceFor(region: AppRegion): DistanceUnit = when (region) {
    AppRegion.CHINA -> DistanceUnit.KM
    AppRegion.GLOBAL -> DistanceUnit.KM
}

fun defaultVolumeFor(region: AppRegion): VolumeUnit = when (region) {
    AppRegion.CHINA -> VolumeUnit.LITER
    AppRegion.GLOBAL -> VolumeUnit.LITER
}

fun defaultFuelEconomyFor(region: AppRegion): FuelEconomyUnit = when (region) {
    AppRegion.CHINA -> FuelEconomyUnit.L_PER_100KM
    AppRegion.GLOBAL -> FuelEconomyUnit.L_PER_100KM
}

/**
 * User-facing spelling of each pattern. Its field order matches datePickerColumns.
 */
fun DateFormatPattern.label(): String = when (this) {
    DateFormatPattern.YMD -> "YYYY-MM-DD"
    DateFormatPattern.MDY -> "MM/DD/YYYY"
    DateFormatPattern.DMY -> "DD/MM/YYYY"
}

fun datePickerColumns(pattern: DateFormatPattern): List<DatePickerColumn> = when (pattern) {
    DateFormatPattern.YMD -> listOf(DatePickerColumn.YEAR, DatePickerColumn.MONTH, DatePickerColumn.DAY)
    DateFormatPattern.MDY -> listOf(DatePickerColumn.MONTH, DatePickerColumn.DAY, DatePickerColumn.YEAR)
    DateFormatPattern.DMY -> listOf(DatePickerColumn.DAY, DatePickerColumn.MONTH, DatePickerColumn.YEAR)
}

fun DatePickerColumn.header(copy: AppCopy): String = when (this) {
    DatePickerColumn.YEAR -> copy.t("年", "Year")
    DatePickerColumn.MONTH -> copy.t("月", "Month")
    DatePickerColumn.DAY -> copy.t("日", "Day")
}

/**
 * Chinese text appends the unit character after each picker value; English appends nothing.
 */
fun DatePickerColumn.suffix(copy: AppCopy): String = when (this) {
    DatePickerColumn.YEAR -> copy.t("年", "")
    DatePickerColumn.MONTH -> copy.t("月", "")
    DatePickerColumn.DAY -> copy.t("日", "")
}

fun defaultDateFormatFor(region: AppRegion): DateFormatPattern = when (region) {
    AppRegion.CHINA -> DateFormatPattern.YMD
    AppRegion.GLOBAL -> DateFormatPattern.MDY
}

fun csvEscape(value: String): String {
    // Quotes a field only when it contains a comma, quote, CR or LF, doubling inner quotes: He
    // said "hi" becomes "He said ""hi""". Leading and trailing spaces alone do not trigger
    // quoting.
    val needsQuoting = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
    if (!needsQuoting) return value
    val escaped = value.replace("\"", "\"\"")
    return "\"$escaped\""
}
