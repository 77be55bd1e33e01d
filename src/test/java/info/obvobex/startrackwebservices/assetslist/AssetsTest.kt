/*
 * Drives the Assets tab of MainActivity under Robolectric against a server loaded from
 * assets-seed.json. It covers list order and content, search, the view-in-map button, the filtered
 * map, and the tab's own map and its search. openMainScreen logs in, copies the server's
 * preferences into the app, builds the main screen and creates FSUpdateService. After editing the
 * server's state, tests force an update with requestUpdate. Rows are read by building each adapter
 * view, and maps are reached through the Maps object handed to getMapAsync. Markers are told apart
 * by snippet: "v-" plus an asset id, or "rp-" plus a place id.
 */
package info.obvobex.startrackwebservices.assetslist

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.FilteredMapActivity
import info.obvobex.startrackwebservices.MainActivity
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.headerlistview.HeaderListView
import info.obvobex.startrackwebservices.assetprofile.AssetProfileActivity
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.services.FSUpdateService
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import standin.server.StandInServer

/** The Assets tab of the main screen against the stand-in server (assets-seed.json), logged in as its user. */
@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    private lateinit var server: StandInServer
    private lateinit var main: Activity
    /**
     * Kept as a controller so leavingTheMainScreenEndsTheTabMap can pause, stop and destroy it.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun openMainScreen() {
        server = StartHost.standIn("/assets-seed.json")
        // Login must succeed before the preferences are read, and the !! fails setup if none came
        // back.
        assertTrue(app.api.login())
        app.preferences = app.api.preferences!!
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = mainScreen.get()
        // the system creates the service the main screen binds (Robolectric only records the binding)
        Robolectric.buildService(FSUpdateService::class.java).create()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Builds each row with getView and reads one TextView. This reflects the adapter's current
     * data even for rows that are not laid out.
     */
    private fun column(id: Int): List<String> {
        val list = main.findViewById<ListView>(R.id.assetsListView)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(id).text.toString() }
    }

    private fun waitForList(names: List<String>) =
        assertTrue("list ${column(R.id.assetName)}", StartHost.idleUntil { column(R.id.assetName) == names })

    private fun open(position: Int): Intent {
        val list = main.findViewById<ListView>(R.id.assetsListView)
        // Passes a row view and uses the position as the id, as a tap on that row would.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        // Returns the recorded intent for the screen the row opens, without starting it.
        return StartHost.nextStarted()!!
    }

    private fun mapIn(screen: Activity): Maps {
        var maps: Maps? = null
        screen.findViewById<HuaweiGoogleMapView>(R.id.mapView).getMapAsync { maps = it }
        // The callback may run later, so queued work runs until it has delivered the map.
        StartHost.idleUntil { maps != null }
        // Fails here if the map never arrived.
        return maps!!
    }

    /**
     * A set, so marker order and duplicates do not matter when comparing.
     */
    private fun snippets(maps: Maps) = maps.markers.map { it.snippet }.toSet()

    private fun search(text: String) {
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.assetsMenuSearch, 0)
        // The query is set without submitting, so the list filters as if typed.
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.assetsMenuSearch)
        (item.actionView as SearchView).setQuery(text, false)
    }

    @Test
    fun fleetListFollowsTheServerAndOpenedAssetsComeFirstInRecent() {
        main.findViewById<TextView>(R.id.segBtnName).performClick()
        waitForList(listOf("Truck 12", "Van 7", "Bus 3"))
        assertEquals(listOf("North depot", "Av. Central 100", "Terminal Sur"), column(R.id.assetPoi))
        // Status names arrive after the names, so they are waited on separately. Only the first
        // two rows are checked.
        assertTrue(StartHost.idleUntil { column(R.id.assetStatus).take(2) == listOf("Available", "In service") })

        // away to another tab and back: the main screen keeps the tab's page
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val firstView = main.findViewById<ListView>(R.id.assetsListView)
        pager.setCurrentItem(3, false)
        // Half a second on the other tab before coming back.
        StartHost.idleUntil(500) { false }
        pager.setCurrentItem(0, false)
        // The same ListView instance means the tab's page was kept, not rebuilt.
        assertTrue(main.findViewById<ListView>(R.id.assetsListView) === firstView)
        // Changes the second asset's place field in the server state. Only the next update brings
        // it into the list.
        server.state().list("assets")[1].asJsonObject.addProperty("p", "Airport gate")
        app.fsUpdateService!!.requestUpdate()
        assertTrue(StartHost.idleUntil { column(R.id.assetPoi).getOrNull(1) == "Airport gate" })

        // Row 1 is Van 7, id 102.
        val profile = open(1)
        assertEquals(AssetProfileActivity::class.java.name, profile.component?.className)
        assertEquals(102L, profile.getParcelableExtra<AssetModel>("asset")?.id)
        open(0)
        // Opening row 0 and then row 1 makes Van 7 the latest one opened.
        open(1)
        main.findViewById<TextView>(R.id.segBtnRecent).performClick()
        // Recent lists the latest opened first, and each asset appears once even though Van 7 was
        // opened twice.
        assertEquals(listOf("Van 7", "Truck 12"), column(R.id.assetName))
    }

    @Test
    fun searchWithNoMatchShowsNoAssetsFound() {
        // Waits until the service has loaded all three assets, so the filter has data.
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        search("TRUCK")
        waitForList(listOf("Truck 12"))
        // A match keeps the no-results layout hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.noAssetsFoundLayout).visibility)

        search("zzz")
        waitForList(emptyList())
        // An empty result shows the no-results layout.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noAssetsFoundLayout).visibility)
    }

    /** Runs what is due on the main thread until [done], its clock standing still: an animation under way stays so. */
    private fun clockStill(done: () -> Boolean) = assertTrue((1..500).any {
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeps only when not done, and any() stops at the first true, so the wait covers at most
        // 500 passes about 10 ms apart.
        done().also { if (!it) Thread.sleep(10) }
    })

    @Test
    fun viewInMapButtonFollowsQuickChangesOfTheSearch() {
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        // frames come as the clock goes, as on a device, so a slide takes its time
        ShadowChoreographer.setPaused(true)
        val button = main.findViewById<Button>(R.id.btnViewInMap)
        val noneFound = main.findViewById<View>(R.id.noAssetsFoundLayout)
        // no match while the button is still sliding in, then a match again
        search("truck")
        // "truck" matches, so the button starts sliding in.
        assertTrue(StartHost.idleUntil { button.visibility == View.VISIBLE })
        search("zzz")
        // With the clock still, the slide-in is still running when "zzz" empties the list.
        clockStill { noneFound.visibility == View.VISIBLE }
        // The button must end hidden even though it was mid-slide-in.
        assertTrue(StartHost.idleUntil { button.visibility == View.GONE })
        search("van")
        // A longer wait lets the slide-in for "van" finish.
        assertTrue(StartHost.idleUntil(3000) { button.visibility == View.VISIBLE })
        StartHost.idleUntil(500) { false }
        // a match while the button is still sliding out, then no match again
        search("zzz")
        // No match again, which starts the slide-out.
        clockStill { noneFound.visibility == View.VISIBLE }
        search("bus")
        // "bus" matches while the button is still sliding out.
        clockStill { noneFound.visibility == View.GONE }
        search("zzz")
        // The final state is no match. A slide-out interrupted by a match must not leave the
        // button showing.
        assertTrue(StartHost.idleUntil(3000) { noneFound.visibility == View.VISIBLE && button.visibility == View.GONE })
    }

    /** The map of the assets found by [text], opened with the button under the list. */
    private fun viewInMap(text: String): Activity {
        search(text)
        val button = main.findViewById<Button>(R.id.btnViewInMap)
        // The button shows only after the filter finds a match.
        assertTrue(StartHost.idleUntil { button.visibility == View.VISIBLE })
        button.performClick()
        return StartHost.launch(StartHost.nextStarted()!!)
    }

    @Test
    fun filteredMapShowsThePlacesWhereverTheUserMovesIt() {
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        // Gives place 8 a contact before the map loads, and the place's info window must show it.
        server.state().find("places", "id", "8").addProperty("contact", "Gate 3")
        // "south" finds Van 7 and Bus 3.
        val map = viewInMap("south")
        val maps = mapIn(map)
        assertTrue(StartHost.idleUntil { "rp-7" in snippets(maps) })

        // Places follow the camera, so place 8 is expected only after this move.
        maps.moveCamera(LatLng(40.0, 10.0))
        assertTrue("markers ${snippets(maps)}", StartHost.idleUntil { "rp-8" in snippets(maps) })
        val place = maps.markers.first { it.snippet == "rp-8" }
        // The icon's screen rectangle comes from the projection, and tapping its centre opens that
        // marker's info window.
        val icon = maps.iconRect(maps.projection, place)
        maps.tap(icon.exactCenterX(), icon.exactCenterY())
        val window = map.findViewById<HuaweiGoogleMapView>(R.id.mapView)
        // The info window shows the contact in the view with the id date.
        assertEquals("Gate 3", window.findViewById<TextView>(info.obvobex.aui.lt.R.id.date).text.toString())
    }

    @Test
    fun fitOnTheFilteredMapWhenItsAssetsAreGone() {
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        // Location permission is granted before the map opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val map = viewInMap("south")
        val maps = mapIn(map)
        val fit = map.findViewById<View>(R.id.btnMapZoomToFit)
        // The fit button shows once the map has assets, and v-102 confirms the found assets were
        // drawn.
        assertTrue(StartHost.idleUntil { fit.visibility == View.VISIBLE && "v-102" in snippets(maps) })

        // Keeps only asset 101, which "south" did not find, so after the update none of the map's
        // assets remain.
        server.state().list("assets").removeAll { it.asJsonObject.get("id").asLong != 101L }
        app.fsUpdateService!!.requestUpdate()
        // No asset markers remain.
        assertTrue(StartHost.idleUntil { snippets(maps).none { it.startsWith("v-") } })
        val camera = maps.cameraPosition.target
        // nothing to fit: the camera stays on the same place
        fit.performClick()
        // Clicked twice, and neither click may move the camera.
        fit.performClick()
        StartHost.idleUntil(500) { false }
        assertEquals(camera, maps.cameraPosition.target)
    }

    @Test
    fun viewInMapShowsTheFoundAssetsAndThePlacesAmongThemWithTheMapSettings() {
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        search("south")
        // "south" matches Van 7 and Bus 3 by their fleet or place.
        waitForList(listOf("Van 7", "Bus 3"))
        assertTrue(StartHost.idleUntil { main.findViewById<Button>(R.id.btnViewInMap).visibility == View.VISIBLE })
        // the map settings as the Settings tab leaves them
        app.storedMapType = GoogleMap.MAP_TYPE_SATELLITE
        app.trafficEnabled = true
        main.findViewById<Button>(R.id.btnViewInMap).performClick()

        // the system carries the intent to the new screen as a parcel
        val parcel = Parcel.obtain()
        // Written and read back, so extras that do not survive a parcel fail here as they would on
        // a device.
        StartHost.nextStarted()!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader is set so the AssetModel extras can be read from the parcel.
        val intent = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(AssetModel::class.java.classLoader) }
        parcel.recycle()
        val map = StartHost.launch(intent)
        assertEquals(FilteredMapActivity::class.java, map.javaClass)

        val maps = mapIn(map)
        // Exactly the two found assets and place 7. Asset 101 and other places must not appear.
        assertTrue("markers ${snippets(maps)}", StartHost.idleUntil { snippets(maps) == setOf("v-102", "v-103", "rp-7") })
        assertEquals(Maps.MapType.SATELLITE, maps.mapType)
        assertTrue(maps.isTrafficEnabled)
    }

    @Test
    fun tabMapShowsTheFleetAndThePlacesInViewAndOpensAPlace() {
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        // The menu's map item switches the tab to its map.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.assetsMenuMap, 0)

        val maps = mapIn(main)
        // containsAll, because the tab map may show more places than these.
        assertTrue("markers ${snippets(maps)}", StartHost.idleUntil { snippets(maps).containsAll(setOf("v-101", "v-102", "v-103", "rp-7")) })

        val place = maps.markers.first { it.snippet == "rp-7" }
        val icon = maps.iconRect(maps.projection, place)
        maps.tap(icon.exactCenterX(), icon.exactCenterY())
        // Tapping the place also draws its shape on the map.
        assertTrue(StartHost.idleUntil { maps.shapes.isNotEmpty() })
        // Tapping the info window opens the place profile.
        maps.infoWindowTapped()
        val profile = StartHost.nextStarted()!!
        assertEquals(PlaceProfileActivity::class.java.name, profile.component?.className)
        assertEquals(7L, profile.getParcelableExtra<PlaceModel>("place")?.id)
    }

    @Test
    fun mapSearchFindsAssetsAndPlacesAndGoesToThem() {
        assertTrue(StartHost.idleUntil { app.fsUpdateList.size == 3 })
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.assetsMenuMap, 0)
        val maps = mapIn(main)
        search("depot")
        val results = main.findViewById<HeaderListView>(R.id.lstMapSearch).listView
        // Section headers are plain TextViews, while item rows hold txtMapListItem.
        val texts = {
            (0 until results.adapter.count).map { i ->
                results.adapter.getView(i, null, results).let { it as? TextView ?: it.findViewById<TextView>(R.id.txtMapListItem) }.text.toString()
            }
        }
        // Two sections, each led by its header, so position 1 is Truck 12 and position 3 is North
        // depot.
        assertTrue("results ${texts()}", StartHost.idleUntil { texts() == listOf("Assets", "Truck 12", "Places", "North depot") })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mapSearchLayout).visibility)

        // Position 3, the place, opens its info window and draws its shape.
        results.performItemClick(null, 3, 3)
        assertTrue(StartHost.idleUntil { maps.infoWindowMarker?.snippet == "rp-7" && maps.shapes.isNotEmpty() })
        // Position 1, the asset, moves the info window to v-101 and closes the results.
        results.performItemClick(null, 1, 1)
        assertEquals("v-101", maps.infoWindowMarker?.snippet)
        assertEquals(View.GONE, main.findViewById<View>(R.id.mapSearchLayout).visibility)
    }

    @Test
    fun leavingTheMainScreenEndsTheTabMap() {
        // Taken before the screen is destroyed so it can still be touched afterwards.
        val mapView = main.findViewById<HuaweiGoogleMapView>(R.id.mapView)
        mapIn(main)
        mainScreen.pause().stop().destroy()
        // an ended map holds nothing and takes no touch
        assertFalse(mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
    }
}
