package ren.ahren.motomaintenance

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun launcherIntentStartsTheAppOnItsBottomBar() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Consent was given on an earlier start; the privacy gate has its own test.
        MaintenanceStorage.savePrivacyConsent(context)
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            composeRule.waitForIdle()
            // The domestic build starts in Chinese: Home, Fuel, Maintenance.
            listOf("首页", "油耗", "保养").forEach { label ->
                composeRule.onNodeWithText(label).assertExists()
            }
        }
    }
}
