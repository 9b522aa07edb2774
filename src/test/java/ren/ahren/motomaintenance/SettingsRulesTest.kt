/*
 * Runs under Robolectric to check the rules below the settings screens: how stored settings
 * resolve for each build, how storage clamps reminder advances, when a repeated reminder is
 * skipped, what gates a notification and what title it gets, and how the bike summary text and its
 * failure messages are written. Storage and the notification service both go through the
 * Robolectric application context, and the read-only global settings serve as the shared fixture.
 */
package ren.ahren.motomaintenance

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings, reminder and bike summary rules that the settings screens rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * The Robolectric application context, used for storage and for the notification service.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Starts from defaultAppSettings(true) and changes four fields, so each resolution shows which
     * fields survive.
     */
    private val global = defaultAppSettings(true).copy(
        currency = CurrencyUnit.GBP,
        distanceUnit = DistanceUnit.MILE,
        dateFormat = DateFormatPattern.DMY,
        theme = ThemePreference.DARK,
    )

    @Test
    fun domesticBuildRelocksTheLocaleWhileOverseasKeepsWhatWasStored() {
        // The overseas build returns the stored settings unchanged.
        assertEquals(global, resolveAppSettings(global, isOverseasBuild = true))
        val domestic = resolveAppSettings(global, isOverseasBuild = false)
        // The domestic build falls back to defaultAppSettings(false) and keeps only language and
        // theme: GBP, miles and day-month-year are dropped.
        assertEquals(defaultAppSettings(false).copy(language = AppLanguage.ENGLISH, theme = ThemePreference.DARK), domestic)
        // Region alone keeps the units the user chose.
        assertEquals(global.copy(region = AppRegion.CHINA), global.withRegion(AppRegion.CHINA))
    }

    @Test
    fun storedReminderAdvancesAreClampedBothWays() {
        // Both advances are out of range: 0 km is too low and 999 days too high.
        MaintenanceStorage.saveSettings(context, global.copy(reminderAdvanceKm = 0, reminderAdvanceDays = 999))
        val loaded = MaintenanceStorage.loadSettings(context, defaultAppSettings(false))
        // They come back raised to 50 km and lowered to 180 days, and every other field
        // round-trips unchanged.
        assertEquals(global.copy(reminderAdvanceKm = 50, reminderAdvanceDays = 180), loaded)
    }

    @Test
    fun sameItemsAreSkippedOnlyWithinTheirGap() {
        // An item due by days (3 left) with no distance given.
        val dayDue = MaintenanceReminderItem("A", "oil", ProjectStatus.SOON, null, 3, ReminderKind.Maintenance)
        val kmDue = dayDue.copy(remainingDays = null, remainingKm = 100)
        // With no previous signature, a reminder is never skipped.
        assertFalse(shouldSkipReminder(false, "s", null, 10, Long.MIN_VALUE, listOf(dayDue), 7))
        // A changed set of items ("s2" against the stored "s") is sent even on the same day.
        assertFalse(shouldSkipReminder(false, "s2", "s", 10, 10, listOf(dayDue), 7))
        // A true first argument sends even an unchanged set on the same day.
        assertFalse(shouldSkipReminder(true, "s", "s", 10, 10, listOf(dayDue), 7))
        // The same items on the same day are skipped.
        assertTrue(shouldSkipReminder(false, "s", "s", 10, 10, listOf(dayDue), 7))
        // The next day is sent, because a day-triggered item gives a gap of one day.
        assertFalse(shouldSkipReminder(false, "s", "s", 11, 10, listOf(dayDue), 7))
        // Without a day-triggered item the gap is three days.
        assertTrue(shouldSkipReminder(false, "s", "s", 12, 10, listOf(kmDue), 7))
        // 13 - 10 = 3 reaches the three-day gap, so this one is sent.
        assertFalse(shouldSkipReminder(false, "s", "s", 13, 10, listOf(kmDue), 7))
    }

    @Test
    fun noNotificationWithoutPermissionOrWithRemindersOff() {
        // The bike is at 10,000 km and oil was done at 5,000 km every 3,000 km, so it fell due at
        // 8,000 km and is overdue now.
        val state = AppState(
            listOf(Motorcycle("b1", "A", "", 10_000, 0)),
            listOf(MaintenanceRecord("r1", "b1", "oil", 5_000, 3_000, null, "", System.currentTimeMillis())),
            emptyList(),
            "b1",
        )
        val settings = defaultAppSettings(false)
        // The shadow records every notification that is posted.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
        // POST_NOTIFICATIONS has not been granted yet, so nothing is posted.
        MaintenanceReminderService.checkAndNotify(context, settings, true, state)
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With permission but reminders turned off, still nothing is posted.
        MaintenanceReminderService.checkAndNotify(context, settings.copy(maintenanceRemindersEnabled = false), true, state)
        assertTrue(notifications.allNotifications.isEmpty())
        MaintenanceReminderService.checkAndNotify(context, settings, true, state)
        // With permission and reminders on, the one overdue item gives exactly one notification.
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun notificationTitleFollowsTheKindsDue() {
        val oil = MaintenanceReminderItem("A", "oil", ProjectStatus.SOON, 100, null, ReminderKind.Maintenance)
        val insurance = oil.copy(kind = ReminderKind.Insurance, insuranceNotice = InsuranceReminderNotice.RenewSoon)
        // One maintenance item gives the plain title, two give the count through dueWarning,
        // insurance alone gives the renewal title, and a mix gives the general one.
        assertEquals("Maintenance reminder", reminderNotificationTitle(listOf(oil), EnglishCopy))
        assertEquals(EnglishCopy.dueWarning(2), reminderNotificationTitle(listOf(oil, oil), EnglishCopy))
        assertEquals("Insurance renewal", reminderNotificationTitle(listOf(insurance, insurance), EnglishCopy))
        assertEquals("Items due", reminderNotificationTitle(listOf(oil, insurance), EnglishCopy))
    }

    @Test
    fun bikeSummaryIsWrittenInTheSettingsUnitsAndDateFormat() {
        // UTC makes the export time format the same on any machine: 1,700,000,000,000 ms is
        // 2023-11-14 22:13 UTC.
        val utc = TimeZone.getTimeZone("UTC")
        // The model is blank, so the title shows only "CB400". 16,093 km ÷ 1.609344 ≈ 9,999.7 mi.
        val bike = Motorcycle("b1", "CB400", " ", 16_093, 0)
        // r2 belongs to another bike and is left out. r1's 8,047 km becomes 5,000.2 mi, and its
        // zero parts cost adds no cost to the line.
        val records = listOf(
            MaintenanceRecord("r1", "b1", "Oil", 8_047, null, null, "", 1_700_000_000_000L, partsCost = 0.0),
            MaintenanceRecord("r2", "other", "Chain", 1_000, null, null, "", 1_700_000_000_000L),
        )
        val text = buildBikeSummaryText(
            BikeSummarySource(bike, records, emptyList(), global, EnglishCopy, "", 1_700_000_000_000L, utc, 19_676),
        )
        // No cost appears, so GBP is never printed, and the empty insurance list prints None.
        assertEquals(
            listOf(
                "Moto Maintenance", "Motorcycle summary", "CB400", "Exported: 2023-11-14 22:13", "",
                "Mileage", "9999.7 mi", "", "Recent service", "14/11/2023 · 5000.2 mi · Oil", "",
                "Compulsory insurance", "None", "", "Generated on this device by Moto Maintenance. Not uploaded to the cloud.",
            ),
            text.lines(),
        )
    }

    @Test
    fun bikeSummaryFailureNamesItsReason() {
        val generic = "Export failed: Couldn't finish the export"
        // A null detail falls back to the generic reason.
        assertEquals(generic, bikeSummaryFailureMessage(EnglishCopy, bikeSummaryFailureDetail(EnglishCopy, null)))
        // A blank detail also gives the generic message.
        assertEquals(generic, bikeSummaryFailureMessage(EnglishCopy, "  "))
        assertEquals(
            "Export failed: Couldn't open the share sheet",
            bikeSummaryFailureMessage(EnglishCopy, bikeSummaryFailureDetail(EnglishCopy, "no_share_target")),
        )
        // Unknown detail text passes through as it is.
        assertEquals("boom", bikeSummaryFailureDetail(EnglishCopy, "boom"))
    }
}
