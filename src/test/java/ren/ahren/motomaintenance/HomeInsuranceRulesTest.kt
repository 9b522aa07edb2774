/*
 * Checks the insurance and Home rules as plain functions, with no app running. It covers how the
 * expiry follows the start date, policy status and reminder notices, and which policy the Home
 * card shows. It also covers the order of form errors, the two-policy store with its attachment
 * files, and the monthly fuel spend. Policies come from a helper that places every date as a day
 * offset from a fixed epoch day, so no result depends on the real clock. Attachment cases write
 * under a JUnit temporary folder that is removed after each test.
 */
package ren.ahren.motomaintenance

import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HomeInsuranceRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A fixed epoch day used as today in every rule call, so outcomes never follow the real clock.
     */
    private val today = 20_000L

    /**
     * from and to are day offsets added to today for the effective and expiry days. Every policy
     * belongs to b1 unless bike is given, which is needed only to show that another bike's policy
     * is ignored.
     */
    private fun policy(id: String, from: Long, to: Long, bike: String = "b1", updatedAt: Long = 1L) = InsurancePolicy(
        id = id, motorcycleId = bike, effectiveOnDay = today + from, expiresOnDay = today + to, premiumAmount = 1.0,
        currency = CurrencyUnit.CNY, insurerName = "i", policyNumber = "n", updatedAt = updatedAt,
    )

    @Test
    fun expiryFollowsTheStartDateOnlyWhereTheBuildSaysAndAsksWhenHandSet() {
        val start = LocalDate.of(2025, 3, 1).toEpochDay()
        val moved = LocalDate.of(2025, 4, 1).toEpochDay()
        // One calendar year after moved: the expiry that moving the start to moved should produce.
        val rigid = LocalDate.of(2026, 4, 1).toEpochDay()
        val domestic = insuranceDateLinkMode(isOverseasBuild = false)
        // Domestic mode with an expiry not marked hand-set: moving the start pulls the expiry to
        // one year after the new start. The expected link carries rigid in its first and third
        // fields, with the boolean false.
        assertEquals(InsuranceExpiryLink(rigid, false, rigid), insuranceExpiryAfterEffectiveChange(domestic, start, moved, 99L, false))
        // The same move with a hand-set expiry keeps 99 and turns the boolean true, so the user is
        // asked. rigid is still carried as the third field for the realign choice.
        assertEquals(InsuranceExpiryLink(99L, true, rigid), insuranceExpiryAfterEffectiveChange(domestic, start, moved, 99L, true))
        // Old and new start are the same day, so nothing moved: even a hand-set expiry is kept and
        // no question is raised.
        assertEquals(InsuranceExpiryLink(99L, false, rigid), insuranceExpiryAfterEffectiveChange(domestic, moved, moved, 99L, true))
        val overseas = insuranceDateLinkMode(isOverseasBuild = true)
        // In overseas mode the expiry stays at 99 with no question, although it is not hand-set;
        // rigid is still offered.
        assertEquals(InsuranceExpiryLink(99L, false, rigid), insuranceExpiryAfterEffectiveChange(overseas, start, moved, 99L, false))
        // A leap day's year on is 28 February, and that expiry still counts as linked.
        val leap = LocalDate.of(2024, 2, 29).toEpochDay()
        assertEquals(LocalDate.of(2025, 2, 28).toEpochDay(), insuranceNewPolicyExpiresOn(leap))
        // The expiry equals the year-on day computed from the leap start, so it is not treated as
        // hand-edited.
        assertFalse(insuranceExpiryStartsHandEdited(leap, LocalDate.of(2025, 2, 28).toEpochDay()))
        // Month 13 gives null rather than rolling into the next year.
        assertNull(parseIsoDateToEpochDay("2025-13-01"))
    }

    @Test
    fun statusAndNoticeFollowTheExpiryWindowAndTheOtherPolicies() {
        // Days left before expiry decide the status: 0 is already Expired, 30 is Renewable and 31
        // is Active, so the renewal window is the last 30 days, inclusive.
        assertEquals(InsuranceStatus.Expired, insuranceStatus(today, today))
        assertEquals(InsuranceStatus.Renewable, insuranceStatus(today + 30, today))
        assertEquals(InsuranceStatus.Active, insuranceStatus(today + 31, today))
        // The policy overload also looks at the start day: a policy starting tomorrow is Upcoming.
        assertEquals(InsuranceStatus.Upcoming, insuranceStatus(policy("u", 1, 366), today))
        // Started 335 days ago and ends in 30 days, so it is inside the renewal window.
        val renewable = policy("r", -335, 30)
        assertEquals(InsuranceReminderNotice.RenewSoon, insuranceReminderNotice(listOf(renewable), "b1", today))
        // A renewal on file silences it; another bike's policy does not.
        assertNull(insuranceReminderNotice(listOf(renewable, policy("n", 30, 395)), "b1", today))
        assertEquals(InsuranceReminderNotice.RenewSoon, insuranceReminderNotice(listOf(renewable, policy("x", 30, 395, bike = "b2")), "b1", today))
        // Expiring today with nothing else on file asks for a renewal of an expired policy.
        assertEquals(InsuranceReminderNotice.ExpiredRenew, insuranceReminderNotice(listOf(policy("e", -365, 0)), "b1", today))
        // One policy lapsed 35 days ago, beside one in force until day +330.
        val stale = listOf(policy("e", -400, -35), policy("a", -35, 330))
        // A lapsed policy next to the in-force one prompts deleting the old one.
        assertEquals(InsuranceReminderNotice.DeleteStale, insuranceReminderNotice(stale, "b1", today))
        // The card shows the in-force policy, with both flags set.
        assertEquals(HomeInsurancePresentation(stale[1], true, true), homeInsurancePresentation(stale, "b1", today))
        // b2 owns no policy, so nothing is shown and both flags are false.
        assertEquals(HomeInsurancePresentation(null, false, false), homeInsurancePresentation(stale, "b2", today))
    }

    @Test
    fun displayedPolicyPrefersInForceThenSoonestUpcomingThenLatestExpired() {
        // Four candidates for b1: one expired, one in force, and two upcoming, starting in 60 and
        // 10 days.
        val expired = policy("e", -400, -35)
        val upcomingLate = policy("ul", 60, 425)
        val upcomingSoon = policy("us", 10, 375)
        val inForce = policy("a", -35, 330)
        // The in-force policy wins even though it is listed last.
        assertEquals(inForce, selectDisplayedCompulsoryPolicy(listOf(expired, upcomingSoon, inForce), "b1", today))
        // With none in force, the upcoming policy that starts soonest (+10 against +60) is shown,
        // not the expired one.
        assertEquals(upcomingSoon, selectDisplayedCompulsoryPolicy(listOf(expired, upcomingLate, upcomingSoon), "b1", today))
        // With only expired policies, the one with the latest expiry (-35 over -435) is shown.
        assertEquals(expired, selectDisplayedCompulsoryPolicy(listOf(policy("o", -800, -435), expired), "b1", today))
        // The editor opens on the displayed policy by its id; a bike with no policies opens the
        // create form.
        assertEquals(InsuranceEditorScreen.Edit("a"), initialInsuranceEditorScreen(listOf(expired, inForce), "b1", today))
        assertEquals(InsuranceEditorScreen.Create, initialInsuranceEditorScreen(listOf(expired), "b2", today))
    }

    @Test
    fun formErrorsComeInTheirOrder() {
        // An amount of 0 fails first, even with the days reversed and both names blank, so the
        // checks run amount, date order, insurer, then policy number.
        assertEquals(InsuranceFormError.Amount, validateInsuranceForm(0.0, 2L, 1L, "", ""))
        // A first day after the second fails the date-order check; equal days pass, as the next
        // lines show.
        assertEquals(InsuranceFormError.DateOrder, validateInsuranceForm(1.0, 2L, 1L, "", ""))
        // An insurer of only a space counts as blank.
        assertEquals(InsuranceFormError.Insurer, validateInsuranceForm(1.0, 1L, 1L, " ", ""))
        assertEquals(InsuranceFormError.PolicyNumber, validateInsuranceForm(1.0, 1L, 1L, "i", ""))
        assertNull(validateInsuranceForm(1.0, 1L, 1L, "i", "n"))
    }

    @Test
    fun aThirdPolicyIsRefusedWhileEditsAtTheLimitSaveAndDeleteTakesTheFile() {
        // Two policies are already stored for b1, which is the limit the next call meets.
        val policies = mutableListOf(policy("a", -35, 330), policy("b", 330, 695))
        // A new id is refused with LimitReached.
        assertEquals(CompulsoryPolicyWrite.LimitReached, upsertCompulsoryPolicy(policies, policy("c", 0, 365)))
        // The same id replaces policy a in place rather than adding a third.
        assertTrue(upsertCompulsoryPolicy(policies, policy("a", -35, 331)) is CompulsoryPolicyWrite.Saved)
        // Still two entries in the same order, with a's expiry moved one day later.
        assertEquals(listOf(today + 331, today + 695), policies.map { it.expiresOnDay })
        val filesDir = tmp.root
        // The attachment path is built from the files directory and the policy id; the UI test
        // uses the same helper to find the stored copy.
        val file = insuranceAttachmentFile(filesDir, "a")
        // A three-byte source copies successfully.
        assertTrue(copyInsuranceAttachment(ByteArrayInputStream(byteArrayOf(1, 2, 3)), file))
        // Removing returns the removed policy and deletes its attachment file.
        assertEquals("a", removeCompulsoryPolicy(policies, "a", filesDir)?.id)
        assertFalse(file.exists())
        assertEquals(listOf("b"), policies.map { it.id })
    }

    @Test
    fun anEmptyCopyFailsAndLeavesNoFile() {
        val dest = insuranceAttachmentFile(tmp.root, "p")
        // A zero-byte source counts as a failure and leaves no file behind.
        assertFalse(copyInsuranceAttachment(ByteArrayInputStream(ByteArray(0)), dest))
        assertFalse(dest.exists())
        // After a failed copy the attachment state is the false one, whatever file name and type
        // were given.
        assertEquals(InsuranceLocalAttachment(false), insuranceLocalAttachmentAfterCopy(false, dest, "x.pdf", "application/pdf"))
    }

    @Test
    fun lastMonthsFuelSpendReachesBackAcrossTheYearInTheMainCurrency() {
        // Noon on the 15th in the default time zone, so each stamp sits well inside its month.
        // Calendar months are zero-based, hence the named constants.
        fun at(year: Int, month: Int) = Calendar.getInstance().apply { set(year, month, 15, 12, 0) }.timeInMillis
        // Two December fills, 40 CNY and 9 USD, and one January fill of 70 CNY.
        val fills = listOf(
            FuelRecord("d", "b1", 100, 5.0, 40.0, at(2025, Calendar.DECEMBER)),
            FuelRecord("u", "b1", 200, 5.0, 9.0, at(2025, Calendar.DECEMBER), currency = CurrencyUnit.USD),
            FuelRecord("j", "b1", 300, 5.0, 70.0, at(2026, Calendar.JANUARY)),
        )
        // Now falls in the same January as the last fill.
        val now = at(2026, Calendar.JANUARY)
        // The previous month reaches back into December of the year before and sums only CNY: 40,
        // with the 9 USD left out.
        assertEquals(40.0, homePreviousMonthFuelSpend(fills, CurrencyUnit.CNY, now), 0.0)
        // This month holds only the January fill of 70.
        assertEquals(70.0, homeMonthlyFuelSpend(fills, CurrencyUnit.CNY, now), 0.0)
    }
}
