/*
 * Collects the maintenance and insurance reminders that are currently due and turns each one into
 * notification text. reminderItems looks at every motorcycle. It keeps maintenance projects whose
 * status is SOON or OVERDUE, adds at most one compulsory-insurance item per bike, and sorts the
 * result. shouldSkipReminder uses isDayTriggeredDue on that list to decide how soon the same
 * reminders may be shown again. displayName and reminderText build the localized wording for each
 * item.
 */
package ren.ahren.motomaintenance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * By default todayEpochDay is derived from nowMillis, so a caller that overrides only nowMillis
 * still gets a matching day.
 */
internal fun reminderItems(
    state: AppState,
    settings: AppSettings,
    nowMillis: Long = System.currentTimeMillis(),
    todayEpochDay: Long = localEpochDay(nowMillis),
): List<MaintenanceReminderItem> {
    // Each bike's summaries see only that bike's records and its own current mileage.
    val maintenanceItems = state.motorcycles.flatMap { bike ->
        maintenanceProjectSummaries(
            records = state.records.filter { it.motorcycleId == bike.id },
            currentMileageKm = bike.currentMileageKm,
            nowMillis = nowMillis,
        ).mapNotNull { summary ->
            val statusValue = summary.status(settings.reminderAdvanceKm, settings.reminderAdvanceDays)
            // Other statuses map to null, and mapNotNull drops them.
            if (statusValue == ProjectStatus.SOON || statusValue == ProjectStatus.OVERDUE) {
                MaintenanceReminderItem(
                    motorcycleName = bike.name,
                    itemName = summary.itemName,
                    status = statusValue,
                    remainingKm = summary.remainingKm,
                    remainingDays = summary.remainingDays,
                    kind = ReminderKind.Maintenance,
                )
            } else {
                null
            }
        }
    }
    // A null notice means the bike gets no insurance item.
    val insuranceItems = state.motorcycles.mapNotNull { bike ->
        val insuranceNotice = insuranceReminderNotice(state.insurancePolicies, bike.id, todayEpochDay)
            ?: return@mapNotNull null
        when (insuranceNotice) {
            InsuranceReminderNotice.DeleteStale -> {
                // This uses the policy with the latest expiry day that is on or before today. If
                // no such policy exists, the bike gets no item.
                val staleExpiredPolicy = compulsoryPoliciesForBike(state.insurancePolicies, bike.id)
                    .filter { it.expiresOnDay <= todayEpochDay }
                    .maxByOrNull { it.expiresOnDay }
                staleExpiredPolicy?.let { policy ->
                    MaintenanceReminderItem(
                        motorcycleName = bike.name,
                        itemName = "compulsory_traffic",
                        status = ProjectStatus.OVERDUE,
                        remainingKm = null,
                        remainingDays = insuranceDaysUntilExpiry(policy.expiresOnDay, todayEpochDay),
                        kind = ReminderKind.Insurance,
                        insuranceNotice = InsuranceReminderNotice.DeleteStale,
                    )
                }
            }
            else -> {
                // The other notices describe whichever policy selectDisplayedCompulsoryPolicy
                // picks. If it picks none, the bike gets no item.
                val displayedPolicy = selectDisplayedCompulsoryPolicy(
                    policies = state.insurancePolicies,
                    motorcycleId = bike.id,
                    todayEpochDay = todayEpochDay,
                ) ?: return@mapNotNull null
                MaintenanceReminderItem(
                    motorcycleName = bike.name,
                    itemName = "compulsory_traffic",
                    status = when (insuranceNotice) {
                        InsuranceReminderNotice.ExpiredRenew,
                        InsuranceReminderNotice.DeleteStale,
                        -> ProjectStatus.OVERDUE
                        InsuranceReminderNotice.RenewSoon -> ProjectStatus.SOON
                    },
                    remainingKm = null,
                    remainingDays = insuranceDaysUntilExpiry(displayedPolicy.expiresOnDay, todayEpochDay),
                    kind = ReminderKind.Insurance,
                    insuranceNotice = insuranceNotice,
                )
            }
        }
    }
    // Items are ordered by kind ordinal, then status ordinal, then fewer km left, then fewer days
    // left. A null value sorts last through Int.MAX_VALUE. For example, two maintenance items with
    // equal status and remainingKm 200 and null put the 200 km item first.
    return (maintenanceItems + insuranceItems).sortedWith(
        compareBy<MaintenanceReminderItem> { it.kind.ordinal }
            .thenBy { it.status.ordinal }
            .thenBy { it.remainingKm ?: Int.MAX_VALUE }
            .thenBy { it.remainingDays ?: Int.MAX_VALUE },
    )
}

/**
 * Items without a day count never qualify. Insurance items use the fixed
 * INSURANCE_RENEWAL_WINDOW_DAYS, while the others use the user's advance days. For example, with
 * an advance of 7 and 5 days left, the item qualifies.
 */
internal fun MaintenanceReminderItem.isDayTriggeredDue(reminderAdvanceDays: Int): Boolean {
    val days = remainingDays ?: return false
    return when (kind) {
        ReminderKind.Insurance -> days <= INSURANCE_RENEWAL_WINDOW_DAYS
        else -> days <= 0 || days <= reminderAdvanceDays
    }
}

internal fun shouldSkipReminder(
    force: Boolean,
    signature: String,
    lastSignature: String?,
    today: Long,
    lastDay: Long,
    items: List<MaintenanceReminderItem>,
    reminderAdvanceDays: Int,
): Boolean {
    // A forced run or a changed set of reminders always notifies. On the first run lastSignature
    // is null, so the signature check returns false before lastDay is used.
    if (force) return false
    if (lastSignature != signature) return false
    // For an unchanged signature the gap is 1 day if any item is day-triggered, and 3 days
    // otherwise. For example, with lastDay 100 and today 102, the item is skipped when nothing is
    // day-triggered (2 < 3) and shown when something is (2 >= 1).
    val minimumGap = if (items.any { it.isDayTriggeredDue(reminderAdvanceDays) }) 1L else 3L
    return today - lastDay < minimumGap
}

/**
 * Below Android 13 no runtime check is made. From 13 on, POST_NOTIFICATIONS must be granted.
 */
internal fun Context.canPostNotifications(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Insurance items show the localized title rather than the fixed key stored in itemName by
 * reminderItems.
 */
internal fun MaintenanceReminderItem.displayName(copy: AppCopy): String =
    if (kind == ReminderKind.Insurance) {
        copy.compulsoryInsuranceTitle()
    } else {
        itemName
    }

internal fun MaintenanceReminderItem.reminderText(copy: AppCopy, settings: AppSettings): String {
    val insuranceNotice = insuranceNotice
    // An insurance item with a notice gets one fixed sentence per notice. Anything else falls
    // through to the km and day text.
    if (kind == ReminderKind.Insurance && insuranceNotice != null) {
        return when (insuranceNotice) {
            InsuranceReminderNotice.RenewSoon -> copy.insuranceRenewSoonReminder()
            InsuranceReminderNotice.ExpiredRenew -> copy.insuranceExpiredRenewReminder()
            InsuranceReminderNotice.DeleteStale -> copy.insuranceDeleteStaleReminder()
        }
    }
    // A km value of zero or less reads as overdue with its sign flipped, so -150 gives "overdue
    // by" the formatted 150. Days follow the same rule. copy.t is given the Chinese and English
    // variants.
    val parts = buildList {
        remainingKm?.let { km ->
            add(
                if (km <= 0) {
                    copy.t("已超过 ${formatDistance(-km, settings)}", "overdue by ${formatDistance(-km, settings)}")
                } else {
                    copy.t("剩余 ${formatDistance(km, settings)}", "${formatDistance(km, settings)} left")
                },
            )
        }
        remainingDays?.let { days ->
            add(
                if (days <= 0) {
                    copy.t("已超过 ${-days} 天", "overdue by ${-days}d")
                } else {
                    copy.t("剩余 $days 天", "${days}d left")
                },
            )
        }
    }
    // If there is neither a km count nor a day count, the text falls back to "due soon".
    return parts.joinToString(" / ").ifBlank { copy.t("即将到期", "due soon") }
}
