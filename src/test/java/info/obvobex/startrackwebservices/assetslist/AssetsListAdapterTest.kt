/*
 * Tests AssetsListAdapter without an activity: its filter and getView. The adapter holds three
 * assets, one with no place and one whose fleet, 9, has no entry in the fleet map. found runs the
 * filter's asynchronous work on the main looper and returns the descriptions it kept.
 */
package info.obvobex.startrackwebservices.assetslist

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.VehicleStatus
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The asset list's search rule and rows. */
@RunWith(RobolectricTestRunner::class)
class AssetsListAdapterTest {
    private fun asset(id: Long, name: String, place: String?, fleet: Int) =
        AssetModel().apply { this.id = id; description = name; placeName = place; fleetId = fleet }

    /**
     * JUnit builds a new instance per test, so each test starts from these three assets and two
     * fleets.
     */
    private val adapter = AssetsListAdapter(RuntimeEnvironment.getApplication()).apply {
        setData(listOf(asset(1, "Truck 12", "North depot", 1), asset(2, "Van 7", null, 2), asset(3, "Bus 3", "Terminal Sur", 9)),
            mapOf(1L to Fleet(1, "North fleet", "#1E88E5"), 2L to Fleet(2, "South fleet", "#E53935")))
    }

    private fun found(text: String): List<String> {
        var done = false
        // The filter publishes its results later, and the listener sets done when that happens.
        adapter.filter.filter(text) { done = true }
        val end = System.currentTimeMillis() + 5_000
        // Idles the main looper until done or five seconds have passed. After a timeout, whatever
        // filteredData holds is returned.
        while (!done && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        return adapter.filteredData.map { it.description }
    }

    @Test
    fun matchesDescriptionPlaceOrFleetNameIgnoringCase() {
        assertEquals(listOf("Truck 12"), found("TRUCK"))
        // "sur" matches only the place Terminal Sur, whose fleet 9 has no name to match.
        assertEquals(listOf("Bus 3"), found("sur"))
        // "south" reaches Van 7 only through its fleet name, because its place is null.
        assertEquals(listOf("Van 7"), found("south"))
        assertEquals(3, found("").size)
    }

    @Test
    fun rowShowsAFleetAndAStatusThatHaveNoColor() {
        // The fleet's color is blank and the status JSON has no color field, yet the row must
        // still show both names.
        adapter.setData(listOf(asset(4, "Tow 1", "Yard", 5)), mapOf(5L to Fleet(5, "East fleet", "")))
        adapter.setVehicleStatuses(VehicleStatus.getVehicleStatuses(JSONArray("""[{"id": 0, "name": "Parked"}]""")))
        val row = adapter.getView(0, null, ListView(RuntimeEnvironment.getApplication()))
        assertEquals("East fleet", row.findViewById<TextView>(R.id.assetGroup).text.toString())
        assertEquals("Parked", row.findViewById<TextView>(R.id.assetStatus).text.toString())
    }
}
