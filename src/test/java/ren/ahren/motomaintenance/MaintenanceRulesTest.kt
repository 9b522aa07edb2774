/*
 * Checks the pure rules behind the maintenance list: how a project's status weighs remaining
 * distance against remaining days with a 300 km and 7 day warning window, which project counts as
 * most urgent and where its row sits, how summaries are built from records, and how renaming or
 * deleting an item rewrites records that list several items. The record and summary helpers build
 * fixtures against one fixed clock, and each test builds its own data, so no test depends on
 * another.
 */
package ren.ahren.motomaintenance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The due and merge rules the Maintenance page rests on. */
class MaintenanceRulesTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    /**
     * A fixed clock, so createdAt = now - daysAgo * day gives the same values on every run.
     */
    private val now = 1_700_000_000_000L

    /**
     * itemName is the names joined with "、", so it agrees with itemNames; intervalDays is always
     * null, and the bike defaults to "b1".
     */
    private fun record(id: String, names: List<String>, km: Int, daysAgo: Long, intervalKm: Int? = null, bike: String = "b1") =
        MaintenanceRecord(
            id = id, motorcycleId = bike, itemName = names.joinToString("、"), mileageKm = km, intervalKm = intervalKm,
            intervalDays = null, note = "", createdAt = now - daysAgo * day, itemNames = names,
        )

    /**
     * intervalKm defaults to 1 rather than null, so a summary with no remainders still counts as
     * scheduled; passing null gives UNSCHEDULED.
     */
    private fun summary(key: String, remainingKm: Int?, remainingDays: Int?, intervalKm: Int? = 1) = MaintenanceProjectSummary(
        projectKey = key, itemName = key, serviceMileageKm = 0, serviceTimeMillis = 0, nextMileageKm = null,
        nextTimeMillis = null, intervalKm = intervalKm, intervalDays = null, note = "", iconKey = "default",
        remainingKm = remainingKm, remainingDays = remainingDays, history = emptyList(),
    )

    @Test
    fun statusTakesTheWorseOfDistanceAndDaysAndTellsUnscheduledFromNormal() {
        // No days left gives OVERDUE even with 5,000 km left, so the worse of the two measures
        // wins and zero already counts as overdue.
        assertEquals(ProjectStatus.OVERDUE, summary("a", remainingKm = 5_000, remainingDays = 0).status(300, 7))
        // Exactly 300 km left is inside the 300 km window, so the boundary counts as SOON.
        assertEquals(ProjectStatus.SOON, summary("a", remainingKm = 300, remainingDays = 100).status(300, 7))
        assertEquals(ProjectStatus.SOON, summary("a", remainingKm = null, remainingDays = 7).status(300, 7))
        // One past each threshold (301 km, 8 days) falls outside both windows.
        assertEquals(ProjectStatus.NORMAL, summary("a", remainingKm = 301, remainingDays = 8).status(300, 7))
        assertEquals(ProjectStatus.UNSCHEDULED, summary("a", null, null, intervalKm = null).status(300, 7))
        // An overdue date is told before any distance left.
        assertEquals("逾期 3 天", maintenanceRemainingLabel(2_000, -3, ChineseCopy, defaultAppSettings(false)))
        // Zero distance left is labelled due even with 20 days still to go.
        assertEquals("已到期", maintenanceRemainingLabel(0, 20, ChineseCopy, defaultAppSettings(false)))
    }

    @Test
    fun mostUrgentPrefersOverdueOverAnEarlierSoonAndItsListIndexCountsTheRowsAbove() {
        val soon = summary("soon", remainingKm = 100, remainingDays = null)
        val overdue = summary("overdue", remainingKm = -1, remainingDays = null)
        val normal = summary("normal", remainingKm = 5_000, remainingDays = null)
        // OVERDUE outranks SOON even though the SOON project comes earlier in the list.
        assertEquals(overdue, mostUrgentMaintenanceProject(listOf(normal, soon, overdue), 300, 7))
        assertEquals(soon, mostUrgentMaintenanceProject(listOf(normal, soon), 300, 7))
        // When no project is SOON or OVERDUE, there is nothing urgent.
        assertNull(mostUrgentMaintenanceProject(listOf(normal), 300, 7))
        // With a banner and no switcher, project 1 lands at list index 3, so two rows come before
        // the first project.
        assertEquals(3, maintenanceListIndex(hasBikeSwitcher = false, hasWarningBanner = true, projectIndex = 1))
        // A missing project (-1) stays -1 whatever rows sit above it.
        assertEquals(-1, maintenanceListIndex(hasBikeSwitcher = true, hasWarningBanner = true, projectIndex = -1))
    }

    @Test
    fun dueCountsFromTheNewestServiceWithIntervalsOfTheNewestSingleItemRecord() {
        val records = listOf(
            record("single", listOf("Oil"), km = 8_000, daysAgo = 30, intervalKm = 3_000),
            record("shared", listOf("oil", "Chain"), km = 9_000, daysAgo = 2),
        )
        // "Oil" and "oil" share the key "oil". The name comes from the newer record, 9,000 km two
        // days ago, and the 3,000 km interval from the single-item record: next = 9,000 + 3,000 =
        // 12,000, remaining = 12,000 - 10,000 = 2,000.
        val oil = maintenanceProjectSummaries(records, currentMileageKm = 10_000, nowMillis = now).first { it.projectKey == "oil" }
        assertEquals(listOf("oil", 3_000, 12_000, 2_000), listOf(oil.itemName, oil.intervalKm, oil.nextMileageKm, oil.remainingKm))
        val chain = maintenanceProjectSummaries(records, 10_000, now).first { it.projectKey == "chain" }
        // Chain appears only in a record without an interval, so it has no due point; the default
        // thresholds are used here.
        assertEquals(ProjectStatus.UNSCHEDULED, chain.status())
    }

    @Test
    fun renameCollidesOnlyWithAnotherItemAndMergesSharedRecordsIntoOneName() {
        val projects = listOf(summary("oil", null, null), summary("chain", null, null))
        // Renaming an item to itself, with a different case and spaces, is not a collision, and
        // neither is a blank name.
        assertNull(collidingMaintenanceProject(projects, "oil", " OIL "))
        assertNull(collidingMaintenanceProject(projects, "oil", "  "))
        // Matching is case-insensitive, so "Chain" hits the "chain" project.
        assertEquals("chain", collidingMaintenanceProject(projects, "oil", "Chain")?.projectKey)

        val records = mutableListOf(
            record("a", listOf("Oil", "Chain"), km = 1, daysAgo = 1),
            record("b", listOf("Oil"), km = 1, daysAgo = 1, bike = "b2"),
        )
        // Only record a on bike b1 changes. Its Oil and Chain fold into one Chain, and record b on
        // b2 keeps Oil.
        assertEquals(1, rewriteProjectItemNames(records, "b1", "oil", "Chain"))
        assertEquals(listOf(listOf("Chain"), listOf("Oil")), records.map { it.itemNames })
        // itemName is rebuilt from the rewritten itemNames.
        assertEquals("Chain", records[0].itemName)
    }

    @Test
    fun deleteDropsRecordsOfThatItemAloneAndKeepsTheOtherItemsOfSharedOnes() {
        val records = mutableListOf(
            record("a", listOf("Oil"), km = 1, daysAgo = 1),
            record("b", listOf("Oil", "Filter"), km = 1, daysAgo = 1),
            record("c", listOf("Oil"), km = 1, daysAgo = 1, bike = "b2"),
        )
        // Two b1 records hold oil: a, which lists oil alone, is removed, and b keeps Filter.
        // Record c on b2 is untouched.
        assertEquals(2, removeMaintenanceProject(records, "b1", "oil"))
        assertEquals(listOf("b" to listOf("Filter"), "c" to listOf("Oil")), records.map { it.id to it.itemNames })
    }
}
