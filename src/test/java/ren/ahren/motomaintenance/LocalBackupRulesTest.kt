/*
 * Checks MaintenanceStorage's import parsing without the UI: which JSON shapes are accepted as a
 * state, and how records lacking a currency are counted and then filled. Backups are built with
 * the storage's own writers and then edited by hand, so each case departs from a valid file in one
 * place.
 */
package ren.ahren.motomaintenance

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Local backup rules: which files import, and the currency that records without one get. */
@RunWith(RobolectricTestRunner::class)
class LocalBackupRulesTest {
    private val bike = Motorcycle("A", "Bike A", "M", 1000, 0xFF78D8FFL)
    private val oil = MaintenanceRecord("r1", "A", "Oil", 900, null, null, "", 1_700_000_000_000L)
    private val fill = FuelRecord("f1", "A", 950, 8.0, 60.0, 1_700_000_000_000L)

    @Test
    fun aBareStateImportsAndAnEnvelopeWithoutAStateObjectOrBrokenJsonDoesNot() {
        // toCloudJson writes the state at the top level, and the importer reads it back equal.
        val state = AppState(listOf(bike), listOf(oil), listOf(fill), bike.id)
        val bare = MaintenanceStorage.toCloudJson(state).toString()
        assertEquals(state, MaintenanceStorage.parseImportedState(bare))
        // A state key that is not an object makes the file fail, even with a motorcycles array
        // beside it.
        assertNull(MaintenanceStorage.parseImportedState("""{"state": "x", "motorcycles": []}"""))
        // Truncated JSON gives null, not an exception.
        assertNull(MaintenanceStorage.parseImportedState("""{"motorcycles": [""" ))
    }

    @Test
    fun onlyRecordsWithoutACurrencyTakeTheChosenOne() {
        val state = AppState(
            listOf(bike),
            listOf(oil, oil.copy(id = "r2"), oil.copy(id = "r3", currency = CurrencyUnit.EUR)),
            listOf(fill, fill.copy(id = "f2")),
            bike.id,
        )
        // toBackupJson wraps the state under a state object, which the edits below reach into.
        val json = MaintenanceStorage.toBackupJson(state)
        val inner = json.getJSONObject("state")
        // r1 loses its currency, r2 gets an unknown name, f1 gets JSON null and f2 an empty
        // string; r3 keeps EUR.
        inner.getJSONArray("records").getJSONObject(0).remove("currency")
        inner.getJSONArray("records").getJSONObject(1).put("currency", "XYZ")
        inner.getJSONArray("fuelRecords").getJSONObject(0).put("currency", JSONObject.NULL)
        inner.getJSONArray("fuelRecords").getJSONObject(1).put("currency", "")
        val raw = json.toString()
        // Missing, null and empty values count, three in all; the unknown name and EUR do not.
        assertEquals(3, MaintenanceStorage.countImportedRecordsMissingCurrency(raw))
        // GBP goes to exactly those three records: r1, f1 and f2.
        val imported = MaintenanceStorage.parseImportedState(raw, CurrencyUnit.GBP)!!
        // An unknown name counts as set and keeps the parser's CNY.
        assertEquals(
            listOf(CurrencyUnit.GBP, CurrencyUnit.CNY, CurrencyUnit.EUR, CurrencyUnit.GBP, CurrencyUnit.GBP),
            imported.records.map { it.currency } + imported.fuelRecords.map { it.currency },
        )
    }
}
