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
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonParser
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.fragments.PlacesFragment
import info.obvobex.startrackwebservices.models.PlaceModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The places jobs against the stand-in server, logged in as its user (as the start leaves the app). */
/** The places tab, its groups and the place profile. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest : PlacesHost() {
    private fun openTab(): Pair<AppCompatActivity, PlacesFragment> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val tab = PlacesFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        waitFor { app.geofenceGroups.isNotEmpty() }
        return host to tab
    }

    private fun searchView(host: AppCompatActivity, tab: PlacesFragment): SearchView {
        val menu = MenuBuilder(host)
        tab.onCreateOptionsMenu(menu, host.menuInflater)
        tab.onPrepareOptionsMenu(menu)
        return menu.findItem(R.id.placesMenuSearch).actionView as SearchView
    }

    // ---- places tab ---------------------------------------------------------------------------------

    @Test
    fun searchIsDebouncedAndATapOpensThePlaceProfile() {
        val (host, tab) = openTab()
        val list = host.findViewById<RecyclerView>(R.id.placesListView)
        assertEquals(listOf("North depot"), texts(list, R.id.txtPlaceName))
        assertEquals(listOf("Depots"), texts(list, R.id.txtPlaceGroup))

        val search = searchView(host, tab)
        search.setQuery("y", false)
        search.setQuery("yar", false)
        waitFor { texts(list, R.id.txtPlaceName) == listOf("South yard") }
        assertEquals(1, server.requests().count { "/ajax/refpoints.php" in it && "n=" in it })

        row(list, R.id.txtPlaceName, "South yard").performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PlaceProfileActivity::class.java.name, next.component?.className)
        assertEquals(2L, next.getParcelableExtra<PlaceModel>(PlaceProfileActivity.EXTRA_PLACE)!!.id)

        search.setQuery("harbour", false)
        waitFor { host.findViewById<View>(R.id.noPlacesFoundLayout).visibility == View.VISIBLE }
    }

    @Test
    fun placeSheetMovesAPlaceToAnotherGroupAndDeletesIt() {
        val (host, _) = openTab()
        val list = host.findViewById<RecyclerView>(R.id.placesListView)

        row(list, R.id.txtPlaceName, "North depot").performLongClick()
        dialog().findViewById<View>(R.id.moveLayout).performClick()
        val groups = find(dialog().window!!.decorView, RecyclerView::class.java)!!
        row(groups, R.id.geofenceGroupName, "Yards").performClick()
        waitFor { place("North depot")!!["group_id"].asLong == 2L }
        assertEquals("Gate: 555-0101", place("North depot")!!["contact"].asString)
        waitFor { texts(list, R.id.txtPlaceGroup) == listOf("Yards") }

        row(list, R.id.txtPlaceName, "North depot").performLongClick()
        dialog().findViewById<View>(R.id.deleteLayout).performClick()
        val confirm = dialog() as AlertDialog
        assertEquals("Delete North depot?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { texts(list, R.id.txtPlaceName).isEmpty() }
        assertNull(place("North depot"))
    }

    // ---- groups tab ---------------------------------------------------------------------------------

    @Test
    fun groupsRefreshAndANewGroupNeedsANewNonBlankName() {
        val (host, _) = openTab()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        val groups = host.findViewById<RecyclerView>(R.id.groupsListView)
        assertEquals(listOf("Depots", "Yards", "Spare"), texts(groups, R.id.geofenceGroupName))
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
        name.setText("   ")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.write_a_name), ShadowToast.getTextOfLatestToast())
        name.setText(" Yards ")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.duplicated_name), name.error)
        assertTrue(create.isShowing)

        name.setText("Ports")
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { "Ports" in texts(groups, R.id.geofenceGroupName) }
        assertEquals("#1E88E5", group("Ports")!!["color"].asString)
    }

    @Test
    fun aGroupIsRenamedRecolouredAndDeletedOnlyWhenEmpty() {
        val (host, _) = openTab()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        val groups = host.findViewById<RecyclerView>(R.id.groupsListView)
        fun more(name: String): View {
            row(groups, R.id.geofenceGroupName, name).findViewById<View>(R.id.moreMenu).performClick()
            return dialog().window!!.decorView
        }

        assertEquals(View.GONE, more("Depots").findViewById<View>(R.id.deleteLayout).visibility)
        more("Depots").findViewById<View>(R.id.changeNameLayout).performClick()
        dialog().findViewById<EditText>(R.id.edtName)!!.setText("  ")
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast())
        more("Depots").findViewById<View>(R.id.changeNameLayout).performClick()
        dialog().findViewById<EditText>(R.id.edtName)!!.setText("Main depots")
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor { group("Main depots") != null && "Main depots" in texts(groups, R.id.geofenceGroupName) }

        more("Yards").findViewById<View>(R.id.changeColorLayout).performClick()
        val grid = dialog().findViewById<GridView>(R.id.gridView)!!
        grid.performItemClick(grid.adapter.getView(2, null, grid), 2, 2)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor { group("Yards")!!["color"].asString == "#E53935" }

        more("Spare").findViewById<View>(R.id.deleteLayout).performClick()
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor { "Spare" !in texts(groups, R.id.geofenceGroupName) }
        assertNull(group("Spare"))
    }

    @Test
    fun aGroupTapListsItsPlaces() {
        val (host, _) = openTab()
        host.findViewById<View>(R.id.segBtnGroups).performClick()
        row(host.findViewById(R.id.groupsListView), R.id.geofenceGroupName, "Yards").performClick()
        waitFor { host.supportFragmentManager.findFragmentByTag("group_poi_list_bottom_dialog_fragment")?.view != null }
        val places = host.supportFragmentManager.findFragmentByTag("group_poi_list_bottom_dialog_fragment")!!.requireView().findViewById<RecyclerView>(R.id.groupPlacesList)
        waitFor { texts(places, R.id.txtPlaceName) == listOf("South yard") }
    }

    // ---- place profile ------------------------------------------------------------------------------

    @Test
    fun profileShowsThePlaceItsAssetsAndStopsAndChangesItsGroup() {
        app.geofenceGroups = app.api.getGeofenceGroups()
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
        waitFor { text(R.id.txtContactName) == "Gate: 555-0101" }
        assertEquals(app.getString(R.string.using_as_address), text(R.id.txtUsingAsAddress))
        val map = mapOf(screen.findViewById(R.id.mapView))
        waitFor { map.shapes.any { it is CommonCircle } }

        val nearby = screen.findViewById<LinearLayout>(R.id.assetsNearbyListLayout)
        waitFor { nearby.childCount == 1 }
        assertEquals("Van 7", nearby.getChildAt(0).findViewById<TextView>(R.id.lblDescription).text.toString())

        screen.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        val stops = screen.findViewById<LinearLayout>(R.id.lastStopsLayout)
        waitFor { stops.childCount == 1 }
        assertEquals("Truck 12", stops.getChildAt(0).findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("1 h", stops.getChildAt(0).findViewById<TextView>(R.id.txtDuration).text.toString())

        screen.findViewById<View>(R.id.btnChangeGeofenceGroup).performClick()
        row(find(dialog().window!!.decorView, RecyclerView::class.java)!!, R.id.geofenceGroupName, "Yards").performClick()
        waitFor { text(R.id.txtTypeOfPlace) == "Yards" }
        assertEquals(2L, place("North depot")!!["group_id"].asLong)
    }

    @Test
    fun editingThePlaceSavesItsDetailsAndCustomFields() {
        val place = PlaceModel(app.api.getReferencePoint("1")!!)
        val intent = Intent(app, PlaceProfileActivity::class.java).putExtra(PlaceProfileActivity.EXTRA_PLACE, place)
        val screen = Robolectric.buildActivity(PlaceProfileActivity::class.java, intent).setup().get()
        waitFor { screen.jsonSchema != null }

        shadowOf(screen).clickMenuItem(R.id.editPlaceMenuButton)
        val edit = dialog() as AlertDialog
        edit.findViewById<EditText>(R.id.edtDialogName)!!.setText("North depot 2")
        val fields = edit.findViewById<LinearLayout>(R.id.custom_fields_layout)!!
        assertEquals("4", fields.getChildAt(1).findViewById<EditText>(R.id.field_edittext).text.toString())
        fields.getChildAt(1).findViewById<EditText>(R.id.field_edittext).setText("5")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { screen.findViewById<TextView>(R.id.txtPlaceTitle).text == "North depot 2" }
        val stored = place("North depot 2")!!
        assertEquals("5", stored["custom_fields"].asJsonObject["docks"].asString)
        // an integer field goes as a number
        assertTrue(server.requests().any { "/api/poi/1" in it && "{\"docks\":5}" in it })
    }
}
