package ren.ahren.motomaintenance

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cloud.CloudSyncStandIn

/**
 * Cloud sync through MainActivity against the sync server stand-in. This device's session is stored
 * before the start; the other device is a second session of the same account, made by the test
 * through the stand-in's API.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: CloudSyncStandIn
    private val email = "rider@example.com"
    private val bikeA = Motorcycle("A", "Bike A", "M", 1000, 0xFF78D8FFL)
    private val bikeB = Motorcycle("B", "Bike B", "M", 2000, 0xFF78D8FFL)

    @Before
    fun startServer() {
        server = CloudSyncStandIn.start()
        System.setProperty("motolog.api.url", server.url)
        ApiConfig.URL = server.url
        MaintenanceStorage.savePrivacyConsent(context)
        runBlocking { CloudSyncService.signUp(email, "secret1") }.getOrThrow()
        MaintenanceStorage.saveCloudSession(context, session())
    }

    @After
    fun stopServer() {
        server.close()
        System.clearProperty("motolog.api.url")
    }

    private fun session() = runBlocking { CloudSyncService.signIn(email, "secret1") }.getOrThrow()

    /** The other device uploads its state against the version it expects. */
    private fun otherDeviceUploads(vararg bikes: Motorcycle, expected: Long) {
        val state = AppState(bikes.toList(), emptyList(), emptyList(), bikes.first().id)
        val outcome = runBlocking { CloudSyncService.upload(session(), state, expected, force = false) }.getOrThrow()
        assert(outcome is CloudSyncService.UploadOutcome.Success)
    }

    private fun start(): ActivityScenario<MainActivity> {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return ActivityScenario.launch<MainActivity>(launch).also {
            composeRule.waitForIdle()
            composeRule.mainClock.advanceTimeBy(2_000)
        }
    }

    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    private fun inDialog(text: String) = composeRule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun waitFor(text: String) = composeRule.waitUntil(20_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitUntil(condition: () -> Boolean) = composeRule.waitUntil(20_000, condition)
    /** The failed sync pill: its label, or its icon alone where the header is too narrow for the label. */
    private val failedPill = hasText("同步失败 重试") or hasContentDescription("同步失败")
    /** The pill while a sync runs or waits to start. */
    private val syncingPill = hasText("同步中") or hasContentDescription("同步中")
    private fun openSync() = composeRule.onNodeWithContentDescription("同步/备份").performClick()
    private fun stored() = MaintenanceStorage.load(context)
    private fun cloudBikes() = server.account(email)!!.state!!.getJSONArray("motorcycles").let { list ->
        (0 until list.length()).map { list.getJSONObject(it).getString("id") }
    }

    @Test
    fun uploadAndDownloadByHandKeepTheStoredVersionAndRevision() {
        otherDeviceUploads(bikeB, expected = 0)
        MaintenanceStorage.save(context, AppState(listOf(bikeA), emptyList(), emptyList(), "A"))
        MaintenanceStorage.saveCloudVersion(context, 1)
        start().use {
            openSync()
            waitFor("云同步登录状态已恢复")
            click("上传本机")
            waitFor("已同步到云端")
            assertEquals(listOf("A"), cloudBikes())
            assertEquals(2L, server.account(email)!!.version)
            assertEquals(2L, MaintenanceStorage.loadCloudVersion(context))
            assertFalse(MaintenanceStorage.isCloudStateDirty(context))

            otherDeviceUploads(bikeB, expected = 2)
            click("下载云端")
            waitFor("已下载云端数据")
            assertEquals(listOf("B"), stored().motorcycles.map { it.id })
            assertEquals(3L, MaintenanceStorage.loadCloudVersion(context))
            assertFalse(MaintenanceStorage.isCloudStateDirty(context))
        }
    }

    @Test
    fun aConflictIsDeferredOnCancelAndOverwrittenOnRequest() {
        otherDeviceUploads(bikeB, expected = 0)
        MaintenanceStorage.save(context, AppState(listOf(bikeA), emptyList(), emptyList(), "A"))
        MaintenanceStorage.markCloudStateDirty(context)
        start().use {
            // The startup's automatic upload meets the other device's version 1. It is queued once
            // the session refresh is back, then waits out the auto-sync debounce (1.5 s of the app's
            // clock). Each poll of a wait moves that clock one 16 ms frame, so the debounce alone took
            // about 94 polls, most of the wait on a loaded machine; it is passed in one step instead.
            waitUntil { composeRule.onAllNodes(syncingPill or hasText("云端数据有更新")).fetchSemanticsNodes().isNotEmpty() }
            composeRule.mainClock.advanceTimeBy(1_500)
            waitFor("云端数据有更新")
            inDialog("先下载云端").assertExists()
            inDialog("覆盖云端").assertExists()
            inDialog("取消").performClick()
            assertEquals(1L, MaintenanceStorage.loadDeferredUploadConflictVersion(context))
            openSync()
            waitFor("自动同步已暂停")
            assertEquals(listOf("B"), cloudBikes())

            click("上传本机")
            waitFor("云端数据有更新")
            inDialog("覆盖云端").performClick()
            waitUntil { server.account(email)!!.version == 2L }
            waitUntil { !MaintenanceStorage.isCloudStateDirty(context) }
            assertEquals(listOf("A"), cloudBikes())
            assertEquals(2L, MaintenanceStorage.loadCloudVersion(context))
            assertNull(MaintenanceStorage.loadDeferredUploadConflictVersion(context))
        }
    }

    @Test
    fun aSavedChangeUploadsByItselfAndAFailedPillRetriesOnTap() {
        otherDeviceUploads(bikeA, bikeB, expected = 0)
        MaintenanceStorage.save(context, AppState(listOf(bikeA, bikeB), emptyList(), emptyList(), "A"))
        MaintenanceStorage.saveCloudVersion(context, 1)
        start().use {
            openSync()
            waitFor("云同步登录状态已恢复")
            click(ChineseCopy.done)
            // The server can't be reached: the change stays on this device and the pill fails.
            ApiConfig.URL = "https://localhost:1"
            composeRule.onNodeWithContentDescription("我的车库").performClick()
            inDialog("Bike B").performClick()
            waitUntil { composeRule.onAllNodes(failedPill).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("B", stored().selectedMotorcycleId)
            assertEquals("A", server.account(email)!!.state!!.getString("selectedMotorcycleId"))

            // The clock stops before the first automatic retry (5 s), so the tap alone uploads.
            composeRule.mainClock.autoAdvance = false
            ApiConfig.URL = server.url
            composeRule.onNode(failedPill).performClick()
            composeRule.mainClock.advanceTimeBy(2_000)
            waitUntil { server.account(email)!!.version == 2L }
            composeRule.mainClock.autoAdvance = true
            assertEquals("B", server.account(email)!!.state!!.getString("selectedMotorcycleId"))
            waitUntil { !MaintenanceStorage.isCloudStateDirty(context) }
            assertEquals(2L, MaintenanceStorage.loadCloudVersion(context))
        }
    }

    @Test
    fun aFirstRunWithoutLocalDataWaitsForTheSilentDownloadOfTheCloudCopy() {
        otherDeviceUploads(bikeB, expected = 0)
        MaintenanceStorage.saveFirstRunPending(context)
        start().use {
            waitUntil { !MaintenanceStorage.isFirstRunPending(context) }
            assertEquals(listOf("B"), stored().motorcycles.map { it.id })
            assertEquals(1L, MaintenanceStorage.loadCloudVersion(context))
            assertFalse(MaintenanceStorage.isCloudStateDirty(context))
            waitFor("Bike B")
            // The first run went past its add-motorcycle step: the cloud copy had a bike.
            composeRule.onNodeWithText(ChineseCopy.addMotorcycleTitle()).assertDoesNotExist()
        }
    }
}
