/*
 * Checks the pure rules behind the entry forms and Home's add button by calling each helper
 * directly with fixed inputs, with no screen involved. A bike fixture at 1,609 km and a settings
 * copy switched to miles and US gallons let the unit conversions be traced both ways. The summary
 * helper builds maintenance project summaries keyed by normalizeProjectKey, which feed the fuzzy
 * matching and choice-list rules. The only mutable state is the bike list built inside one test,
 * so the tests do not depend on their order.
 */
package ren.ahren.motomaintenance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the entry forms and the add button rest on. */
class EntryFormsRulesTest {
    /**
     * 1,609 km is 999.8 miles, the value the fuel draft test expects to show and then parse back
     * to 1,609.
     */
    private val bike = Motorcycle("b", "Bike", "M", 1_609, 0L)
    /**
     * The units are set explicitly on top of the defaults, so the conversions below are exercised
     * whatever defaultAppSettings picks.
     */
    private val imperial = defaultAppSettings(true).copy(distanceUnit = DistanceUnit.MILE, volumeUnit = VolumeUnit.US_GALLON)

    /**
     * Builds a summary whose key is the normalized name and whose other fields are zeros, nulls
     * and empties, so only the name and the interval affect the matching rules.
     */
    private fun summary(name: String, intervalKm: Int? = null) = MaintenanceProjectSummary(
        normalizeProjectKey(name), name, 0, 0L, null, null, intervalKm, null, "", "oil", null, null, emptyList(),
    )

    @Test
    fun fuelDraftIsReadBackInTheUnitsItWasTypedIn() {
        // A new draft (no record) converts the bike's km into the settings' mile unit and shows
        // one decimal.
        val draft = FuelFormDraft.from(null, bike, imperial, nowMillis = 5L)
        assertEquals("999.8", draft.mileage)
        // Parsing in the draft's own unit turns 999.8 mi back into 1,609 km, so an untouched field
        // saves the mileage it started with.
        assertEquals(1_609, parseEntryMileageKm(draft.mileage, draft.distanceInputUnit))
        // 2 US gallons × about 3.785 = 7.57 litres.
        assertEquals(7.57, volumeFromDisplay(2.0, draft.volumeInputUnit), 0.01)
        // Empty, non-numeric and negative mileages are refused; a comma reads as the decimal point.
        listOf("", "abc", "-5").forEach { assertNull(parseEntryMileageKm(it, DistanceUnit.KM)) }
        // "12,6" reads as 12.6 and comes out as 13, so the whole-km result is rounded rather than
        // cut off.
        assertEquals(13, parseEntryMileageKm("12,6", DistanceUnit.KM))
        // The saved draft comes back whole; an old map without the tank flag restores a full tank.
        val edited = draft.copy(volume = "2", tankFull = false, currency = CurrencyUnit.EUR)
        // A round trip through the save map must give back an equal draft, including the volume,
        // tank flag and currency.
        assertEquals(edited, FuelFormDraft.fromSaveMap(edited.toSaveMap()))
        // Removing the key stands for a map written before the flag existed.
        assertTrue(FuelFormDraft.fromSaveMap(edited.toSaveMap() - "tankFull").tankFull)
    }

    @Test
    fun fuelGradesShowPresetsAsChipsAndStoreTheirKey() {
        // 98 shows as a chip only when the current grade normalizes to it.
        assertEquals(listOf("92", "95", "98"), visibleFuelGradeChips("98#", AppRegion.CHINA))
        // An unknown grade such as Super adds no chip and counts as a custom choice instead.
        assertEquals(listOf("92", "95"), visibleFuelGradeChips("Super", AppRegion.CHINA))
        assertTrue(isCustomFuelGradeSelected("Super", AppRegion.CHINA))
        // Each grade is trimmed, the full-width sign is dropped, and e10 is upper-cased while
        // Super keeps its own case.
        assertEquals(listOf("95", "E10", "Super"), listOf("95＃", " e10 ", " Super ").map(::storedFuelGrade))
    }

    @Test
    fun serviceItemsToggleByKeyAndANewNameFindsItsCloseItem() {
        // Toggling matches by normalized key, so " oil " removes "Oil" and leaves an empty list.
        assertEquals(emptyList<String>(), toggleMaintenanceItem(listOf("Oil"), " oil "))
        // Entries sharing a key collapse to the first spelling before the new name is appended.
        assertEquals(listOf("Oil", "Chain"), toggleMaintenanceItem(listOf("Oil", "oil"), "Chain"))
        // A blank name changes nothing.
        assertEquals(listOf("Oil"), toggleMaintenanceItem(listOf("Oil"), "  "))
        // A list holding only blanks counts as no selection.
        assertTrue(maintenanceItemsSelectionError(listOf(" ", "")))

        val oil = summary("更换机油", intervalKm = 3_000)
        val pads = summary("Front brake pads")
        // The query shares two Chinese characters with the oil item's name, which is enough for a
        // CHINESE match.
        val chinese = findFuzzyMaintenanceProject("机油", listOf(oil, pads))!!
        assertEquals(Triple(oil, ProjectMatchKind.CHINESE, 2), Triple(chinese.project, chinese.kind, chinese.sharedChineseCount))
        // An English name that is close but not equal, "brake pad" against "Front brake pads",
        // still finds the item.
        assertEquals(pads, findFuzzyMaintenanceProject("brake pad", listOf(oil, pads))!!.project)
        // The item's own name is no suggestion.
        assertNull(findFuzzyMaintenanceProject("更换机油", listOf(oil)))
        // Choices: the bike's items first, extra names only when new.
        assertEquals(listOf("更换机油" to 3_000, "Chain" to null), maintenanceItemChoices(listOf(oil), listOf(" 更换机油", "Chain")).map { it.name to it.intervalKm })
    }

    @Test
    fun oneTotalCostKeepsAnUntouchedSplitAndIntervalsReadInTheDraftsUnit() {
        // The earlier record splits a 100 total into 80 parts and 20 labour.
        val previous = MaintenanceRecord("r", "b", "Oil", 0, null, null, "", 0L, partsCost = 80.0, laborCost = 20.0)
        // An untouched total of 100 keeps that 80/20 split.
        assertEquals(80.0 to 20.0, splitMaintenanceTotalCost(previous, 100.0, totalEdited = false))
        // An edited total goes entirely to parts.
        assertEquals(120.0 to 0.0, splitMaintenanceTotalCost(previous, 120.0, totalEdited = true))
        // With no earlier record, the whole total is parts.
        assertEquals(55.0 to 0.0, splitMaintenanceTotalCost(null, 55.0, totalEdited = false))
        // The draft shows the earlier record's parts plus labour as one total with two decimals.
        val draft = MaintenanceFormDraft.from(previous, bike, null, imperial)
        assertEquals("100.00", draft.totalCost)
        // 10 miles is 16.09 km, stored as 16; the 30 days pass through unchanged.
        assertEquals(MaintenanceIntervalPayload(16, 30), parseMaintenanceIntervals("10", "30", imperial))
        // A blank distance together with a fractional day count yields no intervals at all.
        assertEquals(MaintenanceIntervalPayload(null, null), parseMaintenanceIntervals(" ", "30.5", imperial))
    }

    @Test
    fun savedEntriesOnlyRaiseTheMileageAndEachDraftHasItsOwnKey() {
        // A mutable list, because raiseMileageToAtLeast updates the matching bike in place.
        val bikes = mutableListOf(bike)
        // 1,000 is below the bike's 1,609, so nothing changes and false is returned.
        assertFalse(bikes.raiseMileageToAtLeast("b", 1_000))
        // An unknown bike id also returns false.
        assertFalse(bikes.raiseMileageToAtLeast("other", 9_000))
        // A higher mileage replaces the stored one and returns true.
        assertTrue(bikes.raiseMileageToAtLeast("b", 2_000))
        assertEquals(2_000, bikes.single().currentMileageKm)

        // Only the window's first two values appear in the catch-up key below.
        val window = FuelCatchUpContext("o", "n", 100, 300, 1L, 2L)
        assertEquals("new-b", fuelFormKey(null, "b"))
        assertEquals("catchup-b-o-n", fuelFormKey(null, "b", window))
        // An existing record's id wins over both the bike and the window.
        assertEquals("f", fuelFormKey(FuelRecord("f", "b", 0, 0.0, 0.0, 0L), "b", window))
        assertEquals("new-b-oil", maintenanceFormKey(null, "b", "oil"))
        assertEquals("new-odo-b", mileageFormKey("b"))
    }

    @Test
    fun addButtonDragStaysBetweenTheBarsAndOnlyAMovedDragIsStored() {
        // The button rests with its top at 900 px and is 60 px tall; the free band runs from 100
        // (status bar) to 976 (bottom bar).
        val frame = HomeFabReachFrame(defaultButtonTopPx = 900f, buttonHeightPx = 60f, statusBarBottomPx = 100f, bottomBarTopPx = 976f)
        // -700 + -500 = -1,200 is clamped to -800, which puts the top at 900 - 800 = 100, level
        // with the status bar.
        assertEquals(-800f, homeFabReachNextOffsetPx(-700f, -500f, expanded = false, frame), 0f)
        // An offset of 200 is clamped to 16, so the bottom sits at 900 + 16 + 60 = 976, level with
        // the bottom bar.
        assertEquals(16f, homeFabReachNextOffsetPx(0f, 200f, expanded = false, frame), 0f)
        // An open dial does not move.
        assertEquals(-100f, homeFabReachNextOffsetPx(-100f, -50f, expanded = true, frame), 0f)
        // A drag that never moved commits nothing.
        assertNull(homeFabReachCommitDp(null, -300f, moved = false, density = 2f, frame = frame))
        // -300 px at density 2 is -150 dp, which is added to the earlier -25 dp to give -175.
        assertEquals(-175f, homeFabReachCommitDp(-25f, -300f, moved = true, density = 2f, frame = frame)!!, 0f)
        // A plain tap toggles the dial; a long press moves the button only when collapsed and dragged.
        assertEquals(HomeFabReachPointer.ToggleDial, resolveHomeFabReachPointer(expanded = true, longPressed = false, dragged = false))
        // A long press that is dragged while the dial is collapsed repositions the button.
        assertEquals(HomeFabReachPointer.Reposition, resolveHomeFabReachPointer(expanded = false, longPressed = true, dragged = true))
        // A long press without a drag does nothing.
        assertEquals(HomeFabReachPointer.Ignore, resolveHomeFabReachPointer(expanded = false, longPressed = true, dragged = false))
        // With the dial open, even a dragged long press is ignored.
        assertEquals(HomeFabReachPointer.Ignore, resolveHomeFabReachPointer(expanded = true, longPressed = true, dragged = true))
    }
}
