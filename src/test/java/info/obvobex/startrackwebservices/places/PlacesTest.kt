/*
 * Robolectric tests of the places tab of MainActivity, its groups tab and PlaceProfileActivity,
 * run against the server and login that PlacesHost sets up. openMain builds the main screen and
 * the fleet update service. openTab pages to Places and waits for the fleet's places and the
 * groups, and searchView waits for the toolbar's search item and expands it. Tests act through
 * rows, dialogs and menus, then check the server's places and groups through place() and group()
 * and the request log through server.requests().
 */
package info.obvobex.startrackwebservices.places

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.startrackwebservices.MainActivity
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.services.FSUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The places tab of the main screen, its groups and the place profile, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest : PlacesHost() {
    /** The main screen as the login opens it, with the fleet service the system creates for it. */
    private fun openMain(): AppCompatActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records a start request but does not run the service, so it is built and
        // created here.
        Robolectric.buildService(FSUpdateService::class.java).create()
        return main
    }

    /** Its Places tab, once the fleet service's first update and the groups are in. */
    private fun openTab(main: AppCompatActivity = openMain()): AppCompatActivity {
        // Page 1 is Places; false switches at once, with no scroll animation.
        main.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
        // The list is filled from the fleet update, and group names come from the groups, so both
        // must be in.
        waitFor { app.fsUpdateList.isNotEmpty() && app.geofenceGroups.isNotEmpty() }
        return main
    }

    private fun searchView(main: AppCompatActivity): SearchView {
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // The search item exists only once the places page has put its menu on the toolbar.
        waitFor { menu.findItem(R.id.placesMenuSearch) != null }
        // Performing the item expands it, so its SearchView takes queries.
        menu.performIdentifierAction(R.id.placesMenuSearch, 0)
        return menu.findItem(R.id.placesMenuSearch).actionView as SearchView
    }

    // ---- places tab ---------------------------------------------------------------------------------

    @Test
    fun afterLoginTheTabListsTheFleetsPlacesAndSearchIsDebounced() {
        val host = openTab()
        val list = host.findViewById<RecyclerView>(R.id.placesListView)
        assertEquals(listOf("North depot"), texts(list, R.id.txtPlaceName))
        assertEquals(listOf("Depots"), texts(list, R.id.txtPlaceGroup))

        val search = searchView(host)
        // Two queries in quick succession send a single request, for the last text.
        search.setQuery("y", false)
        search.setQuery("yar", false)
        waitFor { texts(list, R.id.txtPlaceName) == listOf("South yard") }
        // Only requests to refpoints.php carrying an "n=" parameter count as searches.
        assertEquals(1, server.requests().count { "/ajax/refpoints.php" in it && "n=" in it })

        row(list, R.id.txtPlaceName, "South yard").performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PlaceProfileActivity::class.java.name, next.component?.className)
        // The clicked place goes to the profile as a PlaceModel extra with its id.
        assertEquals(2L, next.getParcelableExtra<PlaceModel>(PlaceProfileActivity.EXTRA_PLACE)!!.id)

        search.setQuery("harbour", false)
        // A query with no match shows the no-places layout.
        waitFor { host.findViewById<View>(R.id.noPlacesFoundLayout).visibility == View.VISIBLE }

        // a query cleared within the pause brings no results back over the fleet's places
        search.setQuery("yar", false)
        // Cleared before the pause ends, so the "yar" search must not replace the list afterwards.
        search.setQuery("", false)
        // The condition never holds, so this waits the whole 2 s for a late answer.
        StartHost.idleUntil(2_000) { false }
        assertEquals(listOf("North depot"), texts(list, R.id.txtPlaceName))
    }

    @Test
    fun searchSendsTheWholeText() {
        // Renamed on the server only; the search below has to find the new name.
        place("South yard")!!.addProperty("name", "O&M yard")
        val host = openTab()
        // A raw & would end the parameter in a query string, so the place is found only if the
        // whole text reaches the server.
        searchView(host).setQuery("o&m", false)
        waitFor { texts(host.findViewById(R.id.placesListView), R.id.txtPlaceName) == listOf("O&M yard") }
    }

    @Test
    fun afterMovingBetweenTabsSearchAndGroupsStillWork() {
        val main = openMain()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        waitFor { app.fsUpdateList.isNotEmpty() }
        // Assets -> Settings -> Places -> Assets, the first move while the Assets map still settles on the fleet
        for (page in listOf(3, 1, 0)) {
            pager.setCurrentItem(page, false)
            // Lets each page settle for 2 s before the next move.
            StartHost.idleUntil(2_000) { false }
        }
        openTab(main)
        searchView(main).setQuery("yar", false)
        waitFor { texts(main.findViewById(R.id.placesListView), R.id.txtPlaceName) == listOf("South yard") }
        // Switches the tab to its groups list.
        main.findViewById<View>(R.id.segBtnGroups).performClick()
        assertEquals(listOf("Depots", "Yards", "Spare"), texts(main.findViewById(R.id.groupsListView), R.id.geofenceGroupName))
    }

    @Test
    fun placeSheetMovesAPlaceToAnotherGroupAndDeletesIt() {
        val host = openTab()
        val list = host.findViewById<RecyclerView>(R.id.placesListView)

        // A long press opens the place's sheet.
        row(list, R.id.txtPlaceName, "North depot").performLongClick()
        dialog().findViewById<View>(R.id.moveLayout).performClick()
        val groups = find(dialog().window!!.decorView, RecyclerView::class.java)!!
        row(groups, R.id.geofenceGroupName, "Yards").performClick()
        // Group 2 is Yards.
        waitFor { place("North depot")!!["group_id"].asLong == 2L }
        // The contact is unchanged, so moving the place keeps its other fields.
        assertEquals("Gate: 555-0101", place("North depot")!!["contact"].asString)
        waitFor { texts(list, R.id.txtPlaceGroup) == listOf("Yards") }

        row(list, R.id.txtPlaceName, "North depot").performLongClick()
        dialog().findViewById<View>(R.id.deleteLayout).performClick()
        val confirm = dialog() as AlertDialog
        // The confirmation names the place.
        assertEquals("Delete North depot?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { texts(list, R.id.txtPlaceName).isEmpty() }
        assertNull(place("North depot"))
    }

    @Test
    fun aPlaceIsMovedAndDeletedUnderALocaleWithItsOwnDigits() {
        val list = openTab().findViewById<RecyclerView>(R.id.placesListView)
        val locale = Locale.getDefault()
        // Under ar-EG, Java's default number formatting writes Arabic-Indic digits, so ids and
        // numbers formatted with the default locale would change form.
        Locale.setDefault(Locale("ar", "EG"))
        try {
            row(list, R.id.txtPlaceName, "North depot").performLongClick()
            dialog().findViewById<View>(R.id.moveLayout).performClick()
            row(find(dialog().window!!.decorView, RecyclerView::class.java)!!, R.id.geofenceGroupName, "Yards").performClick()
            waitFor { place("North depot")!!["group_id"].asLong == 2L }

            row(list, R.id.txtPlaceName, "North depot").performLongClick()
            dialog().findViewById<View>(R.id.deleteLayout).performClick()
            press(dialog(), DialogInterface.BUTTON_POSITIVE)
            waitFor { place("North depot") == null }
        } finally {
            // Restored even on failure, so later tests run under the machine's locale.
            Locale.setDefault(locale)
        }
    }

    // ---- groups tab ---------------------------------------------------------------------------------

    @Test
    fun groupsRefreshAndANewGroupNeedsANewNonBlankName() {
        val host = openTab()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        val groups = host.findViewById<RecyclerView>(R.id.groupsListView)
        assertEquals(listOf("Depots", "Yards", "Spare"), texts(groups, R.id.geofenceGroupName))
        // The first group, Depots, holds one place.
        assertEquals("1 in this group", texts(groups, R.id.geofenceCount)[0])

        // a pull on the list loads the groups again
        server.state().list("placeGroups").add(JsonParser.parseString("""{"id": 9, "name": "Annex", "color": "#000000"}"""))
        val pull = host.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutGroupsList)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { "Annex" in texts(groups, R.id.geofenceGroupName) }

        host.findViewById<View>(R.id.fab_new_poi_group).performClick()
        val create = dialog() as AlertDialog
        val name = create.findViewById<EditText>(R.id.edtName)!!
        // Only spaces: the write_a_name toast shows.
        name.setText("   ")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.write_a_name), ShadowToast.getTextOfLatestToast())
        // Trimmed, the name matches the existing Yards, so the field shows an error and the dialog
        // stays open.
        name.setText(" Yards ")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.duplicated_name), name.error)
        assertTrue(create.isShowing)

        name.setText("Ports")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { "Ports" in texts(groups, R.id.geofenceGroupName) }
        // The group is stored with this colour, though no colour was picked.
        assertEquals("#1E88E5", group("Ports")!!["color"].asString)
    }

    @Test
    fun aGroupIsRenamedRecolouredAndDeletedOnlyWhenEmptyAndThenNoLongerOffered() {
        val host = openTab()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        val groups = host.findViewById<RecyclerView>(R.id.groupsListView)
        // Opens a row's menu; each call opens a new dialog, and its view tree is returned.
        fun more(name: String): View {
            row(groups, R.id.geofenceGroupName, name).findViewById<View>(R.id.moreMenu).performClick()
            return dialog().window!!.decorView
        }

        // Depots holds a place, so its menu has no delete entry.
        assertEquals(View.GONE, more("Depots").findViewById<View>(R.id.deleteLayout).visibility)
        more("Depots").findViewById<View>(R.id.changeNameLayout).performClick()
        dialog().findViewById<EditText>(R.id.edtName)!!.setText("  ")
        // A blank new name is refused with the invalid_name toast.
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast())
        more("Depots").findViewById<View>(R.id.changeNameLayout).performClick()
        dialog().findViewById<EditText>(R.id.edtName)!!.setText("Main depots")
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor { group("Main depots") != null && "Main depots" in texts(groups, R.id.geofenceGroupName) }

        more("Yards").findViewById<View>(R.id.changeColorLayout).performClick()
        val grid = dialog().findViewById<GridView>(R.id.gridView)!!
        // Picks the colour at position 2 of the grid.
        grid.performItemClick(grid.adapter.getView(2, null, grid), 2, 2)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor { group("Yards")!!["color"].asString == "#E53935" }

        // Spare holds no place, so it can be deleted.
        more("Spare").findViewById<View>(R.id.deleteLayout).performClick()
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor { "Spare" !in texts(groups, R.id.geofenceGroupName) }
        assertNull(group("Spare"))

        // moving a place offers the groups that remain
        host.findViewById<View>(R.id.segBtnGeofences).performClick()
        row(host.findViewById(R.id.placesListView), R.id.txtPlaceName, "North depot").performLongClick()
        dialog().findViewById<View>(R.id.moveLayout).performClick()
        // Only the remaining groups are offered, under their new names.
        assertEquals(listOf("Main depots", "Yards"), texts(find(dialog().window!!.decorView, RecyclerView::class.java)!!, R.id.geofenceGroupName))
    }

    @Test
    fun aGroupWithAnEmptyColourShowsInTheGroupsAndThePlaceProfile() {
        // Only the server's record is changed, before the tab loads the groups.
        group("Depots")!!.addProperty("color", "")
        val host = openTab()
        // The click only records the profile's intent; it is built from that intent below.
        row(host.findViewById(R.id.placesListView), R.id.txtPlaceName, "North depot").performClick()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        assertEquals(listOf("Depots", "Yards", "Spare"), texts(host.findViewById(R.id.groupsListView), R.id.geofenceGroupName))

        val screen = Robolectric.buildActivity(PlaceProfileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Depots", screen.findViewById<TextView>(R.id.txtTypeOfPlace).text.toString())
    }

    @Test
    fun aGroupTapListsItsPlaces() {
        val host = openTab()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        row(host.findViewById(R.id.groupsListView), R.id.geofenceGroupName, "Yards").performClick()
        // The bottom sheet's view is created after the click, so the test waits for it by its tag.
        waitFor { host.supportFragmentManager.findFragmentByTag("group_poi_list_bottom_dialog_fragment")?.view != null }
        val places = host.supportFragmentManager.findFragmentByTag("group_poi_list_bottom_dialog_fragment")!!.requireView().findViewById<RecyclerView>(R.id.groupPlacesList)
        waitFor { texts(places, R.id.txtPlaceName) == listOf("South yard") }
    }

    // ---- place profile ------------------------------------------------------------------------------

    @Test
    fun profileShowsThePlaceItsAssetsAndStopsAndChangesItsGroup() {
        // The profile reads groups and fleet data from the app, so both are loaded first.
        app.geofenceGroups = app.api.getGeofenceGroups()
        app.setCurrentVehiclesData(app.api.fsUpdate()!!)
        // as the places tab opens it: the place the fleet update puts Truck 12 in
        val place = PlaceModel(app.fsUpdateList.first { it.id == 101L })
        val intent = Intent(app, PlaceProfileActivity::class.java).putExtra(PlaceProfileActivity.EXTRA_PLACE, place)
        val screen = Robolectric.buildActivity(PlaceProfileActivity::class.java, intent).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

        assertEquals("North depot", text(R.id.txtPlaceTitle))
        assertEquals("Depots", text(R.id.txtTypeOfPlace))
        assertEquals("1 assets in this place", text(R.id.txtAssetsInPlaceTitle))
        assertEquals("Truck 12", screen.findViewById<LinearLayout>(R.id.assetsListLayout).getChildAt(0)
            .findViewById<TextView>(R.id.lblDescription).text.toString())
        // The contact arrives after the screen opens, so it is awaited.
        waitFor { text(R.id.txtContactName) == "Gate: 555-0101" }
        assertEquals(app.getString(R.string.using_as_address), text(R.id.txtUsingAsAddress))
        val map = mapOf(screen.findViewById(R.id.mapView))
        waitFor { map.shapes.any { it is CommonCircle } }

        val nearby = screen.findViewById<LinearLayout>(R.id.assetsNearbyListLayout)
        // Nearby assets come in later too; Van 7 is the only one.
        waitFor { nearby.childCount == 1 }
        assertEquals("Van 7", nearby.getChildAt(0).findViewById<TextView>(R.id.lblDescription).text.toString())

        // Tab 2 shows the place's last stops.
        screen.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        val stops = screen.findViewById<LinearLayout>(R.id.lastStopsLayout)
        waitFor { stops.childCount == 1 }
        assertEquals("Truck 12", stops.getChildAt(0).findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("1 h", stops.getChildAt(0).findViewById<TextView>(R.id.txtDuration).text.toString())

        screen.findViewById<View>(R.id.btnChangeGeofenceGroup).performClick()
        row(find(dialog().window!!.decorView, RecyclerView::class.java)!!, R.id.geofenceGroupName, "Yards").performClick()
        waitFor { text(R.id.txtTypeOfPlace) == "Yards" }
        // The change reaches the server: group id 2 is Yards.
        assertEquals(2L, place("North depot")!!["group_id"].asLong)
    }

    @Test
    fun editingThePlaceSavesItsDetailsAndCustomFields() {
        // Loaded from the API by id, the same route the profile takes for its details.
        val place = PlaceModel(app.api.getReferencePoint("1")!!)
        val intent = Intent(app, PlaceProfileActivity::class.java).putExtra(PlaceProfileActivity.EXTRA_PLACE, place)
        val screen = Robolectric.buildActivity(PlaceProfileActivity::class.java, intent).setup().get()
        // The custom field schema loads asynchronously; the edit form needs it to show those
        // fields.
        waitFor { screen.jsonSchema != null }

        shadowOf(screen).clickMenuItem(R.id.editPlaceMenuButton)
        val edit = dialog() as AlertDialog
        edit.findViewById<EditText>(R.id.edtDialogName)!!.setText("North depot 2")
        val fields = edit.findViewById<LinearLayout>(R.id.custom_fields_layout)!!
        // The second child of the form's custom fields is "docks", currently 4.
        assertEquals("4", fields.getChildAt(1).findViewById<EditText>(R.id.field_edittext).text.toString())
        fields.getChildAt(1).findViewById<EditText>(R.id.field_edittext).setText("5")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { screen.findViewById<TextView>(R.id.txtPlaceTitle).text == "North depot 2" }
        val stored = place("North depot 2")!!
        // The server stores the field as the text "5".
        assertEquals("5", stored["custom_fields"].asJsonObject["docks"].asString)
        // an integer field goes as a number
        assertTrue(server.requests().any { "/api/poi/1" in it && "{\"docks\":5}" in it })
    }
}
