package ren.ahren.motomaintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** How many records the Home page lists under its recent heading. */
internal const val HOME_RECENT_RECORD_LIMIT = 3

/**
 * The newest fuel, service and mileage records of one bike as Home rows, newest first. Each row
 * opens the page that lists its kind; a mileage jot stays on Home.
 */
internal fun homeRecentRecords(
    fuelRecords: List<FuelRecord>,
    records: List<MaintenanceRecord>,
    mileageRecords: List<MileageRecord>,
    copy: AppCopy,
    settings: AppSettings,
    limit: Int = HOME_RECENT_RECORD_LIMIT,
): List<HomeRecentRecord> = (
    fuelRecords.map {
        HomeRecentRecord(
            id = "fuel-${it.id}", kind = HomeRecentKind.Fuel, createdAt = it.createdAt,
            title = copy.t(HomeCopy.ZH_FUEL_RECORD, "Fuel"),
            detail = "${formatVolume(it.liters, settings)} · ${formatMoney(it.totalPrice, it.currency)}",
            dateText = formatDate(it.createdAt, settings), opensPage = MainPagerPage.Fuel,
        )
    } + records.map {
        HomeRecentRecord(
            id = "maintenance-${it.id}", kind = HomeRecentKind.Maintenance, createdAt = it.createdAt,
            title = copy.maintenanceItemsSummary(it.resolvedItemNames()),
            detail = "${formatDistance(it.mileageKm, settings)} · ${formatMoney(it.partsCost + it.laborCost, it.currency)}",
            dateText = formatDate(it.createdAt, settings), opensPage = MainPagerPage.Maintenance,
        )
    } + mileageRecords.map {
        HomeRecentRecord(
            id = "mileage-${it.id}", kind = HomeRecentKind.Mileage, createdAt = it.createdAt,
            title = copy.mileageOnlyTag(), detail = formatDistance(it.mileageKm, settings),
            dateText = formatDate(it.createdAt, settings), opensPage = MainPagerPage.Home,
        )
    }
    ).sortedByDescending { it.createdAt }.take(limit)

/**
 * The fuel figures of one bike for Home: the counted average, the newest counted cost per
 * distance, and this month's fuel and service spend in the settings' currency ("--" for a month
 * with no record).
 */
internal fun homeFuelDashboard(
    fuelNewestFirst: List<FuelRecord>,
    mileageRecords: List<MileageRecord>,
    ignoredSegments: List<IgnoredFuelSegment>,
    records: List<MaintenanceRecord>,
    copy: AppCopy,
    settings: AppSettings,
    nowMillis: Long,
): HomeFuelDashboard {
    val segments = buildFuelSegments(fuelNewestFirst, mileageRecords, ignoredSegments)
    val points = countedFuelTrendPoints(segments)
    val reading = fuelAverageReading(
        countedPoints = points,
        hasFuelRecords = fuelNewestFirst.isNotEmpty(),
        averageLPer100Km = countedFuelAverageLPer100Km(points),
        copy = copy,
        settings = settings,
    )
    val (year, month) = currentCalendarYearMonth(nowMillis)
    return HomeFuelDashboard(
        economyValue = reading.value,
        economyUnit = reading.unit,
        costPerDistance = points.maxByOrNull { it.createdAt }
            ?.let { formatDisplayedCostPerDistance(it, settings) } ?: ABSENT_READING,
        monthlyFuel = formatMoneyOrAbsent(
            homeMonthlyFuelSpend(fuelNewestFirst, settings.currency, nowMillis), settings,
            hasFuelRecordInCalendarMonth(fuelNewestFirst, year, month),
        ),
        monthlyMaintenance = formatMoneyOrAbsent(
            homeMonthlyMaintenanceSpend(records, settings.currency, nowMillis), settings,
            hasMaintenanceRecordInCalendarMonth(records, year, month),
        ),
        hasSegment = segments.isNotEmpty(),
        recentGap = newestFuelSegmentIsGap(segments),
    )
}

/**
 * What the Home insurance card offers for a further policy: nothing without a policy (the empty
 * state has its own add button), an add button while the bike is below the limit, else the limit.
 */
internal fun insuranceRenewalAction(
    policies: List<InsurancePolicy>,
    motorcycleId: String?,
    todayEpochDay: Long,
): InsuranceRenewalAction = when {
    selectDisplayedCompulsoryPolicy(policies, motorcycleId, todayEpochDay) == null -> InsuranceRenewalAction.Hidden
    canAddCompulsoryPolicy(policies, motorcycleId) -> InsuranceRenewalAction.Add
    else -> InsuranceRenewalAction.LimitReached
}

/** Opens the insurance overlay on [screen]. */
internal fun openInsuranceEditor(app: AppStateHolders, screen: InsuranceEditorScreen) {
    app.insuranceEditorScreen.value = screen
    app.overlay.value = OverlayContent.Insurance
}

/**
 * Home: the overview of the selected bike (mileage, items, service total, average fuel), the due
 * warning, this month's spend beside last month's, the fuel summary card where shown, the
 * compulsory insurance card and the recent records.
 */
@Composable
internal fun HomePage(app: AppStateHolders) {
    val bike = app.selectedMotorcycle ?: return
    val copy = app.copy
    val settings = app.appSettings.value
    val now = System.currentTimeMillis()
    val fuel = app.fuelRecords.filter { it.motorcycleId == bike.id }.sortedByDescending { it.createdAt }
    val records = app.records.filter { it.motorcycleId == bike.id }
    val mileage = app.mileageRecords.filter { it.motorcycleId == bike.id }
    val dashboard = homeFuelDashboard(fuel, mileage, app.ignoredFuelSegments, records, copy, settings, now)
    val items = maintenanceProjectSummaries(records, bike.currentMileageKm, now)
    val dueCount = reminderItems(AppState(listOf(bike), records, fuel, bike.id), settings, now)
        .count { it.kind == ReminderKind.Maintenance }
    val (year, month) = currentCalendarYearMonth(now)
    val (lastYear, lastMonth) = previousCalendarMonth(year, month)
    val openFuel = { openFuelCard(app, fuel.maxByOrNull { it.createdAt }?.id) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                HomeMetric(copy.currentMileageMetric, formatDistance(bike.currentMileageKm, settings))
                HomeMetric(copy.maintenanceProjectsMetric, "${items.size} ${copy.itemUnit}")
                HomeMetric(
                    copy.maintenanceTotalMetric,
                    formatMoney(records.filter { it.currency == settings.currency }.sumOf { it.partsCost + it.laborCost }, settings),
                )
                HomeMetric(
                    copy.averageFuelMetric,
                    "${dashboard.economyValue} ${dashboard.economyUnit}".trim(),
                    Modifier.clickable(onClick = openFuel),
                )
            }
        }
        if (dueCount > 0) {
            Text(
                copy.dueWarning(dueCount),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.clickable { app.pagerPage.value = MainPagerPage.Maintenance },
            )
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                val otherFuel = fuel.count { it.currency != settings.currency && recordFallsInCalendarMonth(it.createdAt, year, month) }
                val otherService = records.count { it.currency != settings.currency && recordFallsInCalendarMonth(it.createdAt, year, month) }
                HomeMetric(copy.monthlyFuelFeeLabel(), dashboard.monthlyFuel, micro = otherCurrencyMicro(otherFuel, copy))
                HomeMetric(
                    copy.t("上月油费", "Fuel last month"),
                    formatMoneyOrAbsent(
                        homePreviousMonthFuelSpend(fuel, settings.currency, now), settings,
                        hasFuelRecordInCalendarMonth(fuel, lastYear, lastMonth),
                    ),
                )
                HomeMetric(copy.monthlyMaintenanceFeeLabel(), dashboard.monthlyMaintenance, micro = otherCurrencyMicro(otherService, copy))
            }
        }
        if (showsHomeFuelSummaryCard() && dashboard.hasSegment) {
            Card(modifier = Modifier.fillMaxWidth().clickable(onClick = openFuel)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(copy.recentFuelCardTitle(), fontWeight = FontWeight.SemiBold)
                    Text("${dashboard.economyValue} ${dashboard.economyUnit}", style = MaterialTheme.typography.titleLarge)
                    Text("${copy.costPerKmLabel()} ${dashboard.costPerDistance}", style = MaterialTheme.typography.bodySmall)
                    Text(if (dashboard.recentGap) copy.fuelGapHint() else copy.fullTankBasisLabel(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        HomeInsuranceCard(app, bike)
        val recent = homeRecentRecords(fuel, records, mileage, copy, settings)
        if (recent.isNotEmpty()) {
            Text(copy.t(HomeCopy.ZH_RECENT_RECORDS, "Recent records"), fontWeight = FontWeight.SemiBold)
            recent.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { app.pagerState?.let { app.coroutineScope.launch(block = ScrollToOpensPageAction(it, row)) } }.padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(row.title, style = MaterialTheme.typography.bodyMedium)
                        Text(row.detail, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(row.dateText, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Room for the add button over the page's end.
        Spacer(modifier = Modifier.height(88.dp))
    }
}

/** One labelled figure of a Home card, with an optional small line under it. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.HomeMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    micro: String? = null,
) {
    Column(modifier = modifier.weight(1f)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        if (micro != null) Text(micro, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The compulsory insurance card: the displayed policy with its status, dates and premium, the
 * reminder notice, the other-policy and renewal actions; or the empty label with an add button.
 */
@Composable
private fun HomeInsuranceCard(app: AppStateHolders, bike: Motorcycle) {
    val copy = app.copy
    val settings = app.appSettings.value
    val today = localEpochDay()
    val policies = app.insurancePolicies
    val presentation = homeInsurancePresentation(policies, bike.id, today)
    val policy = presentation.policy
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = policy != null) {
            openInsuranceEditor(app, initialInsuranceEditorScreen(policies, bike.id, today))
        },
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(copy.compulsoryInsuranceTitle(), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (policy != null) Text(copy.insuranceStatusLabel(insuranceStatus(policy, today)))
            }
            if (policy == null) {
                Text(copy.insuranceEmptyLabel(), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { openInsuranceEditor(app, initialInsuranceEditorScreen(policies, bike.id, today)) }) {
                    Text(copy.insuranceAddCta())
                }
            } else {
                HomeInsurancePolicyLines(app, bike, policy, presentation, today)
            }
        }
    }
}

/** The displayed policy's lines on the Home insurance card, with its notice and actions. */
@Composable
private fun HomeInsurancePolicyLines(
    app: AppStateHolders,
    bike: Motorcycle,
    policy: InsurancePolicy,
    presentation: HomeInsurancePresentation,
    today: Long,
) {
    val copy = app.copy
    val settings = app.appSettings.value
    val policies = app.insurancePolicies
    Text(policy.insurerName, style = MaterialTheme.typography.bodyMedium)
    Text(
        "${copy.insuranceEffectiveLabel()} ${formatDate(epochDayToLocalNoonMillis(policy.effectiveOnDay), settings)} · " +
            "${copy.insuranceExpiresLabel()} ${formatDate(epochDayToLocalNoonMillis(policy.expiresOnDay), settings)}",
        style = MaterialTheme.typography.bodySmall,
    )
    Text("${copy.insurancePremiumLabel()} ${formatMoney(policy.premiumAmount, policy.currency)}", style = MaterialTheme.typography.bodySmall)
    val notice = when (insuranceReminderNotice(policies, bike.id, today)) {
        InsuranceReminderNotice.RenewSoon -> copy.insuranceRenewSoonReminder()
        InsuranceReminderNotice.ExpiredRenew -> copy.insuranceExpiredRenewReminder()
        InsuranceReminderNotice.DeleteStale ->
            if (presentation.deleteStaleOnCard) copy.insuranceDeleteStaleReminder() else null
        null -> null
    }
    if (notice != null) Text(notice, color = StatusWarningColor, style = MaterialTheme.typography.bodySmall)
    if (presentation.hasAnotherPolicy) {
        TextButton(onClick = { openInsuranceEditor(app, InsuranceEditorScreen.List) }) {
            Text(copy.insuranceOtherPolicyLabel())
        }
    }
    when (insuranceRenewalAction(policies, bike.id, today)) {
        InsuranceRenewalAction.Add ->
            TextButton(onClick = { openInsuranceEditor(app, InsuranceEditorScreen.Create) }) {
                Text(copy.insuranceAddRenewalCta())
            }
        InsuranceRenewalAction.LimitReached ->
            Text(copy.insurancePolicyLimitMessage(), style = MaterialTheme.typography.bodySmall)
        InsuranceRenewalAction.Hidden -> Unit
    }
}
