/*
 * Builds a plain-text summary of one motorcycle (name, mileage, recent maintenance and insurance
 * policies) in the app's bilingual copy, then hands it to the system share sheet or the clipboard.
 * buildBikeSummaryText is the assembly point: it reads everything from a BikeSummarySource,
 * filters and sorts records and policies for that bike, and joins the sections with blank lines.
 * The share and copy helpers return null on success or a failure string. bikeSummaryFailureDetail
 * turns that string into user text, and bikeSummaryFailureMessage wraps it. Acknowledgment of the
 * sharing warning is kept in private SharedPreferences, read before sharing and set once the user
 * proceeds with "don't ask again".
 */
package ren.ahren.motomaintenance

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Default cap on maintenance lines, used as the default limit of recentMaintenanceForBikeSummary.
 */
const val BIKE_SUMMARY_RECENT_MAINTENANCE_LIMIT = 10
const val BIKE_SUMMARY_PREFS_NAME = "moto_maintenance_prefs"
/**
 * Renaming this key resets every user's acknowledgment, because the old stored value would no
 * longer be read and the read defaults to false.
 */
const val BIKE_SUMMARY_SHARE_ACK_PREFS_KEY = "bike_summary_share_ack_v1"
fun bikeSummaryShareIntentAction(): String = Intent.ACTION_SEND
fun bikeSummaryShareMimeType(): String = "text/plain"
fun bikeSummaryShareChooserAction(): String = Intent.ACTION_CHOOSER

const val BIKE_SUMMARY_FOOTER_ZH =
    "由「摩托养护助手」本机生成，未上传云端"

internal fun AppCopy.bikeSummaryTitle(): String = t("本车摘要", "Motorcycle summary")

internal fun AppCopy.bikeSummaryMileageHeading(): String = t("里程", "Mileage")

internal fun AppCopy.bikeSummaryMaintenanceHeading(): String = t("近期保养", "Recent service")

internal fun AppCopy.bikeSummaryInsuranceHeading(): String = t("交强险", "Compulsory insurance")

internal fun AppCopy.bikeSummaryEmpty(): String = t("暂无", "None")

internal fun AppCopy.bikeSummaryFooter(): String =
    t(
        "由「摩托养护助手」本机生成，未上传云端",
        "Generated on this device by Moto Maintenance. Not uploaded to the cloud.",
    )

internal fun AppCopy.bikeSummaryExportAction(): String =
    t("导出本车摘要", "Export this motorcycle summary")

internal fun AppCopy.bikeSummaryShareWarning(): String =
    t(
        "将包含保单号等资料，请确认分享对象",
        "This includes the policy number and other details. Check who you share it with.",
    )

internal fun AppCopy.bikeSummaryNoBikeMessage(): String =
    t("请先选择一辆车，再导出本车摘要。", "Select a motorcycle before exporting a summary.")

internal fun AppCopy.bikeSummaryCopiedMessage(): String =
    t("已复制本车摘要。", "Summary copied.")

internal fun AppCopy.bikeSummarySectionTitle(): String =
    t("当前车辆", "This motorcycle")

internal fun AppCopy.bikeSummarySectionHint(): String =
    t(
        "生成本机明文，经系统分享或复制。不会上传云端，也不含保单原件。",
        "Creates plain text on this device for the system share sheet or copy. " +
            "It is not uploaded, and policy files are not included.",
    )

internal fun AppCopy.bikeSummaryClipboardLabel(): String =
    bikeSummaryTitle()

internal fun AppCopy.bikeSummaryExportedAtLine(stamp: String): String =
    t("导出时间：$stamp", "Exported: $stamp")

/**
 * Known codes map to localized text, and null or empty maps to a generic message. Any other
 * string, such as a raw exception message from the share or copy helpers, passes through as is,
 * without localization.
 */
internal fun bikeSummaryFailureDetail(copy: AppCopy, code: String?): String =
    when (code) {
        "clipboard_missing" -> copy.t("无法写入剪贴板", "Couldn't write to the clipboard")
        "no_share_target" -> copy.t("无法打开系统分享", "Couldn't open the share sheet")
        null, "" -> copy.t("无法完成导出", "Couldn't finish the export")
        else -> code
    }

internal fun bikeSummaryFailureMessage(copy: AppCopy, detail: String?): String {
    // Blank or whitespace-only detail falls back to the generic reason, so the message never ends
    // with an empty reason: "  " gives "Export failed: Couldn't finish the export".
    val reason = detail?.trim()?.takeIf { it.isNotEmpty() }
        ?: copy.t("无法完成导出", "Couldn't finish the export")
    return copy.t("导出失败：$reason", "Export failed: $reason")
}

/**
 * Blank parts are dropped before joining. Name " " with model "CB500X" gives "CB500X". Two blank
 * parts give an empty join, which becomes null so the caller omits the line.
 */
fun bikeSummaryIdentityLine(name: String, model: String): String? =
    listOf(name, model)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
        .takeIf { it.isNotBlank() }

internal fun formatBikeSummaryDate(epochMillis: Long, pattern: DateFormatPattern, timeZone: TimeZone): String =
    SimpleDateFormat(pattern.pattern, Locale.US).apply {
        this.timeZone = timeZone
    }.format(Date(epochMillis))

/**
 * Uses a fixed pattern that ignores the user's dateFormat setting, unlike formatBikeSummaryDate.
 */
fun formatBikeSummaryExportedAt(epochMillis: Long, timeZone: TimeZone): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        this.timeZone = timeZone
    }.format(Date(epochMillis))

/**
 * Only this bike's records are kept, newest createdAt first. Ties are broken by id, descending, so
 * the order is stable. A negative limit is coerced to 0, which yields an empty list.
 */
fun recentMaintenanceForBikeSummary(
    records: List<MaintenanceRecord>,
    motorcycleId: String,
    limit: Int = BIKE_SUMMARY_RECENT_MAINTENANCE_LIMIT,
): List<MaintenanceRecord> =
    records
        .asSequence()
        .filter { it.motorcycleId == motorcycleId }
        .sortedWith(compareByDescending<MaintenanceRecord> { it.createdAt }.thenByDescending { it.id })
        .take(limit.coerceAtLeast(0))
        .toList()

fun bikeSummaryMaintenanceLine(
    record: MaintenanceRecord,
    settings: AppSettings,
    timeZone: TimeZone,
): String {
    // Date and distance are always present. Item names are appended only when non-empty, and cost
    // only when above zero: parts 30 plus labor 0 shows 30, while both 0 omits the cost.
    val segments = mutableListOf(
        formatBikeSummaryDate(record.createdAt, settings.dateFormat, timeZone),
        formatDistance(record.mileageKm, settings),
    )
    val items = record.resolvedItemNames().joinToString("、")
    if (items.isNotEmpty()) segments.add(items)
    val cost = record.partsCost + record.laborCost
    if (cost > 0) segments.add(formatMoney(cost, record.currency))
    return segments.joinToString(" · ")
}

/**
 * insurancePoliciesForList decides which policies appear and in what order. Each line holds
 * insurer, policy number, start date, end date and status, so the summary carries the policy
 * number that the share warning mentions. Epoch days become local-noon millis before formatting,
 * which keeps them clear of midnight in the given zone.
 */
internal fun bikeSummaryInsuranceLines(
    policies: List<InsurancePolicy>,
    motorcycleId: String,
    todayEpochDay: Long,
    settings: AppSettings,
    copy: AppCopy,
    timeZone: TimeZone,
): List<String> =
    insurancePoliciesForList(policies, motorcycleId, todayEpochDay).map { policy ->
        listOf(
            policy.insurerName.trim(),
            policy.policyNumber.trim(),
            formatBikeSummaryDate(
                epochDayToLocalNoonMillis(policy.effectiveOnDay, timeZone),
                settings.dateFormat,
                timeZone,
            ),
            formatBikeSummaryDate(
                epochDayToLocalNoonMillis(policy.expiresOnDay, timeZone),
                settings.dateFormat,
                timeZone,
            ),
            copy.insuranceStatusLabel(insuranceStatus(policy, todayEpochDay)),
        ).joinToString(" · ")
    }

/**
 * Each element of lines becomes one output line, and the "" entries become the blank lines between
 * sections. Several maintenance or insurance entries are pre-joined with "\n" into one element, so
 * they stay consecutive under their heading.
 */
internal fun buildBikeSummaryText(source: BikeSummarySource): String {
    val copy = source.copy
    val lines = mutableListOf<String>()
    lines.add(source.appName.trim().ifBlank { copy.t("摩托养护助手", "Moto Maintenance") })
    lines.add(copy.bikeSummaryTitle())
    bikeSummaryIdentityLine(source.bike.name, source.bike.model)?.let(lines::add)
    lines.add(
        copy.bikeSummaryExportedAtLine(
            formatBikeSummaryExportedAt(source.exportedAtMillis, source.timeZone),
        ),
    )
    lines.add("")
    lines.add(copy.bikeSummaryMileageHeading())
    lines.add(formatDistance(source.bike.currentMileageKm, source.settings))
    lines.add("")
    lines.add(copy.bikeSummaryMaintenanceHeading())
    val maintenance = recentMaintenanceForBikeSummary(
        source.records,
        source.bike.id,
        source.maintenanceLimit,
    )
    lines.add(
        if (maintenance.isEmpty()) {
            copy.bikeSummaryEmpty()
        } else {
            maintenance.joinToString("\n") { record ->
                bikeSummaryMaintenanceLine(record, source.settings, source.timeZone)
            }
        },
    )
    lines.add("")
    lines.add(copy.bikeSummaryInsuranceHeading())
    val insurance = bikeSummaryInsuranceLines(
        source.policies,
        source.bike.id,
        source.todayEpochDay,
        source.settings,
        copy,
        source.timeZone,
    )
    lines.add(
        if (insurance.isEmpty()) {
            copy.bikeSummaryEmpty()
        } else {
            insurance.joinToString("\n")
        },
    )
    lines.add("")
    lines.add(copy.bikeSummaryFooter())
    return lines.joinToString("\n")
}

/**
 * The value defaults to false, so the first export prompts.
 */
fun bikeSummaryShareAcknowledged(context: Context): Boolean =
    context.getSharedPreferences(BIKE_SUMMARY_PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(BIKE_SUMMARY_SHARE_ACK_PREFS_KEY, false)

fun acknowledgeBikeSummaryShare(context: Context) {
    // apply() writes to disk asynchronously, but later reads through getSharedPreferences already
    // see the new value in memory.
    context.getSharedPreferences(BIKE_SUMMARY_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(BIKE_SUMMARY_SHARE_ACK_PREFS_KEY, true)
        .apply()
}

// Returns null on success, otherwise a failure code or the error message.
fun shareBikeSummaryText(context: Context, text: String, title: String): String? =
    try {
        val intent = Intent(bikeSummaryShareIntentAction()).apply {
            type = bikeSummaryShareMimeType()
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser wraps the send intent. ActivityNotFoundException maps to "no_share_target",
        // and any other throwable returns its non-blank message or that same code. Success only
        // means the chooser was started, not that anything was shared.
        context.startActivity(Intent.createChooser(intent, title))
        null
    } catch (e: ActivityNotFoundException) {
        "no_share_target"
    } catch (t: Throwable) {
        t.message?.takeIf { it.isNotBlank() } ?: "no_share_target"
    }

// Returns null on success, otherwise a failure code or the error message.
fun copyBikeSummaryText(context: Context, text: String, label: String): String? =
    try {
        // The safe cast makes a missing or unexpected service null, which returns
        // "clipboard_missing" directly from inside the try.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return "clipboard_missing"
        manager.setPrimaryClip(ClipData.newPlainText(label, text))
        null
    } catch (t: Throwable) {
        t.message?.takeIf { it.isNotBlank() } ?: "clipboard_missing"
    }

fun bikeSummaryExportWritesCloudState(): Boolean = false

fun bikeSummaryExportUploadsFile(): Boolean = false

/**
 * shareBikeSummaryText has returned null by the time the chooser opens, so a dismissed chooser
 * never reaches the failure path.
 */
fun bikeSummaryShareCancelIsError(): Boolean = false

fun shouldPromptBikeSummaryShare(acknowledged: Boolean): Boolean = !acknowledged

/**
 * Once the value is true it stays true. Proceeding without "don't ask again" (already=false,
 * proceeded=true, dontAskAgain=false) gives false, so the next export prompts again.
 */
fun nextBikeSummaryShareAcknowledged(
    already: Boolean,
    dontAskAgain: Boolean,
    proceeded: Boolean,
): Boolean = already || (proceeded && dontAskAgain)
