/*
 * Runs the receipt scan through the real fuel form under Robolectric. openFuelForm seeds one bike,
 * launches MainActivity, opens the fuel entry from the add button and hands the scenario to the
 * test. When the form starts the camera or the picker, answer takes the started intent from the
 * activity's shadow and returns a result to it, either by writing a bundled image to the camera's
 * output URI or by handing back a file URI from the picker. Recognition then finishes through
 * main-looper callbacks, so waitForText idles that looper while polling for the expected text
 * before the test checks the form and storage.
 */
package ren.ahren.motomaintenance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ren.ahren.motomaintenance.ocr.OCR_WARNING_TOTAL_SLIGHT_DIFF

/**
 * The fuel form's receipt scan through MainActivity, on small images kept with the tests
 * (src/test/resources/fuelocr): the system camera and picker are answered through the activity's
 * result, and the stand-in recognizer runs tesseract on the image.
 */
@RunWith(RobolectricTestRunner::class)
class FuelOcrTest {
    /**
     * An empty rule, because the activity comes from ActivityScenario.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The bike starts at 1,000 km, the mileage an unchanged form keeps.
     */
    private val bike = Motorcycle("bike-1", "小蓝", "CB400", 1_000, 0xFF2196F3)

    /**
     * Storage is seeded before the launch; use closes the activity once the block returns.
     */
    private fun openFuelForm(block: (ActivityScenario<MainActivity>) -> Unit) {
        MaintenanceStorage.savePrivacyConsent(context)
        MaintenanceStorage.save(context, AppState(listOf(bike), emptyList(), emptyList(), bike.id))
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            // Two seconds of start-up time pass before the add button is looked up.
            composeRule.mainClock.advanceTimeBy(2_000)
            composeRule.onNodeWithContentDescription("添加，长按后可上下拖动调整位置").performClick()
            composeRule.onNodeWithText("记录加油").performClick()
            block(it)
        }
    }

    /**
     * Loads a bundled image from the classpath; a missing resource fails the test at !!.
     */
    private fun image(name: String): ByteArray = javaClass.getResourceAsStream("/fuelocr/$name")!!.readBytes()

    /** Answers the activity the form started for a result, as the camera or picker would. */
    private fun answer(scenario: ActivityScenario<MainActivity>, result: (Intent) -> Intent?) = scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers with RESULT_OK and whatever intent the caller builds, which may be null.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result(started))
    }

    /** The recognizer's listeners run on the main looper, so it is idled while waiting. */
    private fun waitForText(text: String) = composeRule.waitUntil(60_000) {
        // Runs the pending main-looper work so the recognizer's listeners can deliver their
        // result.
        shadowOf(Looper.getMainLooper()).idle()
        // The condition holds once any node contains the text.
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String): SemanticsNodeInteraction =
        composeRule.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun aPhotographedReceiptIsConfirmedIntoTheFormAndSaved() = openFuelForm { scenario ->
        composeRule.onNodeWithContentDescription("识别说明").performClick()
        composeRule.onNodeWithText("支持加油订单截图", substring = true).assertExists()
        // Starts the camera path.
        composeRule.onNodeWithText("拍照识别").performClick()
        answer(scenario) { started ->
            @Suppress("DEPRECATION")
            val output = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The image is written to that URI, and null is returned because the camera hands back
            // no data intent.
            context.contentResolver.openOutputStream(output)!!.use { it.write(image("receipt.png")) }
            null
        }
        // Recognition ends in the confirm dialog.
        waitForText("确认填入")
        // The dialog shows the scan type, the total with its source line, a note that the unit
        // price is only used for checking, and the slight-difference warning.
        listOf("识别类型：加油小票", "¥148.00 · TOTAL 148.00", "单价只用于校验", OCR_WARNING_TOTAL_SLIGHT_DIFF).forEach {
            composeRule.onNodeWithText(it, substring = true).assertExists()
        }
        composeRule.onNodeWithText("确认填入").performClick()
        // The mileage read from the image is now in the form.
        field("里程").assert(hasText("12345"))
        // The warning stays on the form after the values are confirmed.
        composeRule.onNodeWithText(OCR_WARNING_TOTAL_SLIGHT_DIFF, substring = true).assertExists()
        composeRule.onNodeWithText("保存").performScrollTo().performClick()
        // Waits until the fill reaches storage.
        composeRule.waitUntil(10_000) { MaintenanceStorage.load(context).fuelRecords.isNotEmpty() }
        val fill = MaintenanceStorage.load(context).fuelRecords.single()
        val day = Calendar.getInstance().apply { timeInMillis = fill.createdAt }
        // The saved fill carries the image's mileage, volume, total and grade.
        assertEquals(listOf(12_345, 20.0, 148.0, "95"), listOf(fill.mileageKm, fill.liters, fill.totalPrice, fill.gasType))
        // The receipt's date, 18 May 2024, becomes the fill's date.
        assertEquals(listOf(2024, Calendar.MAY, 18), listOf(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)))
    }

    @Test
    fun aPickedImageWithoutNumbersLeavesTheFormAsItWas() = openFuelForm { scenario ->
        composeRule.onNodeWithText("从相册选择").performClick()
        // Copied into the cache directory so a file URI can be handed back.
        val picked = File(context.cacheDir, "words.png").apply { writeBytes(image("words.png")) }
        // The picker answers with the image as the intent's data.
        answer(scenario) { Intent().setData(Uri.fromFile(picked)) }
        // A message reports that no fuel numbers were found.
        waitForText("没有识别到加油数字，表单未改动。")
        // No confirm dialog, and the domestic build offers no enhance or text fallback instead.
        assertTrue(composeRule.onAllNodesWithText("确认填入").fetchSemanticsNodes().isEmpty())
        // The mileage keeps the bike's prefilled 1,000.
        field("里程").assert(hasText("1000"))
        // The volume stays empty.
        field("加油量").assert(hasText(""))
    }
}
