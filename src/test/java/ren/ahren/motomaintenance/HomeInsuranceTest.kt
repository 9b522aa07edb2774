/*
 * Drives the Home page and the insurance editor end to end under Robolectric. Each test stores
 * consent and an app state, starts MainActivity from the launcher intent, and finds and clicks
 * Compose nodes by their visible text. Results are checked on screen and by reloading the saved
 * state from MaintenanceStorage, so a step passes only once the UI has written its change.
 * File-picker and viewer activities never run: their requests are read from the activity's
 * Robolectric shadow and answered with a chosen URI. Dates come from localEpochDay(), so expected
 * text is computed from today.
 */
package ren.ahren.motomaintenance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps the whole Home page and form in view, so every click lands.
@Config(qualifiers = "w400dp-h1800dp")
@RunWith(RobolectricTestRunner::class)
class HomeInsuranceTest {
    /**
     * An empty rule, because ActivityScenario starts the activity; the rule only reaches the
     * Compose content on screen.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * 12000 km on the odometer: the text the Home test waits for, and the mileage service due
     * points are measured against.
     */
    private val bike = Motorcycle("b1", "Blue", "NS125", 12000, 0xFF2196F3)
    /**
     * Read from the device clock, so policy offsets and expected date strings are computed from
     * it.
     */
    private val today = localEpochDay()

    private fun launch(state: AppState): ActivityScenario<MainActivity> {
        // Consent and state are saved before launch, so the app opens past the privacy gate with
        // this data loaded.
        MaintenanceStorage.savePrivacyConsent(context)
        MaintenanceStorage.save(context, state)
        val scenario = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        // Moves the Compose test clock two seconds on before the first lookup.
        composeRule.mainClock.advanceTimeBy(2_000)
        return scenario
    }

    /**
     * A state with only this bike, selected, no service or fuel records, and the given policies.
     */
    private fun bikeWith(vararg policies: InsurancePolicy) =
        AppState(listOf(bike), emptyList(), emptyList(), bike.id, insurancePolicies = policies.toList())

    /**
     * A fixed premium of 950 CNY, which the card shows as ¥950.00; the policy number is P- plus
     * the id.
     */
    private fun policy(id: String, insurer: String, from: Long, to: Long) = InsurancePolicy(
        id = id, motorcycleId = bike.id, effectiveOnDay = today + from, expiresOnDay = today + to, premiumAmount = 950.0,
        currency = CurrencyUnit.CNY, insurerName = insurer, policyNumber = "P-$id", updatedAt = 1L,
    )

    /**
     * Polls for up to five seconds until at least one node carries the text, and fails with a
     * timeout otherwise.
     */
    private fun waitFor(text: String) = composeRule.waitUntil(5_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onNodeWithText needs exactly one match, so this fails if the text is missing or shown twice.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    /**
     * Finds the field by its label, clears it, then types, so the field ends with exactly the
     * given text.
     */
    private fun type(label: String, text: String) = composeRule.onNodeWithText(label).run {
        performTextClearance()
        performTextInput(text)
    }

    /**
     * Reloads what was saved, so assertions see the stored policies rather than the screen.
     */
    private fun policies() = MaintenanceStorage.load(context).insurancePolicies

    @Test
    fun homeShowsTheSelectedBikesOverviewSpendDueWarningAndRecentRecords() {
        // Start of the current month at 00:00. Seconds and milliseconds keep their current values,
        // which stay far below the hour offsets added later.
        val monthStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        }.timeInMillis
        val hour = 3_600_000L
        // Fifteen days before the month start, so always in the previous month.
        val lastMonth = Calendar.getInstance().apply { timeInMillis = monthStart; add(Calendar.DAY_OF_MONTH, -15) }.timeInMillis
        // Odometer readings of 11600, 11800 and 12000. This month's fills f2 and f3 cost 64 + 80 =
        // 144; last month's f1 costs 40.
        val fuel = listOf(
            FuelRecord("f3", bike.id, 12000, 10.0, 80.0, monthStart + 3 * hour),
            FuelRecord("f2", bike.id, 11800, 8.0, 64.0, monthStart + 2 * hour),
            FuelRecord("f1", bike.id, 11600, 5.0, 40.0, lastMonth),
        )
        // m2 is next due at 16900 km and m3 has no interval, so only m1 counts toward the due
        // banner. m3 is priced in USD.
        val records = listOf(
            // Due at 12000 km, the bike's mileage: overdue.
            MaintenanceRecord("m1", bike.id, "机油", 9000, 3000, null, "", monthStart + hour, partsCost = 100.0, laborCost = 50.0),
            MaintenanceRecord("m2", bike.id, "链条", 11900, 5000, null, "", lastMonth, partsCost = 30.0),
            MaintenanceRecord("m3", bike.id, "刹车油", 11950, null, null, "", monthStart, partsCost = 10.0, currency = CurrencyUnit.USD),
        )
        launch(AppState(listOf(bike), records, fuel, bike.id)).use {
            waitFor("12000 km")
            composeRule.onNodeWithText("3 项").assertExists()
            // 180 is the sum of the CNY service costs: m1's 100 + 50 and m2's 30. The USD record
            // is not added.
            composeRule.onNodeWithText("¥180.00").assertExists()
            composeRule.onNodeWithText("有 1 项保养即将到期或已过期").assertExists()
            // This month 80 + 64 of fuel beside last month's 40; service 150 plus one USD record.
            composeRule.onNodeWithText("¥144.00").assertExists()
            composeRule.onNodeWithText("¥40.00").assertExists()
            // Only m1 is CNY service this month: 100 + 50.
            composeRule.onNodeWithText("¥150.00").assertExists()
            composeRule.onNodeWithText("另有 1 条其他币种").assertExists()
            // The newest three records: two fills and the oil change.
            composeRule.onNodeWithText("机油").assertExists()
            // f3, f2 and m1 are stamped 3, 2 and 1 hours after the month start, newer than m3 at
            // the start and the last-month entries, so they are the three shown.
            composeRule.onAllNodesWithText("加油").fetchSemanticsNodes().size.let { assertEquals(2, it) }
            // 18 L over 400 km of counted segments.
            click("4.50 L/100km")
            composeRule.waitForIdle()
            // Tapping the figure switches to the fuel tab, whose selectable label is then
            // selected.
            composeRule.onNode(hasText("油耗") and isSelectable()).assertIsSelected()
        }
    }

    @Test
    fun insuranceCardShowsStatusDatesPremiumAndTheStaleNotice() {
        // An old policy that ended 5 days ago, and a current one that started on that same day.
        launch(bikeWith(policy("old", "人保", -370, -5), policy("cur", "平安", -5, 360))).use {
            // The card names the in-force policy's insurer, as the rules test's display preference
            // expects.
            waitFor("平安")
            composeRule.onNodeWithText("保障中").assertExists()
            composeRule.onNodeWithText("金额 ¥950.00").assertExists()
            val start = LocalDate.ofEpochDay(today - 5).toString()
            val end = LocalDate.ofEpochDay(today + 360).toString()
            // Dates appear in LocalDate's ISO form, yyyy-MM-dd.
            composeRule.onNodeWithText("生效日 $start · 截至日 $end").assertExists()
            // A lapsed policy beside the current one brings the stale notice, the count of other
            // policies and the limit text.
            composeRule.onNodeWithText("上一份保单已过期，删除后只保留现行保单").assertExists()
            composeRule.onNodeWithText("另有1份保单").assertExists()
            composeRule.onNodeWithText("最多保存2份保单，请先删除过期的一份").assertExists()
        }
    }

    @Test
    fun addingAPolicyChecksTheFormAndLinksTheExpiryToTheStartDate() {
        // Starts with no policy, so the card offers to add one.
        launch(bikeWith()).use {
            waitFor("尚未添加交强险")
            click("添加")
            // Saving the empty form shows the amount error, the first check in the validation
            // order.
            click("保存")
            composeRule.onNodeWithText("请输入有效金额。").assertExists()
            type("保险公司", "人保")
            type("保单号", "PDZA2026")
            type("金额 (¥)", "950")
            // The start is 10 days from today, so the saved policy is still upcoming.
            val start = LocalDate.ofEpochDay(today + 10)
            // A hand-set expiry asks before the start date moves it back to one year on.
            type("截至日", start.plusMonths(6).toString())
            // Moving the start after a hand-set expiry raises the realign question.
            type("生效日", start.toString())
            // Accepting sets the expiry to one year after the new start.
            click("重新对齐")
            composeRule.onNodeWithText(start.plusYears(1).toString()).assertExists()
            click("保存")
            // Saving finishes after the click, so the test waits for storage before reading it.
            composeRule.waitUntil(5_000) { policies().isNotEmpty() }
            val saved = policies().single()
            assertEquals(start.toEpochDay(), saved.effectiveOnDay)
            assertEquals(start.plusYears(1).toEpochDay(), saved.expiresOnDay)
            assertEquals(listOf("人保", "PDZA2026", 950.0), listOf(saved.insurerName, saved.policyNumber, saved.premiumAmount))
            // A policy starting in 10 days shows the upcoming status.
            waitFor("即将生效")
        }
    }

    @Test
    fun renewalAddsASecondPolicyUpToTheLimitAndDeleteRemovesOne() {
        // Expires in 10 days, inside the 30-day renewal window, so the card shows renewable and
        // the renew-soon notice.
        launch(bikeWith(policy("old", "人保", -355, 10))).use {
            waitFor("可续保")
            composeRule.onNodeWithText("交强险即将到期，请尽快续保").assertExists()
            // Only insurer, number and amount are typed; the dates stay as the renewal form fills
            // them.
            click("添加续保保单")
            type("保险公司", "平安")
            type("保单号", "B2")
            type("金额 (¥)", "900")
            click("保存")
            // With two policies now, the other-policy link and the two-policy limit notice appear.
            waitFor("另有1份保单")
            composeRule.onNodeWithText("最多保存2份保单，请先删除过期的一份").assertExists()
            composeRule.waitUntil(5_000) { policies().size == 2 }
            // The list labels each policy as insurer · status, which is how the old one is picked.
            click("另有1份保单")
            click("人保 · 可续保")
            click("删除保单")
            // Deletion is confirmed in a dialog before anything is removed.
            composeRule.onNodeWithText("删除这份保单？删除后不可恢复").assertExists()
            click("删除")
            composeRule.waitUntil(5_000) { policies().size == 1 }
            // The renewal stays and the old policy is gone.
            assertEquals("平安", policies().single().insurerName)
            // Below the limit again, the add-renewal action is shown.
            composeRule.onNodeWithText("添加续保保单").assertExists()
        }
    }

    @Test
    fun policyFileIsCopiedInOpenedThroughTheFileProviderAndRemoved() {
        // A small file whose exact contents are checked after the copy.
        val file = File(context.cacheDir, "policy.pdf").apply { writeText("%PDF-1.4 policy") }
        launch(bikeWith(policy("p1", "人保", -5, 360))).use { scenario ->
            fun answerPicker(uri: Uri) = scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // The picker never runs: the pending request is taken from the shadow and answered
                // with RESULT_OK and the URI.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            waitFor("人保")
            click("人保")
            // The first pick shows the local-only note. Choosing not to show it again sets the
            // setting checked at the end of the test.
            click("选择保单文件")
            composeRule.onNodeWithText("保单仅保存在本机").assertExists()
            click("不再提示")
            // Points at a file that does not exist, so the copy fails on save and the error text
            // appears.
            answerPicker(Uri.fromFile(File(context.cacheDir, "missing.pdf")))
            click("保存")
            composeRule.onNodeWithText("保单文件未能保存到本机，请重试。").assertExists()
            // Not asked again: the picker opens at once.
            click("选择保单文件")
            composeRule.onNodeWithText("保单仅保存在本机").assertDoesNotExist()
            // Now a real file; saving copies it into app storage under the policy id.
            answerPicker(Uri.fromFile(file))
            click("保存")
            composeRule.waitUntil(5_000) { policies().single().hasLocalAttachment }
            // The same path the rules test gets from insuranceAttachmentFile, inside the app's
            // files directory.
            val stored = insuranceAttachmentFile(context.filesDir, "p1")
            assertEquals("%PDF-1.4 policy", stored.readText())
            // The picked file's own name is kept for display.
            assertEquals("policy.pdf", policies().single().attachmentFileName)

            click("人保")
            // Tapping the file name starts a view intent whose URI carries the app's FileProvider
            // authority rather than a bare file path.
            click("policy.pdf")
            scenario.onActivity { activity ->
                val view = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals("ren.ahren.motomaintenance.insurance.fileprovider", view.data!!.authority)
            }
            // Deleting the file and saving clears the flag and removes the stored copy.
            click("删除")
            click("保存")
            composeRule.waitUntil(5_000) { !policies().single().hasLocalAttachment }
            assertFalse(stored.exists())
            // The earlier choice to hide the note is still stored.
            assertTrue(insurancePrivacyNoteOff(context))
        }
    }
}
