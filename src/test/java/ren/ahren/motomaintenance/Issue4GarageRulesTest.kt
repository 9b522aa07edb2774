package ren.ahren.motomaintenance

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The first-run order, the consent outcomes and the last-bike refusal of deleteBike. */
@RunWith(RobolectricTestRunner::class)
class Issue4GarageRulesTest {
    private fun step(settled: Boolean = true, signedIn: Boolean = false, skipped: Boolean = false, bike: Boolean = false, dismissed: Boolean = false) =
        firstRunStep(true, settled, signedIn, skipped, bike, dismissed)

    @Test
    fun firstRunWaitsForTheCloudThenAsksSignInThenAFirstBike() {
        assertEquals(FirstRunStep.None, firstRunStep(false, false, false, false, false, false))
        // A stored session may still be restoring, so sign-in is not asked before the cloud settles.
        assertEquals(FirstRunStep.WaitForCloud, step(settled = false))
        assertEquals(FirstRunStep.Auth, step())
        assertEquals(FirstRunStep.AddMotorcycle, step(signedIn = true))
        assertEquals(FirstRunStep.AddMotorcycle, step(skipped = true))
        assertEquals(FirstRunStep.None, step(skipped = true, dismissed = true))
        assertEquals(FirstRunStep.None, step(signedIn = true, bike = true))
    }

    @Test
    fun dismissLeavesWithoutConsentWhileDeclineOnlyWarns() {
        assertEquals(PrivacyConsentDecision.ShowWarning, privacyConsentDecision(PrivacyConsentAction.Decline))
        assertEquals(PrivacyConsentDecision.LeaveWithoutConsent, privacyConsentDecision(PrivacyConsentAction.Dismiss))
    }

    @Test
    fun deleteBikeRefusesTheLastBikeAndKeepsItsFiles() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val app = AppStateHolders(context, domesticMarketHooks(), CoroutineScope(Dispatchers.Unconfined), false, defaultAppSettings(false))
        val photo = File(context.filesDir, "motorcycle-A.jpg").apply { writeBytes(byteArrayOf(1)) }
        val bike = Motorcycle("A", "A", "", 0, 0L, Uri.fromFile(photo).toString())
        val policy = InsurancePolicy("P", "A", effectiveOnDay = 0, expiresOnDay = 1, premiumAmount = 1.0,
            currency = CurrencyUnit.CNY, insurerName = "I", policyNumber = "N", updatedAt = 0)
        val attachment = insuranceAttachmentFile(context.filesDir, "P").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(2)) }
        app.motorcycles += bike
        app.insurancePolicies += policy

        assertFalse(deleteBike(app, bike))
        assertEquals(listOf(bike), app.motorcycles.toList())
        assertEquals(listOf(policy), app.insurancePolicies.toList())
        assertTrue(photo.exists() && attachment.exists())
    }
}
