/*
 * Runs the local backup flow through the real activity. Each test starts from a stored bike A with
 * one oil record, opens the sync and backup overlay, and answers the document pickers it starts
 * with files in the cache directory. Export writes to the picked file. Import reads it, checks its
 * format, then merges or overwrites after a dialog. Outcomes are read back from MaintenanceStorage
 * once the overlay shows its success text.
 */
package ren.ahren.motomaintenance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Local backup through MainActivity: the sync overlay's local backup exports, merges and overwrites. */
@RunWith(RobolectricTestRunner::class)
class LocalBackupTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val bikeA = Motorcycle("A", "Bike A", "M", 1000, 0xFF78D8FFL)
    private val bikeB = Motorcycle("B", "Bike B", "N", 2000, 0xFF78D8FFL)
    private val oil = MaintenanceRecord("r1", "A", "机油", 900, 3_000, null, "", 1_700_000_000_000L, partsCost = 80.0)

    @Before
    fun seed() {
        // Runs before each test, so every launch skips the privacy gate and starts from the same
        // local data.
        MaintenanceStorage.savePrivacyConsent(context)
        MaintenanceStorage.save(context, AppState(listOf(bikeA), listOf(oil), emptyList(), bikeA.id))
    }

    private fun stored() = MaintenanceStorage.load(context)
    /**
     * Scrolls the node into view before clicking; dialog buttons are clicked without scrolling.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    private fun clickInDialog(text: String) = composeRule.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Starts the app, opens the sync / backup overlay and runs [block]. */
    private fun inBackup(block: (ActivityScenario<MainActivity>) -> Unit) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            composeRule.waitForIdle()
            // Two seconds on the Compose clock, then the overlay is opened by its icon's content
            // description.
            composeRule.mainClock.advanceTimeBy(2_000)
            composeRule.onNodeWithContentDescription("同步/备份").performClick()
            block(scenario)
        }
    }

    /** Clicks [button] and answers the document picker it starts with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, file: File) {
        click(button)
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The picker never runs: its pending request is answered with RESULT_OK and a file
            // URI, as if the user had chosen that file.
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun backupFile(name: String, text: String) = File(context.cacheDir, name).apply { writeText(text) }

    @Test
    fun exportWritesTheBackupThatParseBackupStateReadsBack() {
        // The file the export writes into.
        val target = File(context.cacheDir, "export.json")
        inBackup { scenario ->
            pick(scenario, "导出备份", target)
            waitFor("备份已导出。")
        }
        // The written file parses back to exactly the stored state.
        assertEquals(stored(), MaintenanceStorage.parseBackupState(target.readText()))
    }

    @Test
    fun importRefusesAFileThatIsNotABackupThenMergesABackup() {
        // On the same id the local bike and record stay.
        val backup = MaintenanceStorage.toBackupJson(
            AppState(listOf(bikeA.copy(name = "Old A"), bikeB), listOf(oil.copy(note = "old")), emptyList(), bikeB.id),
        )
        inBackup { scenario ->
            pick(scenario, "导入备份", backupFile("notes.json", """{"mileageRecords": []}"""))
            waitFor("备份文件格式不正确。")
            composeRule.onNodeWithText("合并").assertDoesNotExist()
            // A real backup opens the merge-or-overwrite dialog.
            pick(scenario, "导入备份", backupFile("backup.json", backup.toString()))
            waitFor("合并")
            clickInDialog("合并")
            waitFor("已合并导入本地备份。")
        }
        val state = stored()
        // Merge keeps the local bike A over the backup's renamed copy and appends B.
        assertEquals(listOf(bikeA, bikeB), state.motorcycles)
        // The local oil record is kept over the backup's copy with the old note.
        assertEquals(listOf(oil), state.records)
        // The local selection stays, not the backup's B.
        assertEquals("A", state.selectedMotorcycleId)
    }

    @Test
    fun importOverwritesLocalDataAndGivesRecordsWithoutCurrencyTheChosenOne() {
        // The backup holds only bike B and one record of it, r2, with B selected.
        val backup = MaintenanceStorage.toBackupJson(
            AppState(listOf(bikeB), listOf(oil.copy(id = "r2", motorcycleId = "B")), emptyList(), bikeB.id),
        )
        // Removing r2's currency makes the import ask which currency to give it.
        backup.getJSONObject("state").getJSONArray("records").getJSONObject(0).remove("currency")
        inBackup { scenario ->
            pick(scenario, "导入备份", backupFile("backup.json", backup.toString()))
            waitFor("有 1 条记录没有币种，导入为：")
            // USD is chosen before overwriting.
            clickInDialog("USD $")
            clickInDialog("覆盖")
            waitFor("已覆盖导入本地备份。")
        }
        val state = stored()
        // Overwrite replaces everything: bike A and r1 are gone, r2 carries USD, and B becomes
        // selected.
        assertEquals(listOf(bikeB), state.motorcycles)
        assertEquals(listOf(oil.copy(id = "r2", motorcycleId = "B", currency = CurrencyUnit.USD)), state.records)
        assertEquals("B", state.selectedMotorcycleId)
    }
}
