/*
 * Robolectric tests of CreateReferencePointActivity, which draws a circular or polygonal place on
 * the map, takes a name and a group, and saves the place to the server. open() loads the geofence
 * groups into the app, then starts the screen on a fixed position. touch() turns a LatLng into a
 * screen point through the map's projection and sends a down and an up event. fillAndSave() goes
 * to the form, fills it, picks the group from the dialog list, saves and waits for the screen to
 * finish. Each test then reads the saved place from the server state and finds it through the API
 * search.
 */
package info.obvobex.startrackwebservices.places

import android.content.Intent
import android.graphics.Point
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.CreateReferencePointActivity
import info.obvobex.startrackwebservices.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Creating a place (CreateReferencePointActivity): a circle and a polygon, saved and then found by search. */
@RunWith(RobolectricTestRunner::class)
class CreatePlaceTest : PlacesHost() {
    /** A finger on the map at [point]: a tap, or a long press. */
    private fun touch(view: HuaweiGoogleMapView, map: Maps, point: LatLng, long: Boolean = false) {
        // The map's own projection gives the pixel point for the coordinate, so each touch lands
        // where that corner is drawn.
        val p: Point = map.projection.toScreenLocation(point)
        val down = SystemClock.uptimeMillis()
        // A long press holds 100 ms past the system's long-press timeout; a tap lasts 50 ms.
        val up = down + if (long) ViewConfiguration.getLongPressTimeout() + 100L else 50L
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        // Both events share the same down time; only the up event's time carries the length of the
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
    }

    /** Next, then the form: name, the group picked from the list, save. */
    private fun fillAndSave(screen: CreateReferencePointActivity, name: String, group: String) {
        // Next turns the map step into the form.
        shadowOf(screen).clickMenuItem(R.id.nextMenu)
        screen.findViewById<EditText>(R.id.edtRefPointName).setText(name)
        screen.findViewById<View>(R.id.btnAssignGeofenceGroup).performClick()
        // The group list is the first RecyclerView found in the dialog's view tree.
        row(find(dialog().window!!.decorView, RecyclerView::class.java)!!, R.id.geofenceGroupName, group).performClick()
        screen.findViewById<View>(R.id.btnSaveRefPoint).performClick()
        // The screen finishes only after a successful save.
        waitFor { screen.isFinishing }
    }

    /** The screen as the places tab opens it, on a point, with the groups loaded. */
    private fun open(): CreateReferencePointActivity {
        // The screen reads its groups from the app, so they are fetched first.
        app.geofenceGroups = app.api.getGeofenceGroups()
        val intent = Intent(app, CreateReferencePointActivity::class.java).putExtra("position", LatLng(-12.05, -77.04))
        return Robolectric.buildActivity(CreateReferencePointActivity::class.java, intent).setup().get()
    }

    @Test
    fun aCircularPlaceNeedsAGroupAndIsSavedWithItsCustomFields() {
        val screen = open()
        val map = mapOf(screen.findViewById(R.id.mapView))
        // The circle is added to the map asynchronously, after the map is ready.
        waitFor { map.shapes.any { it is CommonCircle } }
        // One press of radius up; the saved radius below is 30.
        screen.findViewById<View>(R.id.btnRadiusUp).performClick()
        // without a group the place is not saved
        shadowOf(screen).clickMenuItem(R.id.nextMenu)
        screen.findViewById<EditText>(R.id.edtRefPointName).setText("Gate 3")
        screen.findViewById<View>(R.id.btnSaveRefPoint).performClick()
        // Saving without a group shows the error_assign_group toast and saves nothing.
        assertEquals(app.getString(R.string.error_assign_group), ShadowToast.getTextOfLatestToast())
        // the custom field of the POI schema
        val docks = screen.findViewById<LinearLayout>(R.id.custom_fields_layout)
        // The second child of the custom fields layout is the input for the schema's "docks"
        // field.
        waitFor { docks.childCount == 2 }
        docks.getChildAt(1).findViewById<EditText>(R.id.field_edittext).setText("6")
        fillAndSave(screen, "Gate 3", "Depots")
        val circle = place("Gate 3")!!
        assertEquals(30.0, circle["radius"].asDouble, 0.0)
        assertEquals(-12.05, circle["lat"].asDouble, 1e-9)
        assertEquals(1L, circle["group_id"].asLong)
        // The field is stored as the text "6".
        assertEquals("6", circle["custom_fields"].asJsonObject["docks"].asString)
        // The new place is found by searching "gate".
        assertEquals(listOf("Gate 3"), app.api.getReferencePointsSearch("gate")!!.map { it.name })
    }

    @Test
    fun aPolygonalPlaceIsSavedOnceClosed() {
        val screen = open()
        val view = screen.findViewById<HuaweiGoogleMapView>(R.id.mapView)
        val map = mapOf(view)
        // Switches the screen to drawing a polygon.
        screen.findViewById<View>(R.id.btnPolygonal).performClick()
        val corners = listOf(LatLng(-12.0500, -77.0400), LatLng(-12.0500, -77.0396), LatLng(-12.0504, -77.0398))
        shadowOf(screen).clickMenuItem(R.id.nextMenu)
        // Next before the polygon is closed only shows the close_geofence toast.
        assertEquals(app.getString(R.string.close_geofence), ShadowToast.getTextOfLatestToast())
        // A long press starts the polygon at the first corner, taps add the others, and a tap on
        // the first corner again closes it.
        touch(view, map, corners[0], long = true)
        touch(view, map, corners[1])
        touch(view, map, corners[2])
        touch(view, map, corners[0])
        fillAndSave(screen, "Loading bay", "Yards")
        val polygon = place("Loading bay")!!
        // The closing tap does not add a vertex, so three are stored.
        assertEquals(3, polygon["vertices"].asJsonArray.size())
        // The stored lat lies between the corners' latitudes, -12.0500 and -12.0504, so a 1e-4
        // tolerance is used.
        assertEquals(-12.0502, polygon["lat"].asDouble, 1e-4)

        assertEquals(listOf("Loading bay"), app.api.getReferencePointsSearch("bay")!!.map { it.name })
    }

    @Test
    fun aGroupWithAnEmptyColourCanBeChosen() {
        // Only the server's record is changed, before the screen loads the groups.
        group("Yards")!!.addProperty("color", "")
        val screen = open()
        val map = mapOf(screen.findViewById(R.id.mapView))
        waitFor { map.shapes.any { it is CommonCircle } }
        fillAndSave(screen, "Gate 4", "Yards")
        // Group id 2 is Yards.
        assertEquals(2L, place("Gate 4")!!["group_id"].asLong)
    }
}
