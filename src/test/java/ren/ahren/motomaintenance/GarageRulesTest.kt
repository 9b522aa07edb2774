/*
 * Checks garage rules without the UI: firstRunStep's decision table, which consent outcome leaves
 * the app, deleteBike refusing the only bike, and persistMotorcyclePhoto landing on the right bike
 * when the list changes while it waits. The last two build AppStateHolders on a
 * Dispatchers.Unconfined scope and inspect its lists directly. The photo test holds persistMutex
 * itself to fix when the save may go on.
 */
package ren.ahren.motomaintenance

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The first-run order, the consent outcomes, the last-bike refusal of deleteBike and a bike photo's save. */
@RunWith(RobolectricTestRunner::class)
class GarageRulesTest {
    /**
     * Fixes firstRunStep's first argument to true. The other flags default to the cloud having
     * settled and the user not having signed in, skipped, added a bike or dismissed.
     */
    private fun step(settled: Boolean = true, signedIn: Boolean = false, skipped: Boolean = false, bike: Boolean = false, dismissed: Boolean = false) =
        firstRunStep(true, settled, signedIn, skipped, bike, dismissed)

    @Test
    fun firstRunWaitsForTheCloudThenAsksSignInThenAFirstBike() {
        // With the first argument false, every flag false gives None.
        assertEquals(FirstRunStep.None, firstRunStep(false, false, false, false, false, false))
        // A stored session may still be restoring, so sign-in is not asked before the cloud settles.
        assertEquals(FirstRunStep.WaitForCloud, step(settled = false))
        assertEquals(FirstRunStep.Auth, step())
        // Signing in or skipping both move on to adding a bike. Dismissing after a skip, or having
        // a bike after signing in, ends the first run.
        assertEquals(FirstRunStep.AddMotorcycle, step(signedIn = true))
        assertEquals(FirstRunStep.AddMotorcycle, step(skipped = true))
        assertEquals(FirstRunStep.None, step(skipped = true, dismissed = true))
        assertEquals(FirstRunStep.None, step(signedIn = true, bike = true))
    }

    @Test
    fun dismissLeavesWithoutConsentWhileDeclineOnlyWarns() {
        // Decline only shows a warning and leaves the gate open. Dismiss leaves without consent.
        assertEquals(PrivacyConsentDecision.ShowWarning, privacyConsentDecision(PrivacyConsentAction.Decline))
        assertEquals(PrivacyConsentDecision.LeaveWithoutConsent, privacyConsentDecision(PrivacyConsentAction.Dismiss))
    }

    @Test
    fun deleteBikeRefusesTheLastBikeAndKeepsItsFiles() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val app = AppStateHolders(context, domesticMarketHooks(), CoroutineScope(Dispatchers.Unconfined), false, defaultAppSettings(false))
        // A photo and an insurance attachment exist on disk before the call, so the test can show
        // the refusal removes neither.
        val photo = File(context.filesDir, "motorcycle-A.jpg").apply { writeBytes(byteArrayOf(1)) }
        val bike = Motorcycle("A", "A", "", 0, 0L, Uri.fromFile(photo).toString())
        val policy = InsurancePolicy("P", "A", effectiveOnDay = 0, expiresOnDay = 1, premiumAmount = 1.0,
            currency = CurrencyUnit.CNY, insurerName = "I", policyNumber = "N", updatedAt = 0)
        val attachment = insuranceAttachmentFile(context.filesDir, "P").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(2)) }
        app.motorcycles += bike
        app.insurancePolicies += policy

        // A is the only bike, so deleteBike returns false and the bike, its policy and both files
        // all remain.
        assertFalse(deleteBike(app, bike))
        assertEquals(listOf(bike), app.motorcycles.toList())
        assertEquals(listOf(policy), app.insurancePolicies.toList())
        assertTrue(photo.exists() && attachment.exists())
    }

    @Test
    fun aPhotoSavedWhileAnEarlierBikeIsDeletedLandsOnItsOwnBike() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val app = AppStateHolders(context, domesticMarketHooks(), CoroutineScope(Dispatchers.Unconfined), false, defaultAppSettings(false))
        val photo = File(context.filesDir, "motorcycle-B.jpg").apply { writeBytes(byteArrayOf(1)) }
        val bike = Motorcycle("B", "B", "", 0, 0L)
        app.motorcycles += listOf(Motorcycle("A", "A", "", 0, 0L), bike)
        // The test holds the lock first. The save launched UNDISPATCHED runs straight away and
        // then waits on the lock.
        app.persistMutex.lock()
        val save = launch(start = CoroutineStart.UNDISPATCHED) {
            persistMotorcyclePhoto(
                context, "", photo.name, app.motorcycles, bike, app.persistMutex, app.insurancePolicies, app.records,
                app.fuelRecords, app.mileageRecords, app.ignoredFuelSegments, app.copy, app.autoSyncRequests,
                app.selectedMotorcycleId, app.localUnreadable, app.syncMessage, app.syncNoticeKind, app.appSettings,
                app.autoSyncRetryAttempt, app.autoSyncRetryJob, app.conflictDeferral, app.cloudSession,
                app.cloudLookupUnresolved, app.autoSyncQueued,
            )
        }
        // The save waits for the lock while the first bike is deleted.
        app.motorcycles.removeAt(0)
        // When the lock is released, B has moved from index 1 to index 0. The assertion requires
        // the photo URI to end up on B, and the list to hold nothing else.
        app.persistMutex.unlock()
        save.join()
        assertEquals(listOf(bike.copy(photoUri = Uri.fromFile(photo).toString())), app.motorcycles.toList())
    }
}
