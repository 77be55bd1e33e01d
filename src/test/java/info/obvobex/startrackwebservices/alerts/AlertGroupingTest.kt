/*
 * Builds AlertAdapter straight from JSON alerts, parsed by Alert.getAlertList from a success/data
 * wrapper, and checks the rows it lays out for each FILTER. Epochs are counted back from the
 * current time in seconds, so alerts fall under "Today" or "Yesterday". Asset and rule titles come
 * from the app's current vehicle data and its preferences' rules, which the second test sets
 * before building its adapters; an alert whose vehicle or rule is not found there goes under
 * "System alerts".
 */
package info.obvobex.startrackwebservices.alerts

import info.obvobex.startrackwebservices.adapters.AlertAdapter
import info.obvobex.startrackwebservices.adapters.AssetItem
import info.obvobex.startrackwebservices.adapters.GroupItem
import info.obvobex.startrackwebservices.adapters.HeaderItem
import info.obvobex.startrackwebservices.adapters.Item
import info.obvobex.startrackwebservices.adapters.Type
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.models.ApiPreferences
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the alerts tab groups the alerts. */
@RunWith(RobolectricTestRunner::class)
class AlertGroupingTest {
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp
    /**
     * Whole seconds, the unit the alerts' epoch field is built in here.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun alert(id: Long, vehicle: Long, rule: Int, epoch: Long) =
        """{"id": $id, "vehicle_id": $vehicle, "rule_id": $rule, "message": "m$id", "epoch": $epoch}"""

    /**
     * joinToString's default ", " separator turns the alert objects into a valid JSON array;
     * organizer defaults to grouping by date.
     */
    private fun adapter(vararg alerts: String, organizer: AlertAdapter.FILTER = AlertAdapter.FILTER.DATE) =
        AlertAdapter(app, Alert.getAlertList(JSONObject("""{"success": true, "data": [${alerts.joinToString()}]}""")), organizer)

    @Test
    fun dateListHasOneHeaderPerDayNewestFirstWithItsCount() {
        // Alert 1 is a day old, 2 is 60 s old, 3 is 120 s old; newest first gives 2, 3, 1 under
        // "Today" (count 2) and then "Yesterday" (count 1).
        val adapter = adapter(alert(1, 7, 1, now - 86_400), alert(2, 7, 1, now - 60), alert(3, 7, 1, now - 120))

        val rows = adapter.adapterData.map { it as Item }
        assertEquals(Type.TOP_HEADER, rows[0].type)
        assertEquals(listOf("Today" to 2, "Yesterday" to 1), rows.filterIsInstance<HeaderItem>().map { it.title to it.count })
        assertEquals(listOf(2L, 3L, 1L), rows.mapNotNull { it.alert?.id })

        // With null the adapter keeps only its top header row.
        adapter.updateAlerts(null)
        assertEquals(listOf(Type.TOP_HEADER), adapter.adapterData.map { (it as Item).type })
    }

    @Test
    fun unknownAssetsAndRulesAreSystemAlertsAndGroupsAreSortedByTitle() {
        // Vehicles 7 and 8 have names, and only rule 1 has a name, so rule 2 and vehicle 99 are
        // unknown.
        app.setCurrentVehiclesData(AssetModel.getFSUpdateArray(JSONArray("""[{"id": 7, "de": "Truck 12"}, {"id": 8, "de": "Bus 3"}]""")))
        app.preferences = ApiPreferences(rules = mapOf(1L to "Speeding"))
        val alerts = arrayOf(alert(1, 7, 1, now), alert(2, 8, 2, now - 10), alert(3, 99, 1, now - 20), alert(4, 7, 2, now - 30))

        // Alert 3's vehicle 99 is unknown and goes to "System alerts"; the titles sort as "Bus 3",
        // "System alerts", "Truck 12", and Truck 12's group holds alerts 1 and 4 in list order.
        val byAsset = adapter(*alerts, organizer = AlertAdapter.FILTER.ASSET).adapterData.filterIsInstance<GroupItem>()
        assertEquals(listOf("Bus 3", "System alerts", "Truck 12"), byAsset.map { it.title })
        assertTrue(byAsset[2] is AssetItem)
        assertEquals(listOf(1L, 4L), byAsset[2].alerts.map { it.id })

        // Rule 1 is "Speeding" with alerts 1 and 3; rule 2 has no name, so alerts 2 and 4 become
        // system alerts.
        val byRule = adapter(*alerts, organizer = AlertAdapter.FILTER.TYPE).adapterData.filterIsInstance<GroupItem>()
        assertEquals(listOf("Speeding" to listOf(1L, 3L), "System alerts" to listOf(2L, 4L)),
            byRule.map { it.title to it.alerts.map { a -> a.id } })
    }
}
