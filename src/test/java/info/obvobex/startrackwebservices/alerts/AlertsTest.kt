package info.obvobex.startrackwebservices.alerts

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.startrackwebservices.AlertsListActivity
import info.obvobex.startrackwebservices.MainActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.adapters.AlertAdapter
import info.obvobex.startrackwebservices.adapters.AlertsStickyListAdapter
import info.obvobex.startrackwebservices.adapters.GroupItem
import info.obvobex.startrackwebservices.adapters.Item
import info.obvobex.startrackwebservices.adapters.Type
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.fragments.AlertsFragment
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import se.emilsjolander.stickylistheaders.StickyListHeadersListView
import standin.server.StandInServer

/** The alerts jobs against the stand-in server, logged in as the seed's user. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun logIn() {
        server = StartHost.standIn("/seed.json")
    }

    @After
    fun stopServer() = server.stop()

    /** What the fleet and alerts services leave in the app (the alerts through the app's own request). */
    private fun loadFleetAndAlerts() {
        // Vehicles are set first so groups can name assets; the alerts call's result is dropped
        // because openRule and the checks read app.currentAlertList, which this call fills.
        app.setCurrentVehiclesData(app.api.fsUpdate()!!)
        app.api.getAlertsList(app, true)
    }

    /**
     * The !! fails the test at once when a list is null.
     */
    private fun ids(alerts: List<Alert>?) = alerts!!.map { it.id }

    /** Lets the main looper run a few frames, so changed lists are laid out again. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun serviceLoadsTheAlertsAndTellsTheScreens() {
        // Only create() runs; the test waits until the shadow app has recorded the
        // REQUEST_ALERTS_UPDATE broadcast, then checks the alerts and rules it left.
        val service = Robolectric.buildService(AlertsUpdateService::class.java).create()
        val update = app.getString(R.string.REQUEST_ALERTS_UPDATE)

        assertTrue(StartHost.idleUntil { shadowOf(app).broadcastIntents.any { it.action == update } })
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), ids(app.currentAlertList))
        assertEquals("Speeding", app.preferences.rules?.get(1L))
        service.destroy()
    }

    @Test
    fun tabGroupsTheAlertsAndShowMoreOpensTheRulesList() {
        loadFleetAndAlerts()
        // A bare FragmentActivity hosts AlertsFragment; commitNow makes the fragment's views exist
        // before findViewById.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, AlertsFragment()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.alertsRecyclerView)
        val adapter = list.adapter as AlertAdapter
        fun titles() = adapter.adapterData.filterIsInstance<GroupItem>().map { it.title to it.alerts.size }
        settle()

        // The default date grouping shows one ALERT row per alert, so all five appear.
        assertEquals(5, adapter.adapterData.count { it is Item && it.type == Type.ALERT })

        host.findViewById<TextView>(R.id.txtAssetSelector).performClick()
        settle()
        // Pressing the asset selector regroups the five alerts by asset, titles sorted, with the
        // unknown asset's alert under "System alerts".
        assertEquals(listOf("System alerts" to 1, "Truck 12" to 2, "Van 7" to 2), titles())

        host.findViewById<TextView>(R.id.txtAlertTypeSelector).performClick()
        settle()
        assertEquals(listOf("Geofence exit" to 1, "Speeding" to 3, "System alerts" to 1), titles())

        // Only laid-out rows are children of the RecyclerView, so the Speeding group has to be on
        // screen to be found by its title text.
        val speeding = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtAssetName)?.text == "Speeding" }
        speeding.findViewById<Button>(R.id.btnShowMoreAlerts).performClick()

        val next = StartHost.nextStarted()!!
        assertEquals(AlertsListActivity::class.java.name, next.component?.className)
        // "Show more" hands the rule id and that rule's alerts to AlertsListActivity as extras.
        assertEquals(1, next.getIntExtra(AlertsListActivity.ARG_RULE_ID, -1))
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(1L, 3L, 5L), ids(next.getSerializableExtra(AlertsListActivity.ARG_ALERTS_LIST) as List<Alert>))
    }

    /** The alerts list screen as the system starts it, and its list. */
    private fun openList(intent: Intent): Pair<AlertsListActivity, StickyListHeadersListView> {
        // launch finds the activity class from the intent's component, so it is set here.
        intent.setClassName(app, AlertsListActivity::class.java.name)
        val screen = StartHost.launch(intent) as AlertsListActivity
        return screen to screen.findViewById(R.id.recyclerView)
    }

    /** The list of one rule's alerts, with the extras the alerts tab's "show more" gives. */
    private fun openRule(ruleId: Int) = openList(Intent().putExtra(AlertsListActivity.ARG_RULE_ID, ruleId)
        .putExtra(AlertsListActivity.ARG_ALERTS_LIST, ArrayList(app.currentAlertList!!.filter { it.ruleId == ruleId })))

    /**
     * The adapter's current alerts, after any filter or search has been applied.
     */
    private fun shown(list: StickyListHeadersListView) = ids((list.adapter as AlertsStickyListAdapter).alerts)

    /** The row of the alert, scrolled onto the screen, and its position. */
    private fun row(list: StickyListHeadersListView, alertId: Long): Pair<View, Int> {
        // A ListView holds views only for visible rows, so the row is scrolled into view and found
        // by position minus the first visible position, e.g. position 2 with the first visible at
        // 0 is child 2.
        val position = (list.adapter as AlertsStickyListAdapter).alerts.indexOfFirst { it.id == alertId }
        list.setSelection(position)
        settle()
        return list.wrappedList.getChildAt(position - list.wrappedList.firstVisiblePosition) to position
    }

    /**
     * Clicks through the wrapped ListView, passing the alert id as the row id.
     */
    private fun tap(list: StickyListHeadersListView, alertId: Long) =
        row(list, alertId).let { (view, position) -> list.wrappedList.performItemClick(view, position, alertId) }

    @Test
    fun listScreenShowsTheRulesAlertsAndSearches() {
        loadFleetAndAlerts()
        val (screen, list) = openRule(1)

        // The title is built from the rule's name in the preferences.
        assertEquals("Alerts: Speeding", screen.supportActionBar?.title)
        assertEquals(listOf(1L, 3L, 5L), shown(list))
        // a live update keeps the rule filter
        app.sendBroadcast(Intent(app.getString(R.string.REQUEST_ALERTS_UPDATE)).setPackage(app.packageName))
        // Runs the looper for one 20 ms step so the broadcast reaches the screen before the check.
        StartHost.idleUntil { true }
        assertEquals(listOf(1L, 3L, 5L), shown(list))

        val search = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.alertsMenuSearch).actionView as SearchView
        // The query matches the asset name regardless of case: "van" keeps only alert 3 and "truck
        // 12" only alert 1; each result is waited for because it does not arrive at once.
        search.setQuery("van", false)
        assertTrue(StartHost.idleUntil { shown(list) == listOf(3L) })
        search.setQuery("truck 12", false)
        assertTrue(StartHost.idleUntil { shown(list) == listOf(1L) })
    }

    @Test
    fun deletingTwoSelectedAlertsRemovesThemOnTheServerAndInTheList() {
        loadFleetAndAlerts()
        val (screen, list) = openRule(1)
        val adapter = list.adapter as AlertsStickyListAdapter
        val delete = screen.findViewById<Button>(R.id.btnDeleteAlerts)
        val selectAll = screen.findViewById<Button>(R.id.btnSelectAllAlerts)

        // A long click on alert 3 enters selection mode and shows the delete bar, with alert 3
        // selected.
        val (first, position) = row(list, 3L)
        list.wrappedList.onItemLongClickListener.onItemLongClick(list.wrappedList, first, position, 3L)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.deleteAlertLayout).visibility)
        assertTrue(StartHost.idleUntil { adapter.selectedAlerts == listOf(3L) })

        // The first press selects all three, the second clears the selection.
        selectAll.performClick()
        assertEquals("Delete (3)", delete.text.toString())
        selectAll.performClick()
        assertEquals(emptyList<Long>(), adapter.selectedAlerts)

        // In selection mode a tap toggles an alert, so 3 and 5 are selected.
        tap(list, 3L)
        tap(list, 5L)
        assertEquals("Delete (2)", delete.text.toString())
        // Delete asks for confirmation; only the dialog's positive button sends the request.
        delete.performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertTrue(StartHost.idleUntil { shown(list) == listOf(1L) })
        // The server got both ids in one request, joined by commas.
        assertTrue(server.requests().any { it.contains("act=d&ids=3,5") })
        // Both the app's kept list and a fresh fetch lack alerts 3 and 5.
        assertEquals(listOf(1L, 2L, 4L), ids(app.currentAlertList))
        assertEquals(listOf(1L, 2L, 4L), ids(app.api.getAlertsList(app, true)))
    }

    @Test
    fun anAlertOrAlertsHandedToTheSplashOpenOverTheMainScreen() {
        val alerts = app.api.getAlertsList(app, true)!!
        // as a notification's intent carries them
        fun opened(extra: String, value: java.io.Serializable): Activity {
            val main = StartHost.launch(StartHost.runSplash(Intent().putExtra(extra, value).putExtra("from_notification", true))!!)
            assertTrue(main is MainActivity)
            return StartHost.launch(StartHost.nextStarted()!!)
        }
        val profile = opened("alert", alerts.first { it.id == 1L })
        // An "alert" extra opens that alert's profile.
        assertEquals("Truck 12 exceeded 90 km/h", profile.findViewById<TextView>(R.id.txtAlertMessage).text.toString())
        val list = opened("alerts_list", ArrayList(alerts.filter { it.ruleId == 1 }))
        // An "alerts_list" extra opens the list screen with those alerts.
        assertEquals(listOf(1L, 3L, 5L), shown(list.findViewById(R.id.recyclerView)))
    }

    @Test
    fun openingAnAlertShowsItsProfileAndWhoItWasSentTo() {
        loadFleetAndAlerts()
        val (_, list) = openRule(1)
        tap(list, 1L)

        val profile = StartHost.launch(StartHost.nextStarted()!!)
        assertEquals("Speeding", profile.findViewById<TextView>(R.id.txtAlertRule).text.toString())
        assertEquals("Truck 12", profile.findViewById<TextView>(R.id.txtAlertAsset).text.toString())
        assertEquals("Truck 12 exceeded 90 km/h", profile.findViewById<TextView>(R.id.txtAlertMessage).text.toString())

        val persons = profile.findViewById<android.widget.LinearLayout>(R.id.personsLayout)
        // The persons arrive after the profile is shown, so their rows are waited for; the person
        // is then read from the second child.
        assertTrue(StartHost.idleUntil { persons.childCount == 2 })
        assertEquals("Luis Paz", persons.getChildAt(1).findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals("+51 999 000 111", persons.getChildAt(1).findViewById<TextView>(android.R.id.text2).text.toString())
    }
}
