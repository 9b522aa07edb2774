/*
 * Runs the privacy gate, the first run and the garage dialogs through MainActivity under
 * Robolectric. Each test writes storage before start() launches the activity; the privacy test
 * writes nothing, so the gate appears. Assertions check both the screen and what was saved, read
 * back through stored(). Saved state is polled with waitUntil because writes can finish after the
 * screen has changed.
 */
package ren.ahren.motomaintenance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The garage through MainActivity: consent, first run, add / switch / edit / delete a bike, header. */
@RunWith(RobolectricTestRunner::class)
class GarageTest {
    /**
     * An empty rule attaches to the activity start() launches, which leaves each test free to
     * write storage before launch.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Waits for idle and then moves the Compose clock two seconds forward before the test's first
     * lookup.
     */
    private fun start(): ActivityScenario<MainActivity> {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return ActivityScenario.launch<MainActivity>(launch).also {
            composeRule.waitForIdle()
            composeRule.mainClock.advanceTimeBy(2_000)
        }
    }

    /**
     * click scrolls the node into view before clicking. tap clicks without scrolling.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(text: String) = composeRule.onNodeWithText(text).performClick()
    /**
     * Matches an editable field by its label text.
     */
    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Limits the match to nodes inside a dialog, because texts such as the bike names, "添加车辆" and
     * "删除" can also match outside it.
     */
    private fun inDialog(text: String) = composeRule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun openGarage() = composeRule.onNodeWithContentDescription("我的车库").performClick()
    private fun stored() = MaintenanceStorage.load(context)
    private fun bike(id: String, photoUri: String? = null) = Motorcycle(id, "Bike $id", "M", 1000, 0xFF78D8FFL, photoUri)

    /**
     * Consent is stored first, so the gate does not show. The first bike passed becomes the
     * selected one, which means at least one bike is needed.
     */
    private fun seed(vararg bikes: Motorcycle, fuel: List<FuelRecord> = emptyList(), policies: List<InsurancePolicy> = emptyList()) {
        MaintenanceStorage.savePrivacyConsent(context)
        MaintenanceStorage.save(context, AppState(bikes.toList(), emptyList(), fuel, bikes.first().id, insurancePolicies = policies))
    }

    @Test
    fun privacyGateOpensTheDocumentsDeclineKeepsItAgreeIsStoredOnce() {
        // Robolectric creates no content provider by itself; start WorkManager's as the manifest declares it.
        if (runCatching { WorkManager.getInstance(context) }.isFailure) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        }
        // No consent is stored yet, so the gate shows. Each document opens and closes, and
        // declining shows the message without storing consent.
        start().use {
            composeRule.onNodeWithText("隐私保护提示").assertExists()
            composeRule.onNodeWithText(PRIVACY_INTRO_BODY_ZH).assertExists()
            click("隐私政策")
            composeRule.onNodeWithText("信息收集范围").assertExists()
            tap("我知道了")
            click("用户协议")
            composeRule.onNodeWithText("服务内容").assertExists()
            tap("我知道了")
            click("不同意")
            composeRule.onNodeWithText(ChineseCopy.privacyDeclinedMessage).assertExists()
            assertFalse(MaintenanceStorage.hasPrivacyConsent(context))
            click("同意并继续")
            composeRule.onNodeWithText("隐私保护提示").assertDoesNotExist()
            assertTrue(MaintenanceStorage.hasPrivacyConsent(context))
            // scheduleReminders ran: the daily check is enqueued.
            composeRule.waitUntil(10_000) {
                WorkManager.getInstance(context).getWorkInfosForUniqueWork("maintenance_due_daily_check").get().isNotEmpty()
            }
        }
        // A second launch reads the stored consent and does not show the gate again.
        start().use { composeRule.onNodeWithText("隐私保护提示").assertDoesNotExist() }
    }

    @Test
    fun firstRunSkipsSignInAddsAFirstBikeAndAppliesTheTemplate() {
        // What the gate leaves behind on a new install.
        MaintenanceStorage.savePrivacyConsent(context)
        // With the first run marked pending, the skip offer shows after launch.
        MaintenanceStorage.saveFirstRunPending(context)
        start().use {
            tap("稍后再说")
            composeRule.onNodeWithText("添加车辆").assertExists()
            click("保存")
            // Saving with empty fields shows the validation message and adds nothing.
            composeRule.onNodeWithText("请填写名称和当前里程。").assertExists()
            field("名称").performTextInput("First")
            field("当前里程 (km)").performTextInput("1200")
            click("保存")
            click("套用所选项目")
            // The template is saved asynchronously. The test waits until records exist, then
            // checks they all belong to the one new bike, which kept the Chain drive kind.
            composeRule.waitUntil(10_000) { stored().records.isNotEmpty() }
            val state = stored()
            assertEquals(listOf("First" to 1200), state.motorcycles.map { it.name to it.currentMileageKm })
            assertEquals(MaintenanceDriveKind.Chain, state.motorcycles.single().driveKind)
            assertTrue(state.records.all { it.motorcycleId == state.motorcycles.single().id })
            assertFalse(MaintenanceStorage.isFirstRunPending(context))
        }
        // The pending flag was cleared, so a new launch no longer offers the skip.
        start().use { composeRule.onNodeWithText("稍后再说").assertDoesNotExist() }
    }

    @Test
    fun garageAddsASecondBikeWithAPhotoAndSelectsIt() {
        seed(bike("A"))
        // Picked from cacheDir. The check at the end reads the bytes through the stored URI's
        // path, so whatever file that URI names must hold the same three bytes.
        val picked = File(context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        start().use { scenario ->
            openGarage()
            inDialog("添加车辆").performClick()
            field("名称").performTextInput("Bike B")
            field("当前里程 (km)").performTextInput("800")
            // This choice is what makes the saved drive kind Scooter.
            click("踏板")
            click("上传照片")
            // Robolectric starts no picker. The shadow takes the pending request for a result and
            // answers it with RESULT_OK and the file URI.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                val request = shadow.nextStartedActivityForResult
                shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            click("保存")
            // Another dialog follows the save, and this closes it.
            click("取消")
            // The photo URI is written after the bike itself, so the test waits for it on the
            // second bike.
            composeRule.waitUntil(10_000) { stored().motorcycles.getOrNull(1)?.photoUri != null }
            val state = stored()
            val added = state.motorcycles[1]
            assertEquals(listOf("Bike B", 800, MaintenanceDriveKind.Scooter), listOf(added.name, added.currentMileageKm, added.driveKind))
            // The added bike becomes the selected one.
            assertEquals(added.id, state.selectedMotorcycleId)
            assertTrue(File(Uri.parse(added.photoUri).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        }
    }

    @Test
    fun garageSwitchesBikesEditsOneThatStaysUnselectedAndTheHeaderTogglesTheTheme() {
        seed(bike("A"), bike("B"))
        start().use {
            openGarage()
            // Picking B in the dialog saves it as selected, and the header's garage button then
            // shows its name.
            inDialog("Bike B").performClick()
            composeRule.waitUntil(10_000) { stored().selectedMotorcycleId == "B" }
            composeRule.onNodeWithContentDescription("我的车库").assertTextContains("Bike B")
            openGarage()
            // Index 0 of the edit buttons is bike A's, so this renames A while B is selected.
            composeRule.onAllNodesWithText("编辑信息")[0].performClick()
            field("名称").performTextClearance()
            field("名称").performTextInput("Renamed")
            click("保存")
            composeRule.waitUntil(10_000) { stored().motorcycles[0].name == "Renamed" }
            // Editing bike A leaves B selected.
            assertEquals(listOf("Bike B", "B"), listOf(stored().motorcycles[1].name, stored().selectedMotorcycleId))
            composeRule.onNodeWithContentDescription("我的车库").assertTextContains("Bike B")

            composeRule.onNodeWithContentDescription("主题").performClick()
            // The theme it started with is not fixed here, so either saved value is accepted.
            val theme = MaintenanceStorage.loadSettings(context, defaultAppSettings(false)).theme
            assertTrue(theme == ThemePreference.DARK || theme == ThemePreference.LIGHT)
            // The more menu lists feedback, privacy and settings.
            composeRule.onNodeWithContentDescription("更多").performClick()
            listOf("用户反馈", "隐私与协议", "设置").forEach { composeRule.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun garageDeletesABikeWithItsHistoryFilesAndRefusesTheLastOne() {
        val photo = File(context.filesDir, "motorcycle-B.jpg").apply { writeBytes(byteArrayOf(7)) }
        // The policy has hasLocalAttachment set, and its attachment file exists, so the test can
        // show that deleting B removes it.
        val policy = InsurancePolicy("P", "B", effectiveOnDay = 0, expiresOnDay = 365, premiumAmount = 1.0,
            currency = CurrencyUnit.CNY, insurerName = "I", policyNumber = "N", updatedAt = 0, hasLocalAttachment = true)
        val attachment = insuranceAttachmentFile(context.filesDir, "P").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(9)) }
        seed(bike("A"), bike("B", Uri.fromFile(photo).toString()),
            fuel = listOf(FuelRecord("F", "B", 1100, 10.0, 80.0, 0L)), policies = listOf(policy))
        start().use {
            openGarage()
            // Index 1 of the delete buttons is bike B's. Its confirmation text must match what
            // deleteConfirmationCopy builds for B.
            composeRule.onAllNodesWithText("删除")[1].performClick()
            composeRule.onNodeWithText(deleteConfirmationCopy(ChineseCopy, DeleteTarget.Bike(bike("B"))).message).assertExists()
            inDialog("删除").performClick()
            // Waits until the deletion is saved. After that, B's fuel record, its policy, the
            // photo and the attachment file must all be gone.
            composeRule.waitUntil(10_000) { stored().motorcycles.size == 1 }
            val state = stored()
            assertEquals(listOf("A"), state.motorcycles.map { it.id })
            assertTrue(state.fuelRecords.isEmpty() && state.insurancePolicies.isEmpty())
            assertFalse(photo.exists() || attachment.exists())

            openGarage()
            // A is now the only bike. Deleting it shows the refusal message, and storage still
            // holds A.
            inDialog("删除").performClick()
            composeRule.onNodeWithText("至少需要保留一辆车。").assertExists()
            assertEquals(listOf("A"), stored().motorcycles.map { it.id })
        }
    }
}
