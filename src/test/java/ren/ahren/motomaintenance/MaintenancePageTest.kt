/*
 * Exercises the Maintenance page through MainActivity. Each test stores one 10,000 km bike and a
 * set of service records, launches from the launcher intent, switches to the Maintenance tab and
 * acts on items by their text. Records are grouped by item name, so due status, history, logging
 * again, rename, merge and delete are checked on screen and through the itemNames lists read back
 * from storage. Record ages come from the real clock via now. waitForStored polls until storage
 * matches, because saves finish after the click.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Maintenance page's jobs, worked by text from MainActivity on stored records. */
@RunWith(RobolectricTestRunner::class)
class MaintenancePageTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds, for back-dating records.
     */
    private val day = 86_400_000L
    /**
     * Taken once; every createdAt is now minus whole days.
     */
    private val now = System.currentTimeMillis()
    /**
     * 10,000 km is both the mileage due points are compared with and the value the entry form
     * starts with.
     */
    private val bike = Motorcycle(id = "b1", name = "Bike", model = "M", currentMileageKm = 10_000, accentHex = 0xFF000000)

    /**
     * itemName is the names joined with 、 while itemNames keeps the list, so one record can carry
     * several items.
     */
    private fun record(id: String, names: List<String>, km: Int, intervalKm: Int? = null, daysAgo: Long = 1, intervalDays: Int? = null) =
        MaintenanceRecord(
            id = id, motorcycleId = "b1", itemName = names.joinToString("、"), mileageKm = km, intervalKm = intervalKm,
            intervalDays = intervalDays, note = "", createdAt = now - daysAgo * day, itemNames = names,
        )

    /** Stores the records, starts the app by its launcher intent and opens the Maintenance page. */
    private fun launchOnMaintenance(records: List<MaintenanceRecord>): ActivityScenario<MainActivity> {
        MaintenanceStorage.savePrivacyConsent(context)
        MaintenanceStorage.save(context, AppState(listOf(bike), records, emptyList(), "b1"))
        val scenario = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        composeRule.mainClock.advanceTimeBy(2_000)
        // Switches to the Maintenance tab by its bottom-bar label.
        composeRule.onNodeWithText("保养").performClick()
        composeRule.waitForIdle()
        return scenario
    }

    private fun storedNames(): List<List<String>> = MaintenanceStorage.load(context).records.map { it.itemNames }

    /**
     * Compares every stored record's item list in storage order, so a change of order fails too.
     */
    private fun waitForStored(expected: List<List<String>>) {
        composeRule.waitUntil(5_000) { storedNames() == expected }
    }

    @Test
    fun itemsShowTheirDueStatusAndTheBannerScrollsToTheMostUrgent() {
        // Ten items at 9000 km with 5000 km intervals fall due at 14,000, so none is due. Their
        // rows keep the chain item out of the composed list until it is scrolled to.
        val fillers = (1..10).map { record("f$it", listOf("项目$it"), km = 9_000, intervalKm = 5_000) }
        // c1 at 5000 km with 1000 km / 30 days is due at 6000 km and, made 40 days ago, is 10 days
        // past its 30. c2 is an older service of the same item with no interval.
        val chain = listOf(
            record("c1", listOf("链条"), km = 5_000, intervalKm = 1_000, daysAgo = 40, intervalDays = 30),
            record("c2", listOf("链条"), km = 3_500, daysAgo = 90),
        )
        launchOnMaintenance(fillers + chain).use {
            composeRule.onNodeWithText("链条").assertDoesNotExist()
            // Only the chain item is due, so the banner counts one and tapping it scrolls that
            // item into view.
            composeRule.onNodeWithText("有 1 项保养即将到期或已过期").performClick()
            composeRule.waitForIdle()
            composeRule.onNodeWithText("链条").assertIsDisplayed()
            composeRule.onNodeWithText("已逾期").assertIsDisplayed()
            composeRule.onNodeWithText("逾期 10 天").assertIsDisplayed()
            composeRule.onNodeWithText("下次于 6000 km", substring = true).assertIsDisplayed()
            // The history opens on a tap: both services, newest first.
            composeRule.onNodeWithText("3500 km", substring = true).assertDoesNotExist()
            composeRule.onNodeWithText("链条").performClick()
            composeRule.onNodeWithText("3500 km", substring = true).assertExists()
            composeRule.onNodeWithText("1000 km / 30天", substring = true).assertExists()
        }
    }

    @Test
    fun logThisServiceAgainTargetsANewServiceOfThatItem() {
        // o1 at 8000 km with intervals of 3000 km and 180 days.
        launchOnMaintenance(listOf(record("o1", listOf("机油"), km = 8_000, intervalKm = 3_000, intervalDays = 180))).use {
            composeRule.onNodeWithText("机油").performClick()
            composeRule.onNodeWithText("记录本次保养").performScrollTo().performClick()
            // The entry form opens on the item, picked, with its intervals and the bike's mileage.
            composeRule.onNode(hasText("机油") and isSelected()).assertExists()
            // The intervals come from o1, but the mileage field holds the bike's 10,000, not o1's
            // 8000.
            listOf("3000", "180", "10000").forEach { composeRule.onNode(hasSetTextAction() and hasText(it)).assertExists() }
            composeRule.onNodeWithText("保存").performScrollTo().performClick()
            composeRule.waitUntil(5_000) { MaintenanceStorage.load(context).records.size == 2 }
            // The new record is the one whose id is not o1.
            val logged = MaintenanceStorage.load(context).records.first { it.id != "o1" }
            assertEquals(listOf(listOf("机油"), 10_000, 3_000, 180), listOf(logged.itemNames, logged.mileageKm, logged.intervalKm, logged.intervalDays))
        }
    }

    /** At a common phone size, where the rename dialog is measured at two widths. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun renameRewritesAnItemAndAskedMergeJoinsTwo() {
        // onNodeWithText matches the whole text, so 机油 finds the oil item and not 机油滤芯.
        val records = listOf(
            record("o1", listOf("机油"), km = 8_000),
            record("o2", listOf("机油"), km = 5_000, daysAgo = 60),
            record("c1", listOf("链条"), km = 8_000),
            record("f1", listOf("机油滤芯"), km = 8_000),
        )
        launchOnMaintenance(records).use {
            composeRule.onNodeWithText("机油").performClick()
            composeRule.onNodeWithText("重命名").performScrollTo().performClick()
            // The dialog's only editable field holds the name.
            composeRule.onNode(hasSetTextAction()).performTextReplacement("发动机油")
            composeRule.onNodeWithText("保存").performClick()
            // Both oil records are renamed in place; the other records and the order are
            // unchanged.
            waitForStored(listOf(listOf("发动机油"), listOf("发动机油"), listOf("链条"), listOf("机油滤芯")))

            composeRule.onNodeWithText("链条").performClick()
            composeRule.onNodeWithText("重命名").performScrollTo().performClick()
            // The leading space is dropped: the trimmed name equals an existing item, so saving
            // asks to merge instead of saving at once.
            composeRule.onNode(hasSetTextAction()).performTextReplacement(" 机油滤芯")
            composeRule.onNodeWithText("保存").performClick()
            composeRule.onNodeWithText("合并项目").assertIsDisplayed()
            composeRule.onNodeWithText("合并").performClick()
            // After the merge the chain record carries the filter item's name, and the chain item
            // is gone.
            waitForStored(listOf(listOf("发动机油"), listOf("发动机油"), listOf("机油滤芯"), listOf("机油滤芯")))
            composeRule.onNodeWithText("链条").assertDoesNotExist()
        }
    }

    @Test
    fun deleteRemovesAnItemAndKeepsTheOtherItemsOfSharedRecords() {
        // s1 lists the oil and the filter together.
        val records = listOf(
            record("o1", listOf("机油"), km = 8_000),
            record("s1", listOf("机油", "机油滤芯"), km = 9_000),
        )
        launchOnMaintenance(records).use {
            composeRule.onNodeWithText("机油").performClick()
            composeRule.onNodeWithText("删除").performScrollTo().performClick()
            // Deleting asks first and names the item.
            composeRule.onNodeWithText("确认要删除“机油”及其所有记录吗？").assertIsDisplayed()
            // Two nodes read 删除; limiting the match to a node inside a dialog picks the confirm
            // button.
            composeRule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            // o1 is removed whole, while s1 stays with only the filter item.
            waitForStored(listOf(listOf("机油滤芯")))
            composeRule.onNodeWithText("机油").assertDoesNotExist()

            composeRule.onNodeWithText("机油滤芯").performClick()
            composeRule.onNodeWithText("删除").performScrollTo().performClick()
            composeRule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            // Deleting the last item leaves no records, and the page shows its empty text.
            waitForStored(emptyList())
            composeRule.onNodeWithText("暂无保养记录").assertIsDisplayed()
        }
    }
}
