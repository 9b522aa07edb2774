/*
 * Unit tests of the top-level functions behind the Fuel page. They cover how newest-first fills
 * become segments of kind Counted, Gap or Ignored; how counted segments become trend points and a
 * distance-weighted average; when cost per km is shown; how many segments the average needs; the
 * long-press chooser; when an ignore is committed; and the catch-up window with its derived volume
 * or price. They also check monthly spend and how the trend's extremes follow the display unit.
 * The fill helper lets most cases give only id, odometer and liters.
 */
package ren.ahren.motomaintenance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Segment, average and catch-up rules the Fuel page rests on. */
class FuelRulesTest {
    /**
     * createdAt defaults to the odometer reading, so time order follows km order unless a test
     * passes t to force a tie or a different time.
     */
    private fun fill(id: String, km: Int, liters: Double, price: Double = 10.0, full: Boolean = true, t: Long = km.toLong()) =
        FuelRecord(id, "bike", km, liters, price, createdAt = t, tankFull = full)

    @Test
    fun segmentsPairFullFillsAndTellCountedGapAndIgnoredApart() {
        val newestFirst = listOf(
            fill("d", 1900, 9.0),
            fill("c", 1600, 4.0, full = false),
            fill("b", 1400, 8.0),
            fill("a", 1000, 10.0),
        )
        // Counted a → b is 8 L over 400 km. b → d passes the partial fill c, so it becomes a gap.
        // Its windowFills run newest first and leave out the older bound b.
        val segments = buildFuelSegments(newestFirst)
        // Oldest first; the partial fill breaks b → d into a gap whose window holds both fills.
        assertEquals(listOf("a" to "b", "b" to "d"), segments.map { it.older.id to it.newer.id })
        assertEquals(listOf(FuelSegmentKind.Counted, FuelSegmentKind.Gap), segments.map { it.kind })
        assertEquals(listOf("d", "c"), segments[1].windowFills.map { it.id })
        // An ignore matches in either order and wins over the gap.
        val ignored = buildFuelSegments(newestFirst, ignoredSegments = listOf(IgnoredFuelSegment("d", "b")))
        assertEquals(FuelSegmentKind.Ignored, ignored[1].kind)
        // A zero-liter fill bounds nothing, and a non-increasing odometer forms no segment.
        assertTrue(buildFuelSegments(listOf(fill("y", 1200, 0.0), fill("x", 1000, 8.0))).isEmpty())
        assertTrue(buildFuelSegments(listOf(fill("y", 1000, 8.0, t = 2), fill("x", 1000, 8.0, t = 1))).isEmpty())
    }

    @Test
    fun onlyCountedSegmentsChartAndTheAverageIsWeightedByDistance() {
        // a → b: 12 L over 400 km = 3.0 L/100km. b → c: 5 L over 100 km = 5.0. Points come oldest
        // first.
        val newestFirst = listOf(fill("c", 1500, 5.0), fill("b", 1400, 12.0), fill("a", 1000, 10.0))
        val points = buildFuelTrendPoints(newestFirst)
        assertEquals(listOf(3.0, 5.0), points.map { it.lPer100Km })
        // 17 L over 500 km, not the mean of 3.0 and 5.0.
        assertEquals(3.4, countedFuelAverageLPer100Km(points), 1e-9)
        // An empty list gives 0.0 rather than a division by zero.
        assertEquals(0.0, countedFuelAverageLPer100Km(emptyList()), 0.0)
        // Ignoring b → c leaves only a → b, whose newer fill is b.
        val ignored = buildFuelTrendPoints(newestFirst, ignoredSegments = listOf(IgnoredFuelSegment("b", "c")))
        assertEquals(listOf("b"), ignored.map { it.newerRecordId })
    }

    @Test
    fun costPerDistanceIsHiddenWhenTheWindowMixesCurrencies() {
        // newer costs 0.0 in the default currency. The USD fill lies between the two odometer
        // readings and enters the window only because the test passes it in.
        val older = fill("a", 1000, 10.0)
        val newer = fill("b", 1200, 10.0, price = 0.0)
        val usd = fill("u", 1100, 5.0, price = 50.0, full = false).copy(currency = CurrencyUnit.USD)
        // A zero same-currency cost is a real 0.00 only when no other currency filled the window.
        assertTrue(showsFuelTrendCostPerKm(listOf(newer), CurrencyUnit.CNY))
        assertFalse(showsFuelTrendCostPerKm(listOf(newer, usd), CurrencyUnit.CNY))
        // The segment is built by hand as Counted with the USD fill in its window. The trend point
        // still exists, but its cost per distance is formatted as ABSENT_READING.
        val point = FuelSegment(older, newer, listOf(newer, usd), FuelSegmentKind.Counted).toCountedTrendPoint()!!
        assertEquals(ABSENT_READING, formatDisplayedCostPerDistance(point, testSettings()))
    }

    @Test
    fun theAverageNeedsTwoCountedSegments() {
        // The first argument is the number of counted segments. With no records the state is
        // Absent. With records but fewer than two segments it is Insufficient, and from two
        // segments on it is Ready.
        assertEquals(FuelSampleState.Absent, fuelAverageSampleState(0, hasFuelRecords = false))
        assertEquals(FuelSampleState.Insufficient, fuelAverageSampleState(0, hasFuelRecords = true))
        assertEquals(FuelSampleState.Insufficient, fuelAverageSampleState(1, hasFuelRecords = true))
        assertEquals(FuelSampleState.Ready, fuelAverageSampleState(2, hasFuelRecords = true))
        // Two fills give one counted segment, too few for an average, so the reading opens fuel
        // entry with the call to log fuel.
        val points = buildFuelTrendPoints(listOf(fill("b", 1400, 12.0), fill("a", 1000, 10.0)))
        val reading = fuelAverageReading(points, true, 3.0, ChineseCopy, testSettings())
        assertTrue(reading.opensFuelEntry)
        assertEquals(ChineseCopy.goLogFuelCta(), reading.cta)
        // The sample insight card shows when there are records but no segments. It stays hidden
        // once at least one segment exists.
        assertTrue(showsFuelSampleInsightCard(true, emptyList()))
        assertFalse(showsFuelSampleInsightCard(true, buildFuelSegments(listOf(fill("b", 1400, 12.0), fill("a", 1000, 10.0)))))
    }

    @Test
    fun theLongPressChooserOffersUndoOnlyOnIgnoredSegments() {
        // Only the Ignored kind gets the chooser, and it offers both undo and delete. Counted, Gap
        // and a card with no segment (null) get no chooser.
        val ignoredKind = fuelCardLongPressKind(FuelSegmentKind.Ignored)
        assertTrue(fuelCardLongPressShowsChooser(ignoredKind))
        assertTrue(fuelCardLongPressIncludesUnignore(ignoredKind))
        assertTrue(fuelCardLongPressIncludesDelete(ignoredKind))
        listOf(FuelSegmentKind.Counted, FuelSegmentKind.Gap, null).forEach { kind ->
            assertFalse(fuelCardLongPressShowsChooser(fuelCardLongPressKind(kind)))
        }
    }

    @Test
    fun anIgnoreIsCommittedOnlyOnceTheDismissSettles() {
        val ignored = mutableListOf<IgnoredFuelSegment>()
        // At 400 ms the dismiss is still in its Exit phase, so the commit is refused and nothing
        // is added. At fuelInsightDismissTotalMs the phase is Settled and the pair is added.
        assertEquals(FuelInsightDismissPhase.Exit, fuelInsightDismissPose(400).phase)
        assertFalse(commitIgnoredFuelSegmentAfterDismiss(ignored, "a", "b", FuelInsightDismissPhase.Exit))
        assertEquals(FuelInsightDismissPhase.Settled, fuelInsightDismissPose(fuelInsightDismissTotalMs()).phase)
        assertTrue(commitIgnoredFuelSegmentAfterDismiss(ignored, "a", "b", FuelInsightDismissPhase.Settled))
        // A second ignore of the same pair, either order, adds nothing; undo removes it.
        assertFalse(ignoreFuelSegment(ignored, "b", "a"))
        // The dismiss id does not depend on the order of the pair. Clearing it with the same pair
        // in reverse order gives null.
        assertEquals(fuelInsightDismissSegmentId("a", "b"), fuelInsightDismissIdAfterConfirm(true, "b", "a"))
        assertNull(clearFuelInsightDismiss(fuelInsightDismissSegmentId("a", "b"), "b", "a"))
        assertTrue(unignoreFuelSegment(ignored, "b", "a"))
        assertTrue(ignored.isEmpty())
    }

    @Test
    fun theCatchUpWindowSuggestsTheMidpointAndFiltersJotsBeforeTheLimit() {
        // Gap from a (1000 km, t=100) to c (1600 km, t=300). The suggested catch-up is the
        // midpoint of both: (1000 + 1600) / 2 = 1300 km and (100 + 300) / 2 = 200.
        val gap = FuelSegment(fill("a", 1000, 10.0, t = 100), fill("c", 1600, 12.0, t = 300), emptyList(), FuelSegmentKind.Gap)
        val window = gap.toCatchUpContext()
        assertEquals(1300, suggestedCatchUpMileageKm(window))
        assertEquals(200L, suggestedCatchUpCreatedAt(window))
        // The upper bound is exclusive: 1600 falls outside and 1599 inside.
        assertFalse(mileageInCatchUpWindow(1600, window))
        assertTrue(mileageInCatchUpWindow(1599, window))
        // Six newer jots outside the window must not push the one inside it past the limit.
        val jots = (1..6).map { MileageRecord("o$it", "bike", 2000 + it, createdAt = 1000L + it) } +
            MileageRecord("in", "bike", 1200, createdAt = 1) + MileageRecord("other", "bike2", 1200, createdAt = 2)
        assertEquals(listOf("in"), pendingMileageForCatchUp(jots, "bike", window).map { it.id })
    }

    @Test
    fun aCatchUpDerivesTheMissingVolumeOrPriceFromTheLastUnitPrice() {
        val newestFirst = listOf(
            fill("est", 1500, 20.0, price = 100.0).copy(litersEstimated = true),
            fill("usd", 1400, 10.0, price = 30.0).copy(currency = CurrencyUnit.USD),
            fill("cny", 1300, 10.0, price = 80.0),
        )
        // Estimated liters are never a source; the same currency is preferred.
        assertEquals(8.0, lastKnownUnitPrice(newestFirst, "bike", "92", CurrencyUnit.CNY)!!, 1e-9)
        assertEquals(3.0, lastKnownUnitPrice(newestFirst, "bike", "92", CurrencyUnit.USD)!!, 1e-9)
        // Price only: 40 / 8.0 = 5 L, marked estimated. Volume only: 5 × 8.0 = 40, with the price
        // marked estimated. Neither given: the record is mileage only. A price with no known unit
        // price gives null.
        val fromPrice = resolveFuelCatchUp("", "40", null, 40.0, 8.0)!!
        assertEquals(5.0, fromPrice.liters, 1e-9)
        assertTrue(fromPrice.litersEstimated)
        val fromVolume = resolveFuelCatchUp("5", "", 5.0, null, 8.0)!!
        assertEquals(40.0, fromVolume.totalPrice, 1e-9)
        assertTrue(fromVolume.totalPriceEstimated)
        assertTrue(resolveFuelCatchUp("", "", null, null, 8.0)!!.mileageOnly)
        assertNull(resolveFuelCatchUp("", "40", null, 40.0, null))
    }

    @Test
    fun monthlySpendCountsOnlyTheMonthAndTheCurrency() {
        // Takes the year and month from the timestamp. Record a matches in month and currency, b
        // is USD, and c lies 100 billion ms (about three years) earlier, so only a's 80 counts.
        val (year, month) = calendarYearMonth(1_700_000_000_000L)
        val records = listOf(
            fill("a", 1000, 10.0, price = 80.0, t = 1_700_000_000_000L),
            fill("b", 1100, 10.0, price = 50.0, t = 1_700_000_000_000L).copy(currency = CurrencyUnit.USD),
            fill("c", 1200, 10.0, price = 70.0, t = 1_600_000_000_000L),
        )
        assertEquals(80.0, fuelSpendInCalendarMonth(records, CurrencyUnit.CNY, year, month), 1e-9)
    }

    @Test
    fun trendExtremaFollowTheDisplayedUnit() {
        // The points are b = 3.0 and c = 5.0 L/100km. In L/100km the lowest is b, and a low figure
        // means efficient. In km/L, b is 33.3 and c is 20, so c is lowest and a low figure means
        // thirsty.
        val points = buildFuelTrendPoints(listOf(fill("c", 1500, 5.0), fill("b", 1400, 12.0), fill("a", 1000, 10.0)))
        val perDistance = selectFuelTrendDisplayExtrema(points, FuelEconomyUnit.L_PER_100KM)
        assertEquals("b", perDistance.lowest.newerRecordId)
        assertTrue(perDistance.lowestIsEfficient)
        // In km/L the thirstier segment shows the lower number.
        val perLiter = selectFuelTrendDisplayExtrema(points, FuelEconomyUnit.KM_PER_L)
        assertEquals("c", perLiter.lowest.newerRecordId)
        assertFalse(perLiter.lowestIsEfficient)
    }

    /**
     * Default settings with isOverseasBuild false. They feed the formatters that need an
     * AppSettings.
     */
    private fun testSettings() = defaultAppSettings(isOverseasBuild = false)
}
