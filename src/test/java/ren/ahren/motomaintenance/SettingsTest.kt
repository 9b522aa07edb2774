/*
 * Drives MainActivity through its Compose UI under Robolectric: settings that take effect at once
 * and outlive a restart, a reminder toggle that schedules a WorkManager daily check and posts a
 * notification once a day, the legal pages, and the bike summary export. The activity is started
 * by launch, which stores privacy consent, opens the launcher intent and lets the first screen
 * settle. Tests seed storage before launch and read it back after the scenario closes.
 */
package ren.ahren.motomaintenance

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings jobs through MainActivity: settings, reminders, legal pages and the bike summary. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule: the activity comes from ActivityScenario in launch, and the rule only finds
     * and taps nodes.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val day = 86_400_000L

    /**
     * Stores privacy consent before every launch, then moves the paused test clock on 2 s and
     * waits for idle, so each test starts with consent already given and a settled first screen.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        MaintenanceStorage.savePrivacyConsent(context)
        val scenario = ActivityScenario.launch<MainActivity>(
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!,
        )
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
        return scenario
    }

    /**
     * Scrolls to the node first, as settings entries can sit below the visible part of the list.
     */
    private fun tap(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for WorkManager and the app's coroutines; WorkManager hands some steps to the main looper. */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        // Runs the main looper's pending work on every poll, so work handed to it can finish.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Finds the overflow button by its Chinese content description, since the app starts in
     * Chinese.
     */
    private fun openMenu(entry: String) {
        composeRule.onNodeWithContentDescription(ChineseCopy.more).performClick()
        composeRule.onNodeWithText(entry).performClick()
    }

    private fun openSettings() = openMenu("设置")

    /**
     * Seeds one bike, b1 at 12,345 km, with the given record; tests call this before launch.
     */
    private fun seedBike(record: MaintenanceRecord) = MaintenanceStorage.save(
        context,
        AppState(listOf(Motorcycle("b1", "川崎", "Ninja 400", 12_345, 0xFF2E7D32)), listOf(record), emptyList(), "b1"),
    )

    @Test
    fun settingsApplyAtOnceAndComeBackAfterARestart() {
        // The first launch is in Chinese; choosing Dark and then English relabels the screen at
        // once.
        launch().use {
            openSettings()
            // The domestic build keeps its locale locked: no region, currency or unit pickers.
            composeRule.onNodeWithText(ChineseCopy.regionChipHint()).assertDoesNotExist()
            composeRule.onNodeWithText("L/100km").assertDoesNotExist()
            // With no bike there is no summary to export.
            tap("导出本车摘要")
            composeRule.onNodeWithText(ChineseCopy.bikeSummaryNoBikeMessage()).assertExists()
            tap("深色")
            tap("English")
            composeRule.onNodeWithText("Settings").assertExists()
            composeRule.onNodeWithText("Dark").assertExists()
        }
        // After the scenario closes, both choices are found in storage.
        val stored = MaintenanceStorage.loadSettings(context, defaultAppSettings(false))
        assertEquals(AppLanguage.ENGLISH, stored.language)
        assertEquals(ThemePreference.DARK, stored.theme)
        // The second launch opens in English, so the stored language is applied on start.
        launch().use { composeRule.onNodeWithText("Home").assertExists() }
    }

    @Test
    fun remindersScheduleTheDailyCheckThatNotifiesOncePerDay() {
        // Robolectric starts no manifest provider, so the test starts WorkManager for this context.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        // Grants permission so the check can post.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // Oil done at 5,000 km every 3,000 km fell due at 8,000 km, well below the bike's 12,345
        // km, hence the "已超过" text.
        seedBike(MaintenanceRecord("r1", "b1", "机油", 5_000, 3_000, null, "", now - 10 * day))
        // Reminders start off, so the tap below turns them on.
        MaintenanceStorage.saveSettings(context, defaultAppSettings(false).copy(maintenanceRemindersEnabled = false))
        val workManager = WorkManager.getInstance(context)
        // Looks up the app's unique periodic work by name; this gives null while nothing is
        // enqueued.
        val dailyCheck = { workManager.getWorkInfosForUniqueWork("maintenance_due_daily_check").get().singleOrNull() }
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        launch().use {
            openSettings()
            tap("保养到期提醒")
            waitFor { shadowOf(notifications).allNotifications.isNotEmpty() }
            val posted = shadowOf(notifications).allNotifications.single()
            assertEquals("保养提醒", posted.extras.getString(Notification.EXTRA_TITLE))
            assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("川崎 · 机油 已超过"))
            // WorkManager ran the daily check once; its next run is a day away.
            waitFor {
                // Any next run more than half a day ahead counts, which allows for scheduling
                // slack.
                dailyCheck()?.let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > now + day / 2 } == true
            }
            // The check again the same day, for the same items, posts nothing.
            notifications.cancelAll()
            // A second run of the worker on the same day, with the same items.
            val again = OneTimeWorkRequestBuilder<MaintenanceReminderWorker>().build()
            workManager.enqueue(again)
            waitFor { workManager.getWorkInfoById(again.id).get()?.state == WorkInfo.State.SUCCEEDED }
            // The same items on the same day are skipped, so nothing is posted.
            assertTrue(shadowOf(notifications).allNotifications.isEmpty())
            // Tapping again turns reminders off and cancels the unique work.
            tap("保养到期提醒")
            waitFor { dailyCheck()?.state == WorkInfo.State.CANCELLED }
        }
        // The off state is stored as well.
        assertEquals(false, MaintenanceStorage.loadSettings(context, defaultAppSettings(false)).maintenanceRemindersEnabled)
    }

    @Test
    fun legalActionShowsBothDocumentsAndTheFilingLinks() {
        launch().use { scenario ->
            openMenu(ChineseCopy.legalAction)
            composeRule.onNodeWithText("信息收集范围").assertExists()
            tap(ChineseCopy.userAgreement)
            composeRule.onNodeWithText("服务内容").assertExists()
            tap("打开备案系统")
            // The filing button starts an activity whose data is ICP_FILING_QUERY_URL.
            scenario.onActivity { assertEquals(ICP_FILING_QUERY_URL, shadowOf(it).nextStartedActivity.dataString) }
        }
    }

    @Test
    fun bikeSummaryWarnsOnceThenCopiesAndShares() {
        // The record is at 12,000 km with a parts cost of 80.0, on a fixed date.
        seedBike(MaintenanceRecord("r1", "b1", "机油", 12_000, 3_000, 180, "", 1_700_000_000_000L, partsCost = 80.0))
        launch().use { scenario ->
            openSettings()
            tap("导出本车摘要")
            // The first export asks for the share warning to be acknowledged.
            composeRule.onNodeWithText(ChineseCopy.acknowledge).performClick()
            composeRule.onNodeWithText("复制").performClick()
            composeRule.onNodeWithText(ChineseCopy.bikeSummaryCopiedMessage()).assertExists()
            val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            val lines = copied.lines()
            // The first line names the app as the footer does.
            assertEquals(listOf("摩托养护助手", "本车摘要", "川崎 · Ninja 400"), lines.subList(0, 3))
            assertTrue(lines.contains("12345 km"))
            // The local time zone is not fixed here, so the date may be the 14th or the 15th; the
            // 80 parts cost appears on the same line.
            assertTrue(lines.any { it.matches(Regex("2023-11-1[45] · 12000 km · 机油 · .*80.*")) })
            // Asked once: the next export goes straight to the summary.
            tap("导出本车摘要")
            // The warning is asked only once, so it does not come back.
            composeRule.onNodeWithText(ChineseCopy.bikeSummaryShareWarning()).assertDoesNotExist()
            composeRule.onNodeWithText("分享").performClick()
            scenario.onActivity {
                // Sharing goes through a chooser that wraps a send intent carrying the text in
                // EXTRA_TEXT.
                val chooser = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                // The String-only getParcelableExtra overload is deprecated.
                @Suppress("DEPRECATION")
                val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                assertTrue(sent.contains("川崎 · Ninja 400"))
            }
        }
    }
}
