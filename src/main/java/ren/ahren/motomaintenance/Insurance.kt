package ren.ahren.motomaintenance

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone
import kotlin.text.Regex

/** Whether the commercial insurance UI is shown. */
const val SHOWS_COMMERCIAL_INSURANCE_UI = false

/** Whether home shows the fuel summary card. */
const val HOME_DASHBOARD_SHOWS_FUEL_CARD = false
const val HOME_INSURANCE_CARD_SHOWS_ATTACHMENT_THUMBNAIL = false

const val INSURANCE_ATTACHMENT_DIR = "insurance_att"
const val INSURANCE_SHARE_CACHE_DIR = "insurance_share"
const val INSURANCE_KIND_COMPULSORY = "compulsory_traffic"
const val INSURANCE_KIND_COMMERCIAL = "commercial"
const val INSURANCE_RENEWAL_WINDOW_DAYS = 30

const val INSURANCE_MAX_COMPULSORY_PER_BIKE = 2

/**
 * These literals duplicate INSURANCE_KIND_*; keep both in step.
 */
fun InsuranceKind.storageKey(): String = when (this) {
    InsuranceKind.CompulsoryTraffic -> "compulsory_traffic"
    InsuranceKind.Commercial -> "commercial"
}

/**
 * Any other value, null included, reads back as compulsory.
 */
fun insuranceKindFromStorage(raw: String?): InsuranceKind = when (raw) {
    "commercial" -> InsuranceKind.Commercial
    else -> InsuranceKind.CompulsoryTraffic
}

/** Calendar day of [millis] in [timeZone], counted as days since 1970-01-01. */
fun localEpochDay(
    millis: Long = System.currentTimeMillis(),
    timeZone: TimeZone = TimeZone.getDefault(),
): Long {
    // Rebuilds the local date fields as UTC midnight so the division below is exact. For example,
    // 00:30 local time in UTC+8 still falls on the previous day in UTC, but here it counts as the
    // local day.
    val local = Calendar.getInstance(timeZone)
    local.timeInMillis = millis
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.clear()
    utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    utc.set(Calendar.MILLISECOND, 0)
    return utc.timeInMillis / DAY_IN_MILLIS
}

/** Local noon of [epochDay] in [timeZone], as epoch millis. */
fun epochDayToLocalNoonMillis(
    epochDay: Long,
    timeZone: TimeZone = TimeZone.getDefault(),
): Long {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.timeInMillis = epochDay * DAY_IN_MILLIS
    val local = Calendar.getInstance(timeZone)
    // Uses noon rather than midnight, so a daylight-saving change that skips or repeats the small
    // hours cannot push the result into a neighbouring day. localEpochDay of the result returns
    // [epochDay].
    local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 12, 0, 0)
    local.set(Calendar.MILLISECOND, 0)
    return local.timeInMillis
}

fun formatIsoDate(epochDay: Long): String {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.timeInMillis = epochDay * DAY_IN_MILLIS
    return String.format(
        "%04d-%02d-%02d",
        utc.get(Calendar.YEAR),
        utc.get(Calendar.MONTH) + 1,
        utc.get(Calendar.DAY_OF_MONTH),
    )
}

/** Parses `yyyy-MM-dd`; null when the shape or month/day range is wrong. */
fun parseIsoDateToEpochDay(raw: String): Long? {
    // A leading minus adds a fourth part, so negative years return null.
    val parts = raw.trim().split("-")
    if (parts.size != 3) return null
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null
    if (month !in 1..12 || day !in 1..31) return null
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.clear()
    // Calendar is lenient by default, so a day past the month's end passes the 1..31 check and
    // rolls forward (month 2, day 31 lands on 3 March); a day that rolled returns null.
    utc.set(year, month - 1, day, 0, 0, 0)
    utc.set(Calendar.MILLISECOND, 0)
    if (utc.get(Calendar.DAY_OF_MONTH) != day) return null
    return utc.timeInMillis / DAY_IN_MILLIS
}

/**
 * Domestic and overseas builds differ in how the expiry date links to the effective date:
 * - DomesticFollow: expiry follows effective+1y.
 * - OverseasPrefillOnly: effective+1y is only a prefill; after that the expiry is independent.
 */
fun insuranceDateLinkMode(isOverseasBuild: Boolean): InsuranceDateLinkMode =
    if (isOverseasBuild) InsuranceDateLinkMode.OverseasPrefillOnly
    else InsuranceDateLinkMode.DomesticFollow

/** Insurance expiry follows effective+1y. */
fun insuranceExpiresOneCalendarYearAfter(effectiveOnDay: Long): Long =
    LocalDate.ofEpochDay(effectiveOnDay).plusYears(1L).toEpochDay()

/**
 * UI fact: [effectiveOnDay] always pre-fills [insuranceExpiresOneCalendarYearAfter]
 * for a NEW policy.
 */
fun insuranceNewPolicyExpiresOn(effectiveOnDay: Long): Long =
    insuranceExpiresOneCalendarYearAfter(effectiveOnDay)

/**
 * An expiry that happens to equal effective+1y counts as not hand-edited, even if it was typed.
 * LocalDate clamps 29 February plus one year to 28 February.
 */
fun insuranceExpiryStartsHandEdited(
    effectiveOnDay: Long,
    expiresOnDay: Long,
): Boolean = expiresOnDay != insuranceExpiresOneCalendarYearAfter(effectiveOnDay)

/**
 * Expiry after an effective-date edit. In domestic mode a changed effective date moves the
 * expiry to effective+1y unless the expiry was hand-edited; overseas mode keeps the current expiry.
 */
fun insuranceExpiryAfterEffectiveChange(
    mode: InsuranceDateLinkMode,
    previousEffectiveOnDay: Long,
    newEffectiveOnDay: Long,
    currentExpiresOnDay: Long,
    expiryHandEdited: Boolean,
): InsuranceExpiryLink {
    // rigid is always returned as the third value, even when the current expiry is kept.
    val rigid = insuranceExpiresOneCalendarYearAfter(newEffectiveOnDay)
    if (mode != InsuranceDateLinkMode.OverseasPrefillOnly &&
        newEffectiveOnDay != previousEffectiveOnDay
    ) {
        // Only a domestic change of the effective date reaches here. The fall-through keeps the
        // current expiry and passes false as the second value, even if expiryHandEdited is true.
        return if (expiryHandEdited) InsuranceExpiryLink(currentExpiresOnDay, true, rigid)
        else InsuranceExpiryLink(rigid, false, rigid)
    }
    return InsuranceExpiryLink(currentExpiresOnDay, false, rigid)
}

/** Compulsory policies for this bike only. */
fun compulsoryPoliciesForBike(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
): List<InsurancePolicy> =
    if (motorcycleId.isNullOrBlank()) emptyList()
    else policies.filter {
        // Blank ids returned early, so rows with a blank motorcycleId never match.
        it.motorcycleId == motorcycleId && it.kind == InsuranceKind.CompulsoryTraffic
    }

fun canAddCompulsoryPolicy(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
): Boolean = compulsoryPoliciesForBike(policies, motorcycleId).size < INSURANCE_MAX_COMPULSORY_PER_BIKE

// --- One-active policy rule ---

private fun insuranceInForce(
    policy: InsurancePolicy,
    todayEpochDay: Long,
): Boolean =
    policy.effectiveOnDay <= todayEpochDay && policy.expiresOnDay > todayEpochDay

/**
 * Every policy meets at least one of in force, upcoming or expired. When expiry is not before
 * effective, exactly one holds.
 */
private fun insuranceUpcoming(
    policy: InsurancePolicy,
    todayEpochDay: Long,
): Boolean = policy.effectiveOnDay > todayEpochDay

/**
 * The expiry day is exclusive: a policy expiring today is expired, not in force.
 */
private fun insuranceExpired(
    policy: InsurancePolicy,
    todayEpochDay: Long,
): Boolean = policy.expiresOnDay <= todayEpochDay

/**
 * Pick the compulsory policy to *show* for one bike.
 * Priority:
 * 1. in force → latest expiry
 * 2. else upcoming → soonest effective
 * 3. else → latest expiry among expired
 */
fun selectDisplayedCompulsoryPolicy(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
    todayEpochDay: Long,
): InsurancePolicy? {
    val forBike = compulsoryPoliciesForBike(policies, motorcycleId)
    if (forBike.isEmpty()) return null

    val inForce = forBike.filter { insuranceInForce(it, todayEpochDay) }
    if (inForce.isNotEmpty()) {
        // Ties go to the newer updatedAt, then the larger id.
        return inForce.maxWith(compareBy<InsurancePolicy> { it.expiresOnDay }.thenBy { it.updatedAt }.thenBy { it.id })
    }

    val upcoming = forBike.filter { insuranceUpcoming(it, todayEpochDay) }
    if (upcoming.isNotEmpty()) {
        // Ties go to the newer updatedAt, then the smaller id.
        return upcoming.minWith(compareBy<InsurancePolicy> { it.effectiveOnDay }.thenByDescending { it.updatedAt }.thenBy { it.id })
    }

    // Because every policy falls in some bucket, this is non-null whenever forBike is non-empty.
    return forBike
        .filter { insuranceExpired(it, todayEpochDay) }
        .maxWithOrNull(compareBy<InsurancePolicy> { it.expiresOnDay }.thenBy { it.updatedAt }.thenBy { it.id })
}

/** Compulsory policies to show on the list/Home: primary first, then the bike's other compulsory policies. */
fun insurancePoliciesForList(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
    todayEpochDay: Long,
): List<InsurancePolicy> {
    val primary = selectDisplayedCompulsoryPolicy(policies, motorcycleId, todayEpochDay) ?: return emptyList()
    val others = compulsoryPoliciesForBike(policies, motorcycleId)
        .filter { it.id != primary.id }
    return listOf(primary) + others
}

/** Later coverage exists than the currently displayed policy. */
fun insuranceHasNextPolicy(
    policies: List<InsurancePolicy>,
    displayed: InsurancePolicy,
    todayEpochDay: Long,
): Boolean =
    policies.any { other ->
        other.id != displayed.id && (
            other.effectiveOnDay > todayEpochDay ||
                other.expiresOnDay > displayed.expiresOnDay
            )
    }

/**
 * User-facing reminder notice for one bike. An expired policy next to current or
 * upcoming coverage is a stale record to delete.
 */
fun insuranceReminderNotice(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
    todayEpochDay: Long,
): InsuranceReminderNotice? {
    val forBike = compulsoryPoliciesForBike(policies, motorcycleId)
    if (forBike.isEmpty()) return null
    val hasExpiredHistory = forBike.any { insuranceExpired(it, todayEpochDay) }
    val hasCoverageOnFile = forBike.any {
        insuranceInForce(it, todayEpochDay) || insuranceUpcoming(it, todayEpochDay)
    }
    // The stale-record notice takes precedence over every renewal notice.
    if (hasExpiredHistory && hasCoverageOnFile) return InsuranceReminderNotice.DeleteStale

    val displayed = selectDisplayedCompulsoryPolicy(forBike, motorcycleId, todayEpochDay) ?: return null
    // Passing forBike keeps other bikes' policies out of the next-coverage check.
    val hasNext = insuranceHasNextPolicy(forBike, displayed, todayEpochDay)
    // Expired is reachable only when the bike has no in-force or upcoming policy, because that mix
    // returned above. Renewable means in force with 1..30 days left, and it is silenced once later
    // coverage is on file.
    return when (insuranceStatus(displayed, todayEpochDay)) {
        InsuranceStatus.Renewable ->
            if (hasNext) null else InsuranceReminderNotice.RenewSoon
        InsuranceStatus.Expired -> InsuranceReminderNotice.ExpiredRenew
        InsuranceStatus.Active, InsuranceStatus.Upcoming -> null
    }
}

fun homeInsurancePresentation(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
    todayEpochDay: Long,
): HomeInsurancePresentation {
    val displayed = selectDisplayedCompulsoryPolicy(policies, motorcycleId, todayEpochDay)
    val total = compulsoryPoliciesForBike(policies, motorcycleId).size
    val staleNotice = insuranceReminderNotice(policies, motorcycleId, todayEpochDay) ==
        InsuranceReminderNotice.DeleteStale
    // The second value is true only when a policy is displayed and the bike holds the maximum
    // number of compulsory policies.
    return HomeInsurancePresentation(
        displayed,
        displayed != null && total >= INSURANCE_MAX_COMPULSORY_PER_BIKE,
        staleNotice,
    )
}

internal fun insuranceOverlayShowsForm(overlay: OverlayContent?, hasSelectedBike: Boolean): Boolean =
    overlay.overlayShowsInsurance() && hasSelectedBike

/** True only while the insurance overlay is open; a closed overlay (null) is false. */
internal fun OverlayContent?.overlayShowsInsurance(): Boolean = this == OverlayContent.Insurance

/** The form nests its own vertical scroll only when it is not inside the parent LazyColumn. */
fun insuranceFormUsesNestedVerticalScroll(): Boolean = !insuranceOverlayScrollsInParentLazyColumn()

/** The form is rendered directly by the parent screen `LazyColumn`, so it owns the only vertical scroller. */
fun insuranceOverlayScrollsInParentLazyColumn(): Boolean = true

/** Model guard for Compose's nested-scroll contract: a bounded item may contain a scrollable child; an undefined-height item may not. */
fun nestedVerticalScrollSurvivesUnboundedItem(
    itemMaxHeightBounded: Boolean,
    childUsesVerticalScroll: Boolean,
): Boolean = !childUsesVerticalScroll || itemMaxHeightBounded

fun initialInsuranceEditorScreen(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
    todayEpochDay: Long,
): InsuranceEditorScreen {
    val primary = selectDisplayedCompulsoryPolicy(policies, motorcycleId, todayEpochDay)
    return if (primary == null) InsuranceEditorScreen.Create
    else InsuranceEditorScreen.Edit(primary.id)
}

fun homeInsuranceCardShowsAttachmentThumbnail(): Boolean =
    HOME_INSURANCE_CARD_SHOWS_ATTACHMENT_THUMBNAIL
fun insuranceDaysUntilExpiry(expiresOnDay: Long, todayEpochDay: Long): Int =
    (expiresOnDay - todayEpochDay).toInt()

fun insuranceStatus(expiresOnDay: Long, todayEpochDay: Long): InsuranceStatus {
    val d = insuranceDaysUntilExpiry(expiresOnDay, todayEpochDay)
    return when {
        d <= 0 -> InsuranceStatus.Expired
        // For example, 30 days left is Renewable and 31 is Active.
        d <= INSURANCE_RENEWAL_WINDOW_DAYS -> InsuranceStatus.Renewable
        else -> InsuranceStatus.Active
    }
}

/** End-to-end policy status. */
fun insuranceStatus(policy: InsurancePolicy, todayEpochDay: Long): InsuranceStatus =
    if (policy.effectiveOnDay > todayEpochDay) InsuranceStatus.Upcoming
    else insuranceStatus(policy.expiresOnDay, todayEpochDay)

/**
 * Premium must be positive, expiry must not precede the effective date,
 * and insurer and policy number are required.
 */
fun validateInsuranceForm(
    premiumAmount: Double?,
    effectiveOnDay: Long,
    expiresOnDay: Long,
    insurerName: String,
    policyNumber: String,
): InsuranceFormError? {
    if (premiumAmount == null || premiumAmount <= 0.0) {
        return InsuranceFormError.Amount
    }
    // Equal effective and expiry days pass. The check order decides which single error is
    // reported.
    if (expiresOnDay < effectiveOnDay) return InsuranceFormError.DateOrder
    if (insurerName.isBlank()) return InsuranceFormError.Insurer
    if (policyNumber.isBlank()) return InsuranceFormError.PolicyNumber
    return null
}

/** First compulsory-traffic policy for this motorcycle. */
fun compulsoryPolicyForBike(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
): InsurancePolicy? {
    if (motorcycleId.isNullOrBlank()) return null
    return policies.firstOrNull {
        it.motorcycleId == motorcycleId && it.kind == InsuranceKind.CompulsoryTraffic
    }
}

/**
 * Save compulsory insurance. An existing id is replaced; a new policy is refused once the bike
 * holds [INSURANCE_MAX_COMPULSORY_PER_BIKE] compulsory policies.
 */
fun upsertCompulsoryPolicy(
    policies: MutableList<InsurancePolicy>,
    policy: InsurancePolicy,
): CompulsoryPolicyWrite {
    // The kind is forced to compulsory, even for a row passed in as commercial.
    val normalized = policy.copy(kind = InsuranceKind.CompulsoryTraffic)
    val existingSameId = policies.indexOfFirst { it.id == normalized.id }
    // Replacing an existing id skips the limit check, so edits save even at the limit, including a
    // row whose motorcycleId changed.
    if (existingSameId >= 0) {
        policies[existingSameId] = normalized
        return CompulsoryPolicyWrite.Saved(policies[existingSameId])
    }
    // A null or blank bike id always passes, since its policy list is empty.
    if (!canAddCompulsoryPolicy(policies, normalized.motorcycleId)) {
        return CompulsoryPolicyWrite.LimitReached
    }
    policies += normalized
    return CompulsoryPolicyWrite.Saved(normalized)
}

/** Remove one compulsory policy from the list; disk attachment is deleted by [removeCompulsoryPolicy]. */
fun deleteCompulsoryPolicy(
    policies: MutableList<InsurancePolicy>,
    policyId: String,
): InsurancePolicy? {
    // Only compulsory rows match; a commercial row with this id stays.
    val idx = policies.indexOfFirst { it.id == policyId && it.kind == InsuranceKind.CompulsoryTraffic }
    return if (idx < 0) null else policies.removeAt(idx)
}

/** Remove a compulsory policy from the list and its attachment from disk. Returns the removed row. */
fun removeCompulsoryPolicy(
    policies: MutableList<InsurancePolicy>,
    policyId: String,
    filesDir: File,
): InsurancePolicy? {
    val removed = deleteCompulsoryPolicy(policies, policyId) ?: return null
    val file = insuranceAttachmentFile(filesDir, policyId)
    // Reached only after a compulsory row was removed; the delete result is ignored.
    if (file.exists()) file.delete()
    return removed
}

/** Drop policies whose bike id is not in [remainingMotorcycleIds]. */
fun pruneInsurancePolicies(
    policies: MutableList<InsurancePolicy>,
    remainingMotorcycleIds: Set<String>,
): Boolean = policies.removeAll { p -> p.motorcycleId !in remainingMotorcycleIds }

/** Prefer higher updatedAt when the same policy id exists on both sides. */
fun newerInsurancePolicy(a: InsurancePolicy, b: InsurancePolicy): InsurancePolicy =
    if (b.updatedAt > a.updatedAt) b else a

/**
 * Merge incoming policies into local ones.
 * Same-id conflict: newer [InsurancePolicy.updatedAt] wins — never blindly local-wins,
 * never blindly incoming-wins.
 */
fun mergeInsurancePolicies(
    local: List<InsurancePolicy>,
    incoming: List<InsurancePolicy>,
): List<InsurancePolicy> {
    // Keeps local order and appends ids seen only in incoming. A duplicate id inside local
    // replaces the earlier row without comparing updatedAt.
    val byId = LinkedHashMap<String, InsurancePolicy>(local.size + incoming.size)
    for (p in local) byId[p.id] = p
    for (p in incoming) {
        val existing = byId[p.id]
        // On equal updatedAt the local copy stays, since newerInsurancePolicy favours its first
        // argument.
        byId[p.id] = if (existing == null) p else newerInsurancePolicy(existing, p)
    }
    return coalesceCompulsoryInsurancePolicies(byId.values.toList())
}

/** At most two compulsory policies per bike; keep the two newest by [updatedAt]. */
fun coalesceCompulsoryInsurancePolicies(policies: List<InsurancePolicy>): List<InsurancePolicy> {
    val byId = LinkedHashMap<String, InsurancePolicy>()
    for (p in policies) {
        if (p.kind != InsuranceKind.CompulsoryTraffic) continue
        // Duplicate compulsory ids collapse to the one with the newest updatedAt. Non-compulsory
        // rows pass through untouched, duplicates included.
        byId[p.id] = byId[p.id]?.let { newerInsurancePolicy(it, p) } ?: p
    }
    val keptIds = HashSet<String>()
    // The limit is applied by updatedAt, not by coverage dates. For example, rows with updatedAt
    // 5, 3 and 9 keep 9 and 5, even if the row at 3 is the one in force. Ties on updatedAt keep
    // the larger id.
    byId.values.groupBy { it.motorcycleId }.forEach { (_, list) ->
        list
            .sortedWith(compareByDescending<InsurancePolicy> { it.updatedAt }.thenByDescending { it.id })
            .take(INSURANCE_MAX_COMPULSORY_PER_BIKE)
            .forEach { keptIds += it.id }
    }
    val emitted = HashSet<String>()
    // Output keeps input order. Each kept compulsory id appears once, at its first position, but
    // carries its newest version.
    return policies.mapNotNull { p ->
        if (p.kind != InsuranceKind.CompulsoryTraffic) return@mapNotNull p
        if (p.id !in keptIds) return@mapNotNull null
        if (!emitted.add(p.id)) return@mapNotNull null
        byId[p.id]
    }
}

/** Replace [target] contents with [next] unless they are already equal. */
fun replaceInsurancePolicies(target: MutableList<InsurancePolicy>, next: List<InsurancePolicy>) {
    // Element-wise equal lists are left alone, so an unchanged list is never cleared and refilled.
    if (target.size == next.size && target.indices.all { target[it] == next[it] }) return
    target.clear()
    target += next
}

fun insuranceLocalAttachmentAfterCopy(
    copySucceeded: Boolean,
    dest: File,
    fileName: String?,
    mime: String?,
): InsuranceLocalAttachment {
    if (!copySucceeded) return InsuranceLocalAttachment(false)
    // A null fileName falls back to dest.name, which is the policy id.
    return InsuranceLocalAttachment(true, fileName ?: dest.name, mime, dest.length())
}

/** Copy [input] to [dest]; an empty or failed copy is deleted and reported as false. */
fun copyInsuranceAttachment(input: InputStream, dest: File): Boolean {
    dest.parentFile?.mkdirs()
    return try {
        // use closes the output before the length check, so the check sees every byte. [input] is
        // not closed here.
        FileOutputStream(dest).use { input.copyTo(it) }
        // A zero-byte copy counts as a failure.
        if (dest.isFile && dest.length() > 0L) {
            true
        } else {
            dest.delete()
            false
        }
    } catch (e: Exception) {
        // Any partial file is removed on any exception.
        dest.delete()
        false
    }
}

/** Deletes the attachment files of this bike's policies; returns how many were deleted. */
fun deleteInsuranceAttachmentsForMotorcycle(
    filesDir: File,
    policies: List<InsurancePolicy>,
    motorcycleId: String,
): Int {
    var deleted = 0
    // Ids come from [policies], so this must run before the bike's rows are pruned from that list.
    for (p in policies) {
        if (p.motorcycleId != motorcycleId) continue
        val file = insuranceAttachmentFile(filesDir, p.id)
        if (file.exists() && file.delete()) deleted++
    }
    return deleted
}

fun insuranceAttachmentDir(filesDir: File): File =
    File(filesDir, INSURANCE_ATTACHMENT_DIR)

/**
 * The file is named by the policy id as given, so each policy has one attachment and a new copy
 * replaces the old.
 */
fun insuranceAttachmentFile(filesDir: File, policyId: String): File =
    File(insuranceAttachmentDir(filesDir), policyId)

fun insuranceFormAttachmentLabel(
    pendingName: String?,
    savedFileName: String?,
    diskFileName: String?,
    clearAttachment: Boolean,
): String? =
    when {
        // A new pick wins even when clear is set; clear hides only the saved and on-disk names.
        !pendingName.isNullOrBlank() -> pendingName
        clearAttachment -> null
        !savedFileName.isNullOrBlank() -> savedFileName
        !diskFileName.isNullOrBlank() -> diskFileName
        else -> null
    }

fun insuranceFormShowsAttachmentPreview(
    visibleFileName: String?,
    clearAttachment: Boolean,
    readable: Boolean,
    mime: String?,
): Boolean =
    visibleFileName != null && !clearAttachment && readable && insuranceAttachmentIsImage(mime)

/** Share only a visible, readable attachment; a clear removes it. */
fun insuranceFormShowsAttachmentShare(
    visibleFileName: String?,
    clearAttachment: Boolean,
    readable: Boolean,
): Boolean = insuranceAttachmentCanShare(visibleFileName != null && !clearAttachment && readable)

/**
 * For an attachment present on disk whose name is unknown.
 */
fun insuranceFormShowsHasAttachmentPlaceholder(
    clearAttachment: Boolean,
    visibleFileName: String?,
    hasLocalAttachment: Boolean,
): Boolean =
    !clearAttachment && visibleFileName == null && hasLocalAttachment

fun clearInsuranceAttachmentMetadata(
    policy: InsurancePolicy,
    now: Long,
): InsurancePolicy = policy.copy(
    hasLocalAttachment = false,
    attachmentFileName = null,
    attachmentMime = null,
    attachmentSizeBytes = null,
    updatedAt = now,
)

/** Clear metadata + delete the local file. Returns the updated policy (caller persists). */
fun applyInsuranceAttachmentClear(
    policies: MutableList<InsurancePolicy>,
    policyId: String,
    filesDir: File,
    now: Long,
): InsurancePolicy? {
    val index = policies.indexOfFirst { it.id == policyId }
    if (index < 0) return null
    val file = insuranceAttachmentFile(filesDir, policyId)
    // The file is deleted before the metadata changes. Bumping updatedAt to now lets a merge
    // prefer this cleared row over older copies.
    if (file.exists()) file.delete()
    val updated = clearInsuranceAttachmentMetadata(policies[index], now)
    policies[index] = updated
    return updated
}

/**
 * Must match the provider authority declared in the manifest, or FileProvider.getUriForFile throws
 * IllegalArgumentException.
 */
fun insuranceFileProviderAuthority(packageName: String): String = "$packageName.insurance.fileprovider"

fun insuranceAttachmentIsImage(mime: String?): Boolean =
    mime != null && mime.startsWith("image/", ignoreCase = true)

/** Recognises PDF mime types, case-insensitively. */
fun insuranceAttachmentIsPdf(mime: String?): Boolean =
    when (val lower = mime?.lowercase()) {
        null -> false
        "application/pdf", "application/x-pdf" -> true
        else -> lower.endsWith("/pdf")
    }

fun insuranceAttachmentTapAction(mime: String?): InsuranceAttachmentTapAction =
    if (insuranceAttachmentIsImage(mime)) {
        InsuranceAttachmentTapAction.FullscreenPreview
    } else {
        InsuranceAttachmentTapAction.SystemViewer
    }

/** View/share file name in the private cache: last path segment, sanitized, with an extension from [mime] if missing. */
fun insuranceShareableDisplayName(fileName: String?, mime: String?): String {
    val base = fileName
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "policy"
    // For example, "scans/Policy:A" with application/pdf becomes "Policy_A.pdf".
    val safe = base.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    // Any dot counts as an extension, so "v1.2 scan" gets none added.
    if (safe.contains('.')) return safe
    val ext = when {
        insuranceAttachmentIsPdf(mime) -> "pdf"
        mime.equals("image/png", ignoreCase = true) -> "png"
        mime.equals("image/webp", ignoreCase = true) -> "webp"
        insuranceAttachmentIsImage(mime) -> "jpg"
        else -> ""
    }
    // An unrecognised mime adds no extension.
    return if (ext.isEmpty()) safe else "$safe.$ext"
}

/** Copy app-private attachment to cache so FileProvider can expose a content:// URI for share. */
@Throws(IOException::class)
fun copyInsuranceAttachmentForExternalShare(
    source: File,
    destDir: File,
    displayName: String,
): File {
    // All shared copies live in one directory; the same display name overwrites the previous copy.
    destDir.mkdirs()
    val dest = File(destDir, displayName)
    source.copyTo(dest, overwrite = true)
    return dest
}

fun insuranceViewIntentAction(): String = Intent.ACTION_VIEW

fun insuranceShareIntentAction(): String = Intent.ACTION_SEND

fun insuranceShareChooserAction(): String = Intent.ACTION_CHOOSER

fun insuranceExternalIntentGrantsRead(): Boolean = true

fun insuranceViewIntent(uri: Uri, mime: String?): Intent =
    Intent(insuranceViewIntentAction()).apply {
        setDataAndType(uri, mime.orEmpty().ifBlank { "*/*" })
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

fun insuranceShareChooserIntent(uri: Uri, mime: String?, title: String): Intent =
    Intent(insuranceShareIntentAction()).apply {
        type = mime.orEmpty().ifBlank { "*/*" }
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant covers the data and ClipData URIs, not extras, so the stream URI is
        // repeated in ClipData.
        clipData = ClipData.newRawUri(title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.let { send ->
        Intent.createChooser(send, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

/** FileProvider URI for view/share — caller launches [Context.startActivity]. */
@Throws(IOException::class)
fun insuranceAttachmentExternalUri(context: Context, source: File, displayName: String): Uri {
    // This cache subdirectory must be covered by the FileProvider paths, or getUriForFile throws.
    val cacheDir = File(context.cacheDir, INSURANCE_SHARE_CACHE_DIR)
    val exposed = copyInsuranceAttachmentForExternalShare(source, cacheDir, displayName)
    return FileProvider.getUriForFile(
        context,
        insuranceFileProviderAuthority(context.packageName),
        exposed,
    )
}

/** `false` when [Context.startActivity] throws. */
fun startInsuranceAttachmentIntent(context: Context, intent: Intent): Boolean =
    runCatching {
        // runCatching also turns ActivityNotFoundException, when no app handles the intent, into
        // false.
        context.startActivity(intent)
        true
    }.getOrDefault(false)

/** Detects embedded binary payloads in insurance JSON. */
fun insuranceStateJsonContainsBinaryPayload(json: String): Boolean {
    val lower = json.lowercase()
    // The prefixes are matched case-insensitively.
    return lower.contains("data:application/") ||
        lower.contains("data:image/") ||
        lower.contains("base64,") ||
        json.contains(Regex("\"[A-Za-z0-9+/]{200,}={0,2}\""))
}

/** Single notification title for the due reminder items. */
internal fun reminderNotificationTitle(items: List<MaintenanceReminderItem>, copy: AppCopy): String {
    val hasMaintenance = items.any { it.kind == ReminderKind.Maintenance }
    val hasInsurance = items.any { it.kind == ReminderKind.Insurance }
    return when {
        // Mixed kinds are checked first.
        hasMaintenance && hasInsurance -> copy.t("有到期事项", "Items due")
        hasInsurance && items.size == 1 -> copy.t("交强险续保提醒", "Insurance renewal")
        // Gives the same title as the single-item insurance case.
        hasInsurance -> copy.t("交强险续保提醒", "Insurance renewal")
        items.size == 1 -> copy.t("保养提醒", "Maintenance reminder")
        else -> copy.dueWarning(items.size)
    }
}

fun insuranceAttachmentCanShare(hasReadableAttachment: Boolean): Boolean = hasReadableAttachment

fun showsCommercialInsuranceUi(): Boolean = SHOWS_COMMERCIAL_INSURANCE_UI

fun showsHomeFuelSummaryCard(): Boolean = HOME_DASHBOARD_SHOWS_FUEL_CARD
