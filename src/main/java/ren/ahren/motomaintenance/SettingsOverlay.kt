package ren.ahren.motomaintenance

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Layout values of the settings sheet and the legal pages. */
private val settingsSheetChrome = SettingsSheetChrome(
    sectionSpacingDp = 12,
    horizontalInsetDp = 20,
    contentVerticalInsetDp = 16,
    headerVerticalInsetDp = 8,
    sectionPaddingDp = 16,
    sectionItemSpacingDp = 8,
    sectionTonalElevationDp = 1,
    usesBackgroundContainer = true,
)

/** Reminder advance steps: one tap moves the distance by 50 km, the days by one. */
private const val REMINDER_ADVANCE_KM_STEP = 50
private const val REMINDER_ADVANCE_DAYS_STEP = 1

internal fun AppCopy.settingsTitle(): String = t("设置", "Settings")

/**
 * The settings sheet: language, the locale pickers (region, currency, units, date format; only where
 * [showsSettingsLocalePickers] allows), theme, maintenance reminders and the bike summary. Each change
 * is stored at once and applies to texts, units and the theme; a reminder change reschedules the
 * daily check.
 */
@Composable
internal fun SettingsOverlay(app: AppStateHolders) {
    val copy = app.copy
    val settings = app.appSettings.value
    val close = { app.overlay.value = null }
    val update = { next: AppSettings ->
        app.updateSettings(next)
        // saveSettings clamps the reminder advances; the sheet shows what was stored.
        app.appSettings.value = MaintenanceStorage.loadSettings(app.context, next)
        if (next.maintenanceRemindersEnabled != settings.maintenanceRemindersEnabled ||
            next.reminderAdvanceKm != settings.reminderAdvanceKm ||
            next.reminderAdvanceDays != settings.reminderAdvanceDays
        ) {
            app.coroutineScope.launch {
                scheduleReminders(app.context, app.privacyConsentAccepted, app.appSettings)
            }
        }
    }
    SettingsPage(title = copy.settingsTitle(), copy = copy, onClose = close) {
        SettingsChoiceSection(copy.t("语言", "Language"), Icons.Rounded.Language, AppLanguage.entries, settings.language, 3,
            { it.label(copy) }) { update(settings.copy(language = it)) }
        if (showsSettingsLocalePickers(app.isOverseasBuild)) {
            DialogSection(title = copy.t("地区", "Region"), icon = Icons.Rounded.Public) {
                SettingsChipGrid(AppRegion.entries, settings.region, 2, { update(settings.withRegion(it)) }) { it.label(copy) }
                Text(copy.regionChipHint(), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            SettingsChoiceSection(copy.t("币种", "Currency"), Icons.Rounded.Payments, CurrencyUnit.entries, settings.currency, 2,
                { it.label() }) { update(settings.copy(currency = it)) }
            SettingsChoiceSection(copy.t("距离单位", "Distance"), Icons.Rounded.Straighten, DistanceUnit.entries,
                settings.distanceUnit, 2, { it.label() }) { update(settings.copy(distanceUnit = it)) }
            SettingsChoiceSection(copy.t("容量单位", "Volume"), Icons.Rounded.WaterDrop, VolumeUnit.entries,
                settings.volumeUnit, 3, { it.label() }) { update(settings.copy(volumeUnit = it)) }
            SettingsChoiceSection(copy.t("油耗单位", "Fuel economy"), Icons.Rounded.LocalGasStation, FuelEconomyUnit.entries,
                settings.fuelEconomyUnit, 2, { it.label() }) { update(settings.copy(fuelEconomyUnit = it)) }
            SettingsChoiceSection(copy.t("日期格式", "Date format"), Icons.Rounded.CalendarMonth, DateFormatPattern.entries,
                settings.dateFormat, 3, { it.label() }) { update(settings.copy(dateFormat = it)) }
        }
        SettingsChoiceSection(copy.themeAction, Icons.Rounded.DarkMode, ThemePreference.entries, settings.theme, 3,
            { it.label(copy) }) { update(settings.copy(theme = it)) }
        DialogSection(title = copy.t("提醒", "Reminders"), icon = Icons.Rounded.NotificationsActive) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().toggleable(
                    value = settings.maintenanceRemindersEnabled,
                    role = Role.Switch,
                    onValueChange = { update(settings.copy(maintenanceRemindersEnabled = it)) },
                ),
            ) {
                Text(copy.t("保养到期提醒", "Maintenance due reminders"), modifier = Modifier.weight(1f))
                Switch(checked = settings.maintenanceRemindersEnabled, onCheckedChange = null)
            }
            SettingsStepper(
                label = copy.t("提前里程", "Distance ahead"),
                value = formatDistance(settings.reminderAdvanceKm, settings),
                enabled = settings.maintenanceRemindersEnabled,
                onStep = { sign -> update(settings.copy(reminderAdvanceKm = settings.reminderAdvanceKm + sign * REMINDER_ADVANCE_KM_STEP)) },
            )
            SettingsStepper(
                label = copy.t("提前天数", "Days ahead"),
                value = copy.t("${settings.reminderAdvanceDays} 天", "${settings.reminderAdvanceDays} days"),
                enabled = settings.maintenanceRemindersEnabled,
                onStep = { sign -> update(settings.copy(reminderAdvanceDays = settings.reminderAdvanceDays + sign * REMINDER_ADVANCE_DAYS_STEP)) },
            )
        }
        BikeSummarySection(app)
    }
}

/**
 * The legal pages from the header: the privacy policy or the user agreement
 * ([MarketHooks.legalSections]), then the market's filing section, whose links open the query pages.
 */
@Composable
internal fun LegalOverlay(app: AppStateHolders) {
    val copy = app.copy
    var document by remember { mutableStateOf(LegalDocument.PRIVACY_POLICY) }
    SettingsPage(title = copy.legalAction, copy = copy, onClose = { app.legalOpen.value = false }) {
        SettingsChipGrid(LegalDocument.entries, document, 2, { document = it }) {
            if (it == LegalDocument.PRIVACY_POLICY) copy.privacyPolicy else copy.userAgreement
        }
        DialogSection(
            title = if (document == LegalDocument.PRIVACY_POLICY) copy.privacyPolicy else copy.userAgreement,
            icon = Icons.Rounded.Description,
        ) {
            app.marketHooks.legalSections(document, copy).forEach { (heading, body) ->
                Text(heading, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(body, style = MaterialTheme.typography.bodyMedium)
            }
        }
        app.marketHooks.filingSection?.invoke(copy)
    }
}

/** A full-screen page of scrolling sections under a fixed title bar with a close control; back closes it too. */
@Composable
private fun SettingsPage(title: String, copy: AppCopy, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val chrome = settingsSheetChrome
    BackHandler(onBack = onClose)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = if (chrome.usesBackgroundContainer) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = chrome.horizontalInsetDp.dp)) {
            Column(Modifier.padding(vertical = chrome.headerVerticalInsetDp.dp)) {
                EntryRouteTopBar(copy = copy, onClose = onClose, title = title)
            }
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(bottom = chrome.contentVerticalInsetDp.dp),
                verticalArrangement = Arrangement.spacedBy(chrome.sectionSpacingDp.dp),
                content = content,
            )
        }
    }
}

@Composable
private fun <T> SettingsChoiceSection(
    title: String,
    icon: ImageVector,
    options: List<T>,
    selected: T,
    columns: Int,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    DialogSection(title = title, icon = icon) {
        SettingsChipGrid(options = options, selected = selected, columns = columns, onSelect = onSelect, label = label)
    }
}

/** A value between minus and plus buttons; [onStep] gets -1 or +1. */
@Composable
private fun SettingsStepper(label: String, value: String, enabled: Boolean, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f))
        IconButton(onClick = { onStep(-1) }, enabled = enabled) { SettingsRemoveIcon() }
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        IconButton(onClick = { onStep(1) }, enabled = enabled) { SettingsAddIcon() }
    }
}
