/*
 * Runs MainActivity under Robolectric on one seeded bike and a list of fuel fills, then checks
 * what the Fuel page shows and how it reacts to taps and long presses. Every test goes through
 * openFuelPage: it stores privacy consent and the app state, launches the activity, advances the
 * clock, opens the fuel tab unless told not to, and runs the test body while the activity is still
 * open. Checks that follow a user action read storage back through stored(), polled with waitUntil
 * because the write can finish after the screen has changed. The expected figures are worked out
 * from threeFulls or from the fills a test passes in.
 */
package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Fuel page's jobs through MainActivity, on fills stored the way the entry form stores them. */
@RunWith(RobolectricTestRunner::class)
// A tall screen keeps the summary and every card in view.
@Config(qualifiers = "w411dp-h1600dp")
class FuelPageTest {
    /**
     * An empty rule starts no activity of its own. It attaches to whatever ActivityScenario
     * launches, so openFuelPage can write storage before the activity reads it.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read once per test instance. Every fill is placed a few minutes before it, so the order of
     * createdAt matches the order of the list.
     */
    private val now = System.currentTimeMillis()

    /**
     * minutesAgo times 60_000L is worked out as a Long. full defaults to true, so every fill in
     * threeFulls is a full tank and each neighbouring pair can form a segment.
     */
    private fun fill(id: String, km: Int, liters: Double, price: Double, minutesAgo: Int, full: Boolean = true) =
        FuelRecord(id, "bike", km, liters, price, now - minutesAgo * 60_000L, tankFull = full)

    /** 1000 → 1300 km on 12 L (4.00 L/100km, ¥0.32/km), 1300 → 1550 km on 11 L (4.40, ¥0.352/km). */
    private val threeFulls = listOf(
        fill("f1", 1000, 10.0, 80.0, 3),
        fill("f2", 1300, 12.0, 96.0, 2),
        fill("f3", 1550, 11.0, 88.0, 1),
    )

    /**
     * Consent is saved before launch so the privacy gate does not cover the page. The bike's id
     * "bike" matches the fills' motorcycleId and the selected id, and its 1550 km matches the
     * newest fill.
     */
    private fun openFuelPage(fills: List<FuelRecord>, fromTab: Boolean = true, block: () -> Unit) {
        MaintenanceStorage.savePrivacyConsent(context)
        val bike = Motorcycle("bike", "CB400", "CB400", 1550, 0xFF3366CC)
        MaintenanceStorage.save(context, AppState(listOf(bike), emptyList(), fills, "bike"))
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            // Moves the Compose clock two seconds forward before the first node lookup.
            composeRule.mainClock.advanceTimeBy(2_000)
            // With fromTab false the test stays on the screen the app opens on. The home-card test
            // uses this.
            if (fromTab) composeRule.onNodeWithText("油耗").performClick()
            composeRule.waitForIdle()
            block()
        }
    }

    /**
     * Reads the state MaintenanceStorage has written, so assertions can check what was saved as
     * well as what is shown.
     */
    private fun stored() = MaintenanceStorage.load(context)

    @Test
    fun homesFuelCardOpensThisPageAtTheNewestFill() = openFuelPage(threeFulls, fromTab = false) {
        composeRule.onNodeWithText("250 km · 每公里油费 ¥0.35/km").assertDoesNotExist()
        composeRule.onNodeWithText("4.18 L/100km").performClick()
        composeRule.waitForIdle()
        composeRule.onNodeWithText("250 km · 每公里油费 ¥0.35/km").assertIsDisplayed()
    }

    @Test
    fun economyAndSpendFollowTheFillsAndTheTrendTapSelectsAFill() = openFuelPage(threeFulls) {
        // Distance-weighted average: 23 L over 550 km.
        composeRule.onNodeWithText("4.18 L/100km").assertExists()
        // This month and all time: ¥80 + ¥96 + ¥88.
        composeRule.onAllNodesWithText("¥264.00").assertCountEquals(2)
        // Newest segment: ¥88 over 1300 → 1550 km = 0.352, shown rounded to ¥0.35/km. Older
        // segment: ¥96 over 300 km = ¥0.32/km.
        composeRule.onNodeWithText("250 km · 每公里油费 ¥0.35/km").assertExists()
        composeRule.onNodeWithText("300 km · 每公里油费 ¥0.32/km").assertExists()
        // Newest fill first.
        val newest = composeRule.onNodeWithText("1550 km").fetchSemanticsNode().boundsInRoot.top
        val older = composeRule.onNodeWithText("1300 km").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newest < older)

        val trend = composeRule.onNodeWithContentDescription("油耗趋势")
        // A tap one pixel inside the right edge selects the newest point (4.40), and a tap one
        // pixel inside the left edge selects the oldest (4.00). substring is needed because the
        // selected label holds more text than the part checked.
        trend.performTouchInput { click(Offset(width - 1f, centerY)) }
        composeRule.onNodeWithText("4.40 L/100km · 250 km · ¥0.35/km", substring = true).assertExists()
        trend.performTouchInput { click(Offset(1f, centerY)) }
        composeRule.onNodeWithText("4.00 L/100km · 300 km · ¥0.32/km", substring = true).assertExists()
    }

    @Test
    fun aBikeWithoutFillsShowsTheEmptyState() = openFuelPage(emptyList()) {
        // With no fills the empty-state text shows and the average label is not rendered at all.
        composeRule.onNodeWithText("暂无油耗记录").assertExists()
        composeRule.onNodeWithText("平均油耗").assertDoesNotExist()
    }

    @Test
    fun ignoringASegmentLeavesItOutOfTheAverageAndTheChooserUndoesIt() = openFuelPage(threeFulls) {
        // A long press on the 4.40 segment (f2 → f3) opens the ignore confirmation. The confirm
        // button is picked by hasClickAction because other text on screen carries the same words.
        composeRule.onNodeWithText("4.40 L/100km").performTouchInput { longClick() }
        composeRule.onNodeWithText("忽略后这段不计入油耗平均。").assertExists()
        composeRule.onNode(hasText("忽略此段") and hasClickAction()).performClick()
        composeRule.waitForIdle()
        // One counted segment is too few for an average.
        composeRule.onNodeWithText("暂无油耗均值").assertExists()
        // The ignore is saved asynchronously, so the test polls storage for up to five seconds
        // before checking the single stored pair.
        composeRule.waitUntil(5_000) { stored().ignoredFuelSegments.isNotEmpty() }
        assertTrue(stored().ignoredFuelSegments.single().matches("f2", "f3"))
        composeRule.onNodeWithText("4.18 L/100km").assertDoesNotExist()

        // The ignored card's long-press offers edit, delete and undo.
        composeRule.onNodeWithText("1550 km").performTouchInput { longClick() }
        composeRule.onNodeWithText("选择操作").assertExists()
        composeRule.onNodeWithText("编辑信息").assertExists()
        composeRule.onNodeWithText("删除").assertExists()
        // This first click picks the chooser entry. The second click, on the clickable node with
        // the same text, confirms in the dialog that follows.
        composeRule.onNodeWithText("取消忽略").performClick()
        composeRule.onNodeWithText("取消忽略后，这段会按满箱规则重新计算。").assertExists()
        composeRule.onNode(hasText("取消忽略") and hasClickAction()).performClick()
        composeRule.waitForIdle()
        // Once the undo is saved, both segments count again and the 4.18 average returns.
        composeRule.waitUntil(5_000) { stored().ignoredFuelSegments.isEmpty() }
        composeRule.onNodeWithText("4.18 L/100km").assertExists()
    }

    @Test
    fun aSegmentBrokenByAPartialFillShowsTheGapAndStaysOutOfTheAverage() = openFuelPage(
        listOf(
            fill("f1", 1000, 10.0, 80.0, 3),
            fill("p", 1200, 5.0, 40.0, 2, full = false),
            fill("f3", 1500, 12.0, 96.0, 1),
        ),
    ) {
        // The partial fill at 1200 km turns f1 → f3 into a gap, so no segment is counted and no
        // average shows. Spend still counts every fill: 80 + 40 + 96 = ¥216, shown for this month
        // and for all time, which makes two nodes.
        composeRule.onNodeWithText("有一段因漏记未计入，可补记或忽略").assertExists()
        composeRule.onNodeWithText("暂无油耗均值").assertExists()
        composeRule.onAllNodesWithText("¥216.00").assertCountEquals(2)
        composeRule.onNodeWithText("补记").assertExists()
    }
}
