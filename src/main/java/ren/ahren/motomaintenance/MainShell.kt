/*
 * Builds the main shell's navigation data and its user-facing strings. Each AppCopy extension
 * passes a Chinese text and an English text to t. The bottom navigation list fixes the tab order
 * as Home, Fuel, Maintenance, and the label list is derived from it, so the two always stay
 * aligned. Pager pages map one-to-one onto overview kinds, and saving an entry always leads back
 * to Home. Insurance, maintenance-status and fuel-economy strings live on AppCopy as extensions,
 * so callers get them through the same AppCopy instance they already hold.
 */
package ren.ahren.motomaintenance

/**
 * The order of this list is the tab order. Reordering items here also reorders the output of
 * mainBottomNavLabels, which maps this same list.
 */
internal fun mainBottomNavItems(copy: AppCopy): List<MainBottomNavItem> = listOf(
    MainBottomNavItem(page = MainPagerPage.Home, label = copy.homeTab),
    MainBottomNavItem(page = MainPagerPage.Fuel, label = copy.fuelTab),
    MainBottomNavItem(page = MainPagerPage.Maintenance, label = copy.maintenanceTab),
)

/**
 * Labels come straight from mainBottomNavItems, so with the three items the result is homeTab,
 * fuelTab, maintenanceTab, in that order.
 */
internal fun mainBottomNavLabels(copy: AppCopy): List<String> =
    mainBottomNavItems(copy).map { it.label }

/**
 * The when has no else branch, so a new MainPagerPage value will not compile until it is mapped
 * here to a VehicleOverviewKind.
 */
internal fun vehicleOverviewKind(page: MainPagerPage): VehicleOverviewKind = when (page) {
    MainPagerPage.Home -> VehicleOverviewKind.Home
    MainPagerPage.Fuel -> VehicleOverviewKind.Fuel
    MainPagerPage.Maintenance -> VehicleOverviewKind.Maintenance
}

/**
 * Returns Home no matter which entry route was just saved.
 */
internal fun pagerPageAfterEntrySave(): MainPagerPage = MainPagerPage.Home

/**
 * The Mileage title reuses logMileageCta, so the route title and the "Log mileage" action show the
 * same text. FuelMaintenance takes entryTab from AppCopy instead.
 */
internal fun entryRouteTitle(kind: EntryRouteKind, copy: AppCopy): String = when (kind) {
    EntryRouteKind.Mileage -> copy.logMileageCta()
    EntryRouteKind.FuelMaintenance -> copy.entryTab
}

internal fun AppCopy.recordThisServiceCta(): String = t(
    "记录本次保养",
    "Log this service",
)

internal fun AppCopy.compulsoryInsuranceTitle(): String = t(
    "交强险",
    "Compulsory insurance",
)

internal fun AppCopy.insuranceEmptyLabel(): String = t(
    "尚未添加交强险",
    "No compulsory insurance yet",
)

internal fun AppCopy.insuranceAddCta(): String = t(
    "添加",
    "Add",
)

internal fun AppCopy.insuranceRenewableLabel(): String = t(
    "可续保",
    "Renew soon",
)

internal fun AppCopy.insuranceExpiredLabel(): String = t(
    "已过期",
    "Expired",
)

internal fun AppCopy.insuranceActiveLabel(): String = t(
    "保障中",
    "In force",
)

internal fun AppCopy.insuranceEffectiveLabel(): String = t(
    "生效日",
    "Starts",
)

internal fun AppCopy.insuranceExpiresLabel(): String = t(
    "截至日",
    "Expires",
)

internal fun AppCopy.insurancePremiumLabel(): String = t(
    "金额",
    "Premium",
)

internal fun AppCopy.insuranceInsurerLabel(): String = t(
    "保险公司",
    "Insurer",
)

internal fun AppCopy.insurancePolicyNumberLabel(): String = t(
    "保单号",
    "Policy no.",
)

internal fun AppCopy.insurancePrivacyTitle(): String = t(
    "保单仅保存在本机",
    "Policy file stays on this device",
)

internal fun AppCopy.insurancePrivacyBody(): String = t(
    "为保护隐私，保单文件仅保存在本机，不会云同步。更换手机或清除数据后需重新添加。",
    "For your privacy, the policy file stays on this device and is not cloud-synced. You'll need to re-add it after switching phones or clearing app data.",
)

internal fun AppCopy.insurancePrivacyOk(): String = t(
    "知道了",
    "Got it",
)

internal fun AppCopy.insurancePrivacyDontAsk(): String = t(
    "不再提示",
    "Don't ask again",
)

/**
 * Each InsuranceFormError case has its own message. DateOrder is the case where the expiry date is
 * earlier than the start date.
 */
internal fun AppCopy.insuranceFormError(error: InsuranceFormError): String = when (error) {
    InsuranceFormError.Insurer -> t("请输入保险公司。", "Enter an insurer name.")
    InsuranceFormError.PolicyNumber -> t("请输入保单号。", "Enter a policy number.")
    InsuranceFormError.Amount -> t("请输入有效金额。", "Enter a valid premium.")
    InsuranceFormError.DateOrder -> t("截至日不能早于生效日。", "Expiry cannot be before the start date.")
}

internal fun AppCopy.insuranceAttachmentCopyFailed(): String = t(
    "保单文件未能保存到本机，请重试。",
    "Could not save the policy file on this device. Try again.",
)

internal fun AppCopy.insuranceShareCta(): String = t(
    "分享",
    "Share",
)

internal fun AppCopy.insurancePreviewCloseLabel(): String = t(
    "关闭预览",
    "Close preview",
)

internal fun AppCopy.insuranceOpenAttachmentFailed(): String = t(
    "无法打开保单文件。",
    "Could not open the policy file.",
)

/**
 * The four statuses map onto four separate label functions. Upcoming uses insuranceUpcomingLabel,
 * which is declared further down; declaration order does not matter for top-level functions.
 */
internal fun AppCopy.insuranceStatusLabel(status: InsuranceStatus): String = when (status) {
    InsuranceStatus.Upcoming -> insuranceUpcomingLabel()
    InsuranceStatus.Active -> insuranceActiveLabel()
    InsuranceStatus.Renewable -> insuranceRenewableLabel()
    InsuranceStatus.Expired -> insuranceExpiredLabel()
}

internal fun AppCopy.insuranceUpcomingLabel(): String = t(
    "即将生效",
    "Starts soon",
)

internal fun AppCopy.insuranceAddRenewalCta(): String = t(
    "添加续保保单",
    "Add renewal policy",
)

/**
 * The count of one is written into both texts and is not a parameter.
 */
internal fun AppCopy.insuranceOtherPolicyLabel(): String = t(
    "另有1份保单",
    "1 other policy",
)

internal fun AppCopy.insuranceDeleteStaleReminder(): String = t(
    "上一份保单已过期，删除后只保留现行保单",
    "The previous policy has expired. Delete it and keep only the current policy.",
)

internal fun AppCopy.insuranceRenewSoonReminder(): String = t(
    "交强险即将到期，请尽快续保",
    "Compulsory insurance expires soon. Renew it.",
)

internal fun AppCopy.insuranceExpiredRenewReminder(): String = t(
    "交强险已过期，请尽快续保",
    "Compulsory insurance has expired. Renew it.",
)

internal fun AppCopy.insuranceDeletePolicyCta(): String = t(
    "删除保单",
    "Delete policy",
)

internal fun AppCopy.insuranceDeletePolicyConfirm(): String = t(
    "删除这份保单？删除后不可恢复",
    "Delete this policy? This cannot be undone.",
)

/**
 * Only the message states the limit of 2 policies. No check on the number of saved policies
 * happens here.
 */
internal fun AppCopy.insurancePolicyLimitMessage(): String = t(
    "最多保存2份保单，请先删除过期的一份",
    "You can save at most 2 policies. Delete an expired one first.",
)

/**
 * This body is paired with insuranceRealignExpiryConfirm and insuranceRealignExpiryKeep, which
 * give the two choices for the same prompt.
 */
internal fun AppCopy.insuranceRealignExpiryBody(): String = t(
    "是否重新对齐＋1 年",
    "Realign the expiry to one year after the start date?",
)

internal fun AppCopy.insuranceRealignExpiryConfirm(): String = t(
    "重新对齐",
    "Realign",
)

internal fun AppCopy.insuranceRealignExpiryKeep(): String = t(
    "保持当前",
    "Keep current",
)

/**
 * The distance string is inserted as given into both texts. Any unit or number formatting must
 * already be part of the caller's string.
 */
internal fun AppCopy.dueAtMileageLabel(distance: String): String = t(
    "下次于 $distance",
    "Due at $distance",
)

/**
 * The branches are tested in order, so overdue wins over dueSoon, and dueSoon wins over empty. For
 * example, overdue=true with dueSoon=true yields the "Overdue" pair, and all three false falls
 * through to "Not due".
 */
internal fun AppCopy.maintenanceStatusChip(
    overdue: Boolean,
    dueSoon: Boolean,
    empty: Boolean,
): String = when {
    overdue -> t("已逾期", "Overdue")
    dueSoon -> t("即将到期", "Due soon")
    empty -> t("暂无项目", "no items")
    else -> t("未到期", "Not due")
}

internal fun AppCopy.recentFuelCardTitle(): String = t(
    "最近油耗",
    "Recent fuel use",
)

internal fun AppCopy.segmentFuelLabel(): String = t(
    "本段油耗",
    "This tank",
)

internal fun AppCopy.costPerKmLabel(): String = t(
    "每公里油费",
    "Cost per km",
)

internal fun AppCopy.fullTankBasisLabel(): String = t(
    "按最近满箱计算",
    "From latest full tank",
)

internal fun AppCopy.monthlyMaintenanceFeeLabel(): String = t(
    "本月保养费",
    "Service this month",
)

internal fun AppCopy.monthlyFuelFeeLabel(): String = t(
    "本月油费",
    "Fuel this month",
)

/**
 * Both language texts are the same "+". Screen readers get the wording from
 * fabCollapsedContentDescription.
 */
internal fun AppCopy.fabCollapsedLabel(): String = t("+", "+")

internal fun AppCopy.fabCollapsedContentDescription(): String = t("添加", "Add")

internal fun AppCopy.fabReachHint(): String = t(
    "长按后可上下拖动调整位置",
    "Long-press, then drag up or down to reposition",
)

/**
 * entryRouteTitle also uses this text as the Mileage route title, so changing it renames both
 * places.
 */
internal fun AppCopy.logMileageCta(): String = t(
    "记里程",
    "Log mileage",
)

internal fun AppCopy.mileageOnlyTag(): String = t(
    "仅里程",
    "Mileage only",
)

internal fun AppCopy.pendingMileageTitle(): String = t(
    "待补全的里程",
    "Unfinished mileage",
)

/**
 * Explains the pending-mileage list headed by pendingMileageTitle. useThisMileageCta,
 * completeAsFuelCta and completeAsServiceCta are the actions on its rows.
 */
internal fun AppCopy.pendingMileageHint(): String = t(
    "刚才只记了里程？点选一条，自动填入并补全加油或保养。",
    "Just logged mileage? Pick a row to autofill and finish as fuel or service.",
)

internal fun AppCopy.useThisMileageCta(): String = t(
    "使用这条",
    "Use this",
)

internal fun AppCopy.completeAsFuelCta(): String = t(
    "补加油",
    "Add fuel",
)

internal fun AppCopy.completeAsServiceCta(): String = t(
    "补保养",
    "Add service",
)

internal fun AppCopy.mileageSavedNotice(): String = t(
    "已记里程",
    "Saved mileage",
)

internal fun AppCopy.fuelGapHint(): String = t(
    "有一段因漏记未计入，可补记或忽略",
    "A stretch was skipped because of a missed fill. Catch it up or ignore it.",
)

internal fun AppCopy.noFuelAverageTitle(): String = t(
    "暂无油耗均值",
    "Not enough fill-ups yet",
)

internal fun AppCopy.fuelSampleHint(): String = t(
    "满箱记录还少，再记几次加油后可算",
    "Need more full-tank records to calculate",
)

internal fun AppCopy.goLogFuelCta(): String = t(
    "去记加油",
    "Log fuel",
)

internal fun AppCopy.noIntervalEconomyTitle(): String = t(
    "还算不出区间油耗",
    "Can't calculate interval economy yet",
)

internal fun AppCopy.intervalSampleHint(): String = t(
    "样本不够，满箱连续记录不足",
    "Not enough consecutive full-tank records",
)

internal fun AppCopy.ignoreFuelSegmentCta(): String = t(
    "忽略此段",
    "Ignore this stretch",
)

/**
 * Confirmation text for ignoreFuelSegmentCta. The matching unignoreFuelSegmentConfirmMessage
 * covers the reverse action.
 */
internal fun AppCopy.ignoreFuelSegmentConfirmMessage(): String = t(
    "忽略后这段不计入油耗平均。",
    "This stretch will be left out of fuel economy.",
)

internal fun AppCopy.unignoreFuelSegmentCta(): String = t(
    "取消忽略",
    "Undo ignore",
)

internal fun AppCopy.fuelIgnoredCardActionsTitle(): String = t(
    "选择操作",
    "Choose an action",
)

internal fun AppCopy.ignoredFuelSegmentLabel(): String = t(
    "已忽略此段",
    "This stretch is ignored",
)

/**
 * Confirmation text for unignoreFuelSegmentCta, shown for a stretch that ignoredFuelSegmentLabel
 * marks as ignored.
 */
internal fun AppCopy.unignoreFuelSegmentConfirmMessage(): String = t(
    "取消忽略后，这段会按满箱规则重新计算。",
    "After undoing ignore, this stretch is scored again using the full-tank rules.",
)

/**
 * The range string is inserted verbatim into both texts, so the caller must format the catch-up
 * window.
 */
internal fun AppCopy.fuelCatchUpWindowHint(range: String): String = t(
    "补记区间 $range",
    "Catch up $range",
)

internal fun AppCopy.catchUpFuelCta(): String = t(
    "补记",
    "Catch up",
)

/**
 * A short tag with no arguments; it reads the same wherever it is placed.
 */
internal fun AppCopy.estimatedFieldLabel(): String = t(
    "估计",
    "Estimated",
)
