/*
 * Drives the entry forms end to end under Robolectric. Each test seeds storage, starts
 * MainActivity through the launcher intent, works the screens by their Chinese labels and content
 * descriptions, then reads storage back to check what was saved. launch writes consent and state
 * before the activity starts and then advances the main clock. openEntry goes through the add
 * button's dial, and stored polls storage until a condition holds, so the checks wait for each
 * save to reach storage. Each scenario is closed by use, so a later launch in the same test starts
 * a fresh activity that loads what the earlier one stored.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The entry forms, each opened from Home's add button of the app the launcher starts. */
@RunWith(RobolectricTestRunner::class)
class EntryFormsTest {
    /**
     * An empty rule, because the activity is started by ActivityScenario rather than by the rule.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The bike starts at 1,000 km; the tests check that value raised, prefilled or left alone.
     */
    private val bike = Motorcycle("bike-1", "小蓝", "CB400", 1_000, 0xFF2196F3)
    /**
     * The add button's content description, the only handle the tests use to find it.
     */
    private val fabDescription = "添加，长按后可上下拖动调整位置"

    /**
     * By default there is one bike, already selected, and no records.
     */
    private fun launch(state: AppState = AppState(listOf(bike), emptyList(), emptyList(), bike.id)): ActivityScenario<MainActivity> {
        // Storage is written before the launch, so the activity loads this consent and state when
        // it starts.
        MaintenanceStorage.savePrivacyConsent(context)
        MaintenanceStorage.save(context, state)
        // The launcher's own intent, so the app opens as it would from the home screen.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Two seconds of start-up time pass before the first node lookup.
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
        return scenario
    }

    /**
     * Expands the add button's dial and then taps the entry with this label.
     */
    private fun openEntry(label: String) {
        composeRule.onNodeWithContentDescription(fabDescription).performClick()
        composeRule.onNodeWithText(label).performClick()
    }

    /**
     * Matches an editable field whose text contains the label, so the label does not have to be an
     * exact match.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        composeRule.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * Scrolls first, because the control may sit below the visible part of a long form.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls storage for up to 10 seconds until the condition holds, then returns a fresh load.
     */
    private fun stored(done: (AppState) -> Boolean): AppState {
        composeRule.waitUntil(10_000) { done(MaintenanceStorage.load(context)) }
        return MaintenanceStorage.load(context)
    }

    @Test
    fun addButtonOpensTheEntryAndItsDraggedPlaceIsKept() {
        // Declared outside the first scenario so the relaunch below can compare positions.
        var movedTop = 0f
        launch().use {
            composeRule.onNodeWithContentDescription(fabDescription).performClick()
            // Once the dial is expanded, the button's description switches to the collapse label.
            composeRule.onNodeWithContentDescription("收起").assertExists()
            listOf("记里程", "记录加油").forEach { composeRule.onNodeWithText(it).assertIsDisplayed() }
            composeRule.onNodeWithText("记录保养").performClick()
            composeRule.onNodeWithText("保养项目（可多选）").assertExists()
            // Closes the service form so the button can be dragged.
            composeRule.onNodeWithContentDescription("关闭").performClick()

            val fab = composeRule.onNodeWithContentDescription(fabDescription)
            // The resting top, read before the drag.
            val restTop = fab.getBoundsInRoot().top.value
            // A press held past the long-press timeout arms the drag; then two 60 px moves take
            // the button 120 px up before release.
            fab.performTouchInput {
                down(center)
                advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                moveBy(Offset(0f, -60f))
                moveBy(Offset(0f, -60f))
                up()
            }
            composeRule.waitForIdle()
            // The committed offset is read straight from the button's preferences file.
            val storedDp = context.getSharedPreferences(HOME_FAB_REACH_PREFS_NAME, Context.MODE_PRIVATE)
                .getFloat(HOME_FAB_REACH_OFFSET_DP_KEY, 0f)
            // The offset is the distance the finger moved, not one shrunk by the drag-ready scaling.
            assertEquals(-120f / context.resources.displayMetrics.density, storedDp, 0.5f)
            // The new top must lie above the resting one.
            movedTop = fab.getBoundsInRoot().top.value
            assertTrue(movedTop < restTop)
        }
        // A fresh launch must place the button within 1 px of where the drag left it.
        launch().use {
            assertEquals(movedTop, composeRule.onNodeWithContentDescription(fabDescription).getBoundsInRoot().top.value, 1f)
        }
    }

    @Test
    fun loggedFuelIsStoredRaisesTheMileageAndIsAnnouncedOnHome() {
        launch().use {
            openEntry("记录加油")
            // Mileage is replaced because the form prefills the bike's 1,000; volume and price
            // start empty, so they are typed into.
            field("里程").performTextReplacement("1200")
            field("加油量").performTextInput("10")
            field("总价").performTextInput("80")
            // Choosing the 95# chip; the saved grade below is "95".
            click("95#")
            // Last year is picked in the date dialog, and the saved record must carry it.
            val lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1
            composeRule.onNodeWithText("日期", substring = true).performScrollTo().performClick()
            composeRule.onNodeWithText("${lastYear}年").performClick()
            composeRule.onNodeWithText("完成").performClick()
            click("保存")
            // Waits until the fill reaches storage.
            val state = stored { it.fuelRecords.isNotEmpty() }
            val fill = state.fuelRecords.single()
            assertEquals(lastYear, Calendar.getInstance().apply { timeInMillis = fill.createdAt }.get(Calendar.YEAR))
            // The tank-full flag is true even though it was never touched.
            assertEquals(listOf(1_200, 10.0, 80.0, "95", true), listOf(fill.mileageKm, fill.liters, fill.totalPrice, fill.gasType, fill.tankFull))
            // 1,200 is above 1,000, so the saved fill raises the bike's mileage.
            assertEquals(1_200, state.motorcycles.single().currentMileageKm)
            // Home shows a notice with the volume just logged.
            composeRule.onNodeWithText("已记 10 L · 再记一满箱可算油耗").assertIsDisplayed()
        }
    }

    @Test
    fun aServiceNamedCloseToAnExistingItemIsLoggedUnderThatItem() {
        // An existing oil service at 900 km with intervals of 3,000 km and 180 days.
        val oil = MaintenanceRecord("r1", bike.id, "更换机油", 900, 3_000, 180, "", 1_000L, iconKey = "oil", itemNames = listOf("更换机油"))
        launch(AppState(listOf(bike), listOf(oil), emptyList(), bike.id)).use {
            openEntry("记录保养")
            // A custom name that is close to, but not the same as, the existing item's name.
            field("自定义项目").performTextInput("机油")
            click("加入并勾选")
            field("总花费").performTextInput("120")
            // Saving offers to log the service under the close item; the next tap accepts that.
            click("保存")
            composeRule.onNodeWithText("记到「更换机油」").performClick()
            // The new record is the one whose id is not the seeded one.
            val service = stored { it.records.size == 2 }.records.first { it.id != oil.id }
            assertEquals(listOf("更换机油"), service.itemNames)
            // A total entered on its own is stored as parts cost, with no labour.
            assertEquals(listOf(120.0, 0.0), listOf(service.partsCost, service.laborCost))
            // Mileage comes from the bike's current 1,000, and both intervals are taken from the
            // matched item.
            assertEquals(listOf(1_000, 3_000, 180), listOf(service.mileageKm, service.intervalKm, service.intervalDays))
            composeRule.onNodeWithText("已记保养 · 更换机油").assertIsDisplayed()
        }
    }

    @Test
    fun mileageOnlyRecordsAreLoggedDeletedAndFinishedAsFuel() {
        // An earlier mileage-only record at 950 km, older than the one the test adds.
        val older = MileageRecord("m-old", bike.id, 950, 1_000L)
        launch(AppState(listOf(bike), emptyList(), emptyList(), bike.id, mileageRecords = listOf(older))).use {
            openEntry("记里程")
            field("里程").performTextReplacement("1500")
            click("保存")
            // Two mileage records now exist, and the bike is raised to 1,500.
            assertEquals(1_500, stored { it.mileageRecords.size == 2 }.motorcycles.single().currentMileageKm)
            composeRule.onNodeWithText("已记里程").assertIsDisplayed()

            openEntry("记里程")
            // Reopening shows the list of mileages still waiting to be completed.
            composeRule.onNodeWithText("待补全的里程").assertExists()
            // Newest first: the second row is the older jot.
            composeRule.onAllNodesWithText("删除")[1].performScrollTo().performClick()
            // Deleting asks for confirmation first.
            composeRule.onNodeWithText("删除里程").assertIsDisplayed()
            composeRule.onNodeWithText("删除").performClick()
            // Only the 1,500 record remains.
            assertEquals(listOf(1_500), stored { it.mileageRecords.size == 1 }.mileageRecords.map { it.mileageKm })

            openEntry("记里程")
            // Completes the remaining mileage record as a fuel fill.
            click("补加油")
            // The fuel form arrives with that record's 1,500 filled in.
            composeRule.onNode(hasSetTextAction() and hasText("1500")).assertExists()
            field("加油量").performTextInput("8")
            field("总价").performTextInput("64")
            click("保存")
            val state = stored { it.fuelRecords.isNotEmpty() }
            assertEquals(1_500, state.fuelRecords.single().mileageKm)
            // Completing it as a fill removes the mileage record.
            assertTrue(state.mileageRecords.isEmpty())
        }
    }

    @Test
    fun wrongInputShowsTheFormsMessageAndSavesNothing() {
        // The scenario is kept so the back press can be sent to the activity.
        launch().use { scenario ->
            openEntry("记录加油")
            field("里程").performTextReplacement("")
            click("保存")
            // An empty mileage shows the form's message instead of saving.
            composeRule.onNodeWithText("请输入有效里程。").assertExists()
            field("里程").performTextReplacement("1200")
            // A non-numeric volume is refused the same way once the mileage is valid.
            field("加油量").performTextInput("abc")
            click("保存")
            composeRule.onNodeWithText("请输入有效加油量。").assertExists()
            // Back closes the fuel form without saving.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            openEntry("记录保养")
            // Saving a service with no item checked is refused.
            click("保存")
            composeRule.onNodeWithText("请至少选择一个项目").assertExists()
            // Loaded directly with no wait, since nothing should have been written.
            val state = MaintenanceStorage.load(context)
            assertTrue(state.fuelRecords.isEmpty() && state.records.isEmpty())
            // The bike's mileage is still the seeded 1,000.
            assertEquals(1_000, state.motorcycles.single().currentMileageKm)
        }
    }

    /**
     * A fuel card's tap and a service's history line reopen their record's form prefilled, and the
     * edit is saved over it; a card's long-press and the service form's delete ask first, then remove it.
     */
    @Test
    fun editTargetsReopenTheirRecordAndDeleteTargetsAreConfirmed() {
        // A fill at 950 km: 10 L for a total of 80.
        val fill = FuelRecord("f1", bike.id, 950, 10.0, 80.0, 1_000L)
        val service = MaintenanceRecord("r1", bike.id, "更换机油", 900, 3_000, 180, "", 1_000L, itemNames = listOf("更换机油"))
        // Clicks only the delete inside a dialog, since the page behind it has delete buttons too.
        val confirm = { composeRule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick() }
        // The Fuel page's list (inside the pager) is scrolled down to the card.
        val fuelCard = {
            composeRule.onNodeWithText("油耗").performClick()
            composeRule.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasScrollToNodeAction())).performScrollToNode(hasText("950 km"))
            composeRule.onNodeWithText("950 km")
        }
        // Seeds the one fill and the one service together.
        launch(AppState(listOf(bike), listOf(service), listOf(fill), bike.id)).use {
            fuelCard().performClick()
            // Tapping the card opens its form prefilled with 950.
            composeRule.onNode(hasSetTextAction() and hasText("950")).assertExists()
            field("总价").performTextReplacement("90")
            click("保存")
            // Only the price changed; the 10 L volume is kept on the same record.
            assertEquals(listOf(90.0 to 10.0), stored { it.fuelRecords.single().totalPrice == 90.0 }.fuelRecords.map { it.totalPrice to it.liters })
            // A long press on the card asks before deleting.
            fuelCard().performTouchInput { longClick() }
            composeRule.onNodeWithText("确认要删除这条加油记录吗？").assertIsDisplayed()
            confirm()
            // Deleting the fill leaves the service record untouched.
            assertEquals(listOf(service), stored { it.fuelRecords.isEmpty() }.records)

            // A history line (date · mileage · interval) opens that service.
            val openService = {
                composeRule.onNodeWithText("保养").performClick()
                composeRule.onNodeWithText("更换机油").performClick()
                composeRule.onNodeWithText("900 km · 3000 km", substring = true).performScrollTo().performClick()
            }
            // Opens the service's form from its history line.
            openService()
            // Mileage, distance interval and day interval are prefilled from the record.
            listOf("900", "3000", "180").forEach { composeRule.onNode(hasSetTextAction() and hasText(it)).assertExists() }
            // The total cost field starts empty in this form, so 150 is typed in.
            field("总花费").performTextInput("150")
            click("保存")
            // Waits until the 150 has been stored as parts cost.
            val edited = stored { it.records.single().partsCost == 150.0 }.records.single()
            // The edit keeps the record's id, mileage and interval, so it is saved over the same
            // record.
            assertEquals(listOf("r1", 900, 3_000), listOf(edited.id, edited.mileageKm, edited.intervalKm))
            openService()
            // The expanded card behind the form has its own delete; the form's comes last.
            composeRule.onAllNodesWithText("删除").onLast().performScrollTo().performClick()
            // The form's delete also asks first.
            composeRule.onNodeWithText("确认要删除该条保养记录吗？").assertIsDisplayed()
            confirm()
            // Removing the only service leaves the bike in place.
            assertTrue(stored { it.records.isEmpty() }.motorcycles.isNotEmpty())
        }
    }
}
