/*
 * Shared helpers for fuel OCR: cleaning recognized text, pulling a date out of it, making a cache
 * URI for the camera image, and formatting numbers. The Chinese constants are the stored keys for
 * scene, source and warning values. The label functions compare incoming strings with them, pass
 * both language forms to copy.t, and return strings they don't recognize unchanged.
 */
package ren.ahren.motomaintenance.ocr

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import ren.ahren.motomaintenance.AppCopy
import ren.ahren.motomaintenance.t

/**
 * Maps full-width digits and symbols first, then collapses each whitespace run to one space and
 * trims. For example "￥１２３，５" becomes "¥123,5".
 */
internal fun normalizeOcrText(text: String): String = text
    .map { character ->
        when (character) {
            in '０'..'９' -> ('0' + (character - '０'))
            '，' -> ','
            '。' -> '.'
            '￥' -> '¥'
            '＄' -> '$'
            '￡' -> '£'
            '＃' -> '#'
            else -> character
        }
    }
    .joinToString("")
    .replace(Regex("\\s+"), " ")
    .trim()

const val OCR_ENHANCED_BY_CLOUD = "云端识别"

const val OCR_SOURCE_CROSS_CHECKED = "金额/升数/单价交叉校验"

const val OCR_SOURCE_ESTIMATED_FROM_LITERS_AND_UNIT_PRICE = "根据升数和单价估算"

const val OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE = "根据总价和单价估算"

const val OCR_SCENE_CLOUD_FILL = "云端识别补全"

const val OCR_SCENE_ORDER = "加油订单"

const val OCR_SCENE_PUMP = "加油机显示窗"

const val OCR_SCENE_RECEIPT = "加油小票"

const val OCR_SCENE_IMAGE_TEXT = "图片文本"

const val OCR_WARNING_TOTAL_MISMATCH = "单价 × 升数 与总价差异超过 5%，请手动核对。"

const val OCR_WARNING_TOTAL_SLIGHT_DIFF = "单价 × 升数 与总价略有差异，请确认是否有优惠或四舍五入。"

/**
 * Takes the first hyphenated date with a 20xx year found anywhere in the text. For example
 * "2024-3-5 08:10" gives 5 March 2024 at local noon. Slashed dates, other years and out-of-range
 * months or days give null.
 */
fun parseOcrDateMillis(value: String): Long? {
    val match = Regex("(20\\d{2})-(\\d{1,2})-(\\d{1,2})").find(value) ?: return null
    val year = match.groupValues[1].toIntOrNull() ?: return null
    val month = match.groupValues[2].toIntOrNull() ?: return null
    val day = match.groupValues[3].toIntOrNull() ?: return null
    if (month !in 1..12 || day !in 1..31) return null
    // Set to local noon, so a shift of under twelve hours keeps the same calendar day. A day past
    // the month's end would roll into the next month, so it returns null.
    return Calendar.getInstance().apply {
        set(year, month - 1, day, 12, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }.takeIf { it.get(Calendar.DAY_OF_MONTH) == day }?.timeInMillis
}

/**
 * Only makes the ocr_images folder and names a file after the current time; the file itself is not
 * written here. The authority and the cache path must be declared for a FileProvider, or
 * getUriForFile throws.
 */
fun createFuelOcrImageUri(context: Context): Uri {
    val imageDir = File(context.cacheDir, "ocr_images").apply(File::mkdirs)
    val imageFile = File(imageDir, "fuel_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)
}

/**
 * Values within 0.001 of a whole number print with no decimals. Others get two decimals, then
 * trailing zeros and the dot are dropped: 7.5 gives "7.5", 3.456 gives "3.46", and 2.998 goes
 * "3.00" to "3". Locale.US keeps the dot that trimEnd expects.
 */
fun formatOcrDecimal(value: Double): String {
    val rounded = round(value)
    return if (abs(value - rounded) < 0.001) {
        rounded.toLong().toString()
    } else {
        String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
    }
}

/**
 * Any source that matches no constant is shown unchanged.
 */
internal fun ocrSourceLabel(source: String, copy: AppCopy): String = when (source) {
    OCR_SOURCE_CROSS_CHECKED -> copy.t("金额/升数/单价交叉校验", "Cross-checked amount / volume / unit price")
    OCR_SOURCE_ESTIMATED_FROM_LITERS_AND_UNIT_PRICE -> copy.t("根据升数和单价估算", "Estimated from volume and unit price")
    OCR_SOURCE_ESTIMATED_FROM_TOTAL_AND_UNIT_PRICE -> copy.t("根据总价和单价估算", "Estimated from total and unit price")
    OCR_ENHANCED_BY_CLOUD -> copy.t("云端识别", "Cloud recognition")
    else -> source
}

internal fun ocrSceneLabel(scene: String, copy: AppCopy): String = when (scene) {
    OCR_SCENE_ORDER -> copy.t("加油订单", "Fuel order")
    OCR_SCENE_PUMP -> copy.t("加油机显示窗", "Pump display")
    OCR_SCENE_RECEIPT -> copy.t("加油小票", "Fuel receipt")
    OCR_SCENE_CLOUD_FILL -> copy.t("云端识别补全", "Cloud recognition")
    OCR_SCENE_IMAGE_TEXT -> copy.t("图片文本", "Image text")
    else -> scene
}

/**
 * Null or blank input yields null. Only the cloud constant is translated; other tags pass through
 * as given.
 */
internal fun ocrEnhancedByLabel(enhancedBy: String?, copy: AppCopy): String? = enhancedBy?.takeIf(String::isNotBlank)?.let {
    if (it == OCR_ENHANCED_BY_CLOUD) copy.t("云端识别", "cloud recognition") else it
}

/**
 * The enhancement part is added only when its label is non-blank; otherwise just the scene label
 * is shown.
 */
internal fun ocrScanTypeLabel(scene: String, enhancedBy: String?, copy: AppCopy): String {
    val baseLabel = ocrSceneLabel(scene, copy)
    val enhanceLabel = ocrEnhancedByLabel(enhancedBy, copy)?.takeIf(String::isNotBlank)
    return if (enhanceLabel != null) {
        copy.t("识别类型：$baseLabel · ${enhanceLabel}增强", "Scan type: $baseLabel · $enhanceLabel")
    } else {
        copy.t("识别类型：$baseLabel", "Scan type: $baseLabel")
    }
}

internal fun fuelOcrFormHint(copy: AppCopy): String = copy.t(
    "支持加油订单截图、加油机显示窗和小票。识别结果需确认后再填入。",
    "Supports fuel order screenshots, pump displays, and receipts. Confirm the result before filling the form."
)

internal fun fuelOcrConfirmHint(copy: AppCopy): String = copy.t(
    "单价只用于校验，不会保存到油耗记录。没有识别到的字段会保留当前输入框内容。",
    "Unit price is only for verification and is not saved to the fuel record. Unrecognized fields keep the current form values."
)

/**
 * Shows a cloud-fill scene as image text, and never adds an enhancement part because enhancedBy is
 * null.
 */
internal fun fuelOcrConfirmScanTypeLabel(scene: String, copy: AppCopy): String =
    ocrScanTypeLabel(if (scene == OCR_SCENE_CLOUD_FILL) OCR_SCENE_IMAGE_TEXT else scene, enhancedBy = null, copy = copy)

/**
 * False for null, empty or whitespace-only labels.
 */
fun fuelOcrShowsEnhanceAction(enhanceActionLabel: String?): Boolean =
    !enhanceActionLabel.isNullOrBlank()

/**
 * The Chinese side reuses the warning constant itself. Null and any other warning are returned
 * unchanged.
 */
internal fun ocrValidationWarningLabel(warning: String?, copy: AppCopy): String? = when (warning) {
    OCR_WARNING_TOTAL_MISMATCH -> copy.t(
        OCR_WARNING_TOTAL_MISMATCH,
        "Unit price × volume differs from the total by over 5%. Please check."
    )

    OCR_WARNING_TOTAL_SLIGHT_DIFF -> copy.t(
        OCR_WARNING_TOTAL_SLIGHT_DIFF,
        "Unit price × volume is slightly different from the total. Check for a discount or rounding."
    )

    else -> warning
}
