/*
 * Robolectric tests of the drivers list fragment and of vehicle assignment against a test server
 * seeded from drivers-seed.json. The server is rebuilt before every test and stopped after it, so
 * a change made in one test never reaches the next. Each test hosts a DriversFragment in an
 * activity and waits for its adapter to fill. Rows are then read as views built straight from the
 * DriversListAdapter. A test acts through buttons, the SearchView and AlertDialogs, then checks
 * server.state() for stored records and server.requests() for what the app sent.
 */
package info.obvobex.startrackwebservices.drivers

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.amulyakhare.textdrawable.TextDrawable
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.startrackwebservices.MainActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ComposeHost
import info.obvobex.startrackwebservices.assetprofile.AssetProfileActivity
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.adapters.DriversListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.fragments.DriversFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** The drivers jobs against the stand-in server (drivers-seed.json), logged in as its user. */
@RunWith(RobolectricTestRunner::class)
class DriversTest {
    /**
     * Set in logIn before each test and stopped in stopServer after it.
     */
    private lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric is
     * running at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun logIn() {
        // A new server with the seed's data for every test, so records changed by one test start
        // over in the next.
        server = StartHost.standIn("/drivers-seed.json")
        StartHost.newPicasso()
    }

    /**
     * Runs after a failing test too, so the server never outlives its test.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * The fragment hosted in the app's main screen (whose pager leaves the drivers tab out in this flavor), once its list has come;
     * [query] typed in its search before.
     */
    private fun openTab(screen: Class<out AppCompatActivity> = MainActivity::class.java, query: String? = null): ListView {
        // setup() takes the activity through create, start and resume before it is returned.
        val host = Robolectric.buildActivity(screen).setup().get()
        // commitNow attaches the fragment synchronously, so its views exist for the lookups that
        // follow.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, DriversFragment()).commitNow()
        val list = host.findViewById<ListView>(R.id.lstDrivers)
        // The query goes in before the wait, so the wait ends on the filtered list; submit=false
        // only changes the text.
        query?.let { search(list).setQuery(it, false) }
        // Fails here if no row ever comes, which is why anEmptyAnswerShowsNoDriversWithoutACrash
        // builds its own host instead.
        assertTrue(StartHost.idleUntil { list.adapter.count > 0 })
        return list
    }

    private fun row(list: ListView, name: String): View {
        // The condition already holds; the call is there only for the looper work it lets run
        // before the adapter is read.
        StartHost.idleUntil { true }
        val adapter = list.adapter as DriversListAdapter
        // first() throws if no driver in the current, possibly filtered, items has that exact
        // name.
        val position = (0 until adapter.count).first { adapter.getItem(it)?.name == name }
        // A fresh row from getView with no view to recycle, so it works for rows that are off
        // screen or not laid out.
        return adapter.getView(position, null, list)
    }

    /**
     * The text the row shows for the driver's vehicle or state, such as "Truck 12", "available" or
     * "deactivated".
     */
    private fun extra(list: ListView, name: String) = row(list, name).findViewById<TextView>(R.id.txtExtra).text.toString()

    /**
     * Names in adapter order, after any filter; the !! fails the test on a null item.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter as DriversListAdapter).getItem(it)!!.name }

    /**
     * The driver's record in the server's data; ids are matched as strings.
     */
    private fun driver(id: Long) = server.state().find("drivers", "id", id.toString())

    /**
     * The SearchView sits beside the list in the list's parent layout, not inside the list.
     */
    private fun search(list: ListView) = (list.parent as View).findViewById<SearchView>(R.id.driversSearch)

    /** The name on the list's first shown row. */
    private fun firstShown(list: ListView) = list.getChildAt(0)?.findViewById<TextView>(R.id.txtDriverName)?.text.toString()

    @Test
    fun listsTheDriversWithTheirVehicleStateAndAvatar() {
        val list = openTab()

        // All four seed drivers, in alphabetical order, the deactivated one included.
        assertEquals(listOf("Ana Torres", "Carlos Ruiz", "Luis Pérez", "María Gómez"), names(list))
        assertEquals("Truck 12", extra(list, "Luis Pérez"))
        assertEquals("available", extra(list, "Ana Torres"))
        assertEquals("deactivated", extra(list, "Carlos Ruiz"))
        // Only an active driver gets the change button: it is visible for Ana and gone for the
        // deactivated Carlos.
        assertEquals(View.VISIBLE, row(list, "Ana Torres").findViewById<Button>(R.id.btnChangeDriver).visibility)
        assertEquals(View.GONE, row(list, "Carlos Ruiz").findViewById<Button>(R.id.btnChangeDriver).visibility)
        // initials for a driver without a picture; the picture's thumbnail for the one who has one
        assertTrue(row(list, "Ana Torres").findViewById<ImageView>(R.id.imgDriver).drawable is TextDrawable)
        // Building Luis's row is what starts the fetch of his picture's thumbnail.
        row(list, "Luis Pérez")
        // Polls the server's request log for up to 5000 ms and prints the log when the request
        // never comes.
        assertTrue(server.requests().toString(), StartHost.idleUntil(5000) { "GET /images/attribs/driver/picture_p1_thumb.png" in server.requests() })
    }

    @Test
    fun searchNarrowsByNameOrVehicleAndBlankShowsAll() {
        val list = openTab()
        // The same SearchView that search(list) returns.
        val search = (list.parent as View).findViewById<SearchView>(R.id.driversSearch)

        // Leading and trailing spaces and upper case still match "Truck 12", so the query is
        // compared trimmed and without case.
        search.setQuery("  TRUCK ", false)
        assertTrue(StartHost.idleUntil { names(list) == listOf("Luis Pérez") })
        // "ma" matches María Gómez by name; no other name or vehicle in the seed contains it.
        search.setQuery("ma", false)
        assertTrue(StartHost.idleUntil { names(list) == listOf("María Gómez") })
        // A blank query counts as no query, so all 4 drivers return, the deactivated one too.
        search.setQuery(" ", false)
        assertTrue(StartHost.idleUntil { list.adapter.count == 4 })
    }

    @Test
    fun aRowLeftByAPhotoStillLoadingKeepsTheInitialsOfADriverWithoutOne() {
        // Luis's photo is not loaded before he shows
        val list = openTab(query = "ana")
        // Both query switches happen inside this block, so the row view that first showed Luis is
        // reused for Ana before the block ends.
        synchronized(server) { // and comes late
            search(list).setQuery("truck", false)
            assertTrue(StartHost.idleUntil { firstShown(list) == "Luis Pérez" })
            search(list).setQuery("ana", false)
            assertTrue(StartHost.idleUntil { firstShown(list) == "Ana Torres" })
        }
        val avatar = list.getChildAt(0).findViewById<ImageView>(R.id.imgDriver)
        // Waits up to 3 s for the avatar to change and ignores the result, so the late photo has
        // time to land before the next check.
        StartHost.idleUntil(3000) { avatar.drawable !is TextDrawable }
        // Ana's reused row must keep her initials even after Luis's photo arrives.
        assertTrue(avatar.drawable is TextDrawable)
    }

    @Test
    fun newListKeepsTheSearch() {
        val list = openTab()
        val adapter = list.adapter as DriversListAdapter
        // "van" matches no driver in the loaded list, so the list empties.
        adapter.getFilter().filter("van")
        assertTrue(StartHost.idleUntil { adapter.count == 0 })

        // A fresh list fetched through the app's API, which the adapter does not yet hold.
        val drivers = app.api.fetchDriverList()
        // Id 2 is María Gómez; she is given Van 7 only in this local copy, not on the server.
        drivers.first { it.id == 2L }.apply { vehicleId = 102; vehicleDescription = "Van 7" }
        // setItems has to apply the "van" query again, or all four drivers would show.
        adapter.setItems(drivers)
        assertTrue(StartHost.idleUntil { names(list) == listOf("María Gómez") })
    }

    @Test
    fun aVehicleWithoutANameIsOfferedFirst() {
        // Asset 102 loses its "de" field; the picker then lists it first, with an empty name.
        server.state().find("assets", "id", "102").remove("de")
        val list = openTab()
        row(list, "Ana Torres").findViewById<Button>(R.id.btnChangeDriver).performClick()
        // The change button opens the vehicle picker as an AlertDialog.
        assertTrue(StartHost.idleUntil { StartHost.showingDialog() is AlertDialog })
        val picker = (StartHost.showingDialog() as AlertDialog).listView
        assertEquals("", picker.adapter.getView(0, null, picker).findViewById<TextView>(R.id.txtAssetName).text.toString())
    }

    /** Picks the vehicle from the picker the assign button of [name] opens. */
    private fun assign(list: ListView, name: String, vehicle: String) {
        // Opens the picker for that driver's row.
        row(list, name).findViewById<Button>(R.id.btnChangeDriver).performClick()
        assertTrue(StartHost.idleUntil { StartHost.showingDialog() is AlertDialog })
        val picker = (StartHost.showingDialog() as AlertDialog).listView
        // Every picker row is built through the adapter, so none is missed for lack of layout.
        val rows = (0 until picker.adapter.count).map { picker.adapter.getView(it, null, picker) }
        val texts = rows.map { it.findViewById<TextView>(R.id.txtAssetName).text.toString() to it.findViewById<TextView>(R.id.txtDriver).text.toString() }
        // vehicles only (no phone), each with its driver or "available"
        assertEquals(listOf("Truck 12" to "Luis Pérez", "Van 7" to "available"), texts)
        // The position decides which vehicle is picked; the view passed is always the first row.
        picker.performItemClick(rows[0], texts.indexOfFirst { it.first == vehicle }, 0)
    }

    @Test
    fun assigningAVehicleShowsItOnTheRowAndOnTheServer() {
        val list = openTab()

        assign(list, "Ana Torres", "Van 7")

        // The row shows the new vehicle once the app has the server's answer.
        assertTrue(StartHost.idleUntil { extra(list, "Ana Torres") == "Van 7" })
        // Both sides are written: driver 4 (Ana) gets vehicle 102, and asset 102 gets driver 4 in
        // its "did".
        assertEquals(102L, driver(4).get("vehicle_id").asLong)
        assertEquals(4L, server.state().find("assets", "id", "102").get("did").asLong)
    }

    @Test
    fun takingAnotherDriversVehicleFreesThatDriver() {
        val list = openTab()

        // Truck 12 belongs to Luis Pérez in the seed, so María takes it from him.
        assign(list, "María Gómez", "Truck 12")

        assertTrue(StartHost.idleUntil { extra(list, "María Gómez") == "Truck 12" })
        // Luis's row turns "available" in the same list without a reload.
        assertEquals("available", extra(list, "Luis Pérez"))
        // Driver 1 (Luis) keeps a vehicle_id field, set to JSON null rather than removed.
        assertTrue(driver(1).get("vehicle_id").isJsonNull)
    }

    @Test
    fun releasingTheVehicleMakesTheDriverAvailable() {
        val list = openTab()

        // A click on the row of a driver with a vehicle opens a confirmation dialog; its positive
        // button releases the vehicle.
        row(list, "Luis Pérez").performClick()
        assertTrue(StartHost.idleUntil { StartHost.showingDialog() is AlertDialog })
        (StartHost.showingDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertTrue(StartHost.idleUntil { extra(list, "Luis Pérez") == "available" })
        // Once free, the driver gets the change button back.
        assertEquals(View.VISIBLE, row(list, "Luis Pérez").findViewById<Button>(R.id.btnChangeDriver).visibility)
        assertTrue(driver(1).get("vehicle_id").isJsonNull)
        // On the asset side "did" is removed entirely, not set to null.
        assertFalse(server.state().find("assets", "id", "101").has("did"))
    }

    @Test
    fun anEmptyAnswerShowsNoDriversWithoutACrash() {
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Crashes on the main thread are collected rather than thrown, so that a crash during the
        // empty answer becomes a clear assertion failure.
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // 204 is HTTP No Content, so the drivers request gets an answer with no body.
            server.failNextWith(204)
            // A plain activity, because openTab would fail waiting for rows that never come.
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, DriversFragment()).commitNow()
            // The condition never holds, so this always waits the whole 3 s for late callbacks.
            StartHost.idleUntil(3_000) { false }
            assertEquals(View.VISIBLE, host.findViewById<View>(R.id.txtNoDrivers).visibility)
        } finally {
            // The handler is restored before the assertions, so later tests run with the thread's
            // own handler.
            main.uncaughtExceptionHandler = handler
        }
        // Comparing lists makes a failure print each crash that was caught.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun anExpiredSessionLogsInAgainAndLists() {
        // The first opening logs in and gets a session.
        openTab()
        server.expireSessions()
        // Only requests made after this point are checked.
        val before = server.requests().size

        // hosted alone: the main screen's own updates would renew the session first
        openTab(AppCompatActivity::class.java)

        // Each request is cut to method and path without its query string, and only driver and
        // login lines are kept: a drivers fetch, a login, then the same fetch again.
        assertEquals(listOf("GET /ajax/drivers.php", "POST /login.php", "GET /ajax/drivers.php"),
            server.requests().drop(before).map { it.split(' ').take(2).joinToString(" ").substringBefore('?') }
                .filter { "drivers" in it || "login" in it })
    }

    @Test
    fun driverOnTheProfilesInfoTabIsChosenThere() {
        ComposeHost.newTest()
        // The fleet is loaded into the app first, so currentVehiclesData holds asset 102.
        app.setCurrentVehiclesData(app.api.fsUpdate()!!)
        val van = app.currentVehiclesData[102L]!!
        // The van goes to the profile as the "asset" extra.
        val profile = Robolectric.buildActivity(AssetProfileActivity::class.java, Intent().putExtra("asset", van)).setup()
        val line = profile.get().findViewById<TextView>(R.id.txtInfoDriver)
        // The van starts with no driver, so the line shows the no_driver text.
        assertTrue(StartHost.idleUntil { line.text == app.getString(R.string.no_driver) })
        line.performClick()
        // The click starts the driver chooser for a result, and the shadow records the request.
        val request = shadowOf(profile.get()).nextStartedActivityForResult
        assertEquals(AssetProfileActivity.REQUEST_DRIVER_ACTIVITY, request.requestCode)
        // The profile is paused before the chooser runs, as when one screen covers another.
        profile.pause()
        val screen = StartHost.launch(request.intent)
        val list = screen.findViewById<ListView>(R.id.lstDriverChoice)
        // The chooser's adapter is set only once its drivers have come.
        assertTrue(StartHost.idleUntil { list.adapter != null })

        // active drivers only
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // The deactivated Carlos Ruiz is left out, while Luis is listed with his vehicle.
        assertEquals(listOf("Ana Torres" to "available", "Luis Pérez" to "Truck 12", "María Gómez" to "available"),
            rows.map { it.findViewById<TextView>(R.id.txtDriverName).text.toString() to it.findViewById<TextView>(R.id.txtAvailableOrAsset).text.toString() })
        // Position 2 is María Gómez.
        list.performItemClick(rows[2], 2, 2)

        assertTrue(StartHost.idleUntil { screen.isFinishing })
        // The chooser's result code and intent are handed to the profile by hand, through its
        // shadow.
        shadowOf(profile.get()).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Resumed after the result is delivered, as on return from the chooser.
        profile.resume()
        assertTrue(StartHost.idleUntil { line.text == "María Gómez" })
        // The choice is stored on the server for driver 2 and in the app's cached vehicle 102.
        assertEquals(102L, driver(2).get("vehicle_id").asLong)
        assertEquals(2L, app.currentVehiclesData[102L]!!.driverID)
    }
}
