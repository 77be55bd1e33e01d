/*
 * Shows one trip, with its summary row at the top and its points in a list below. onCreate reads
 * the intent extras, then starts a coroutine on the lifecycle scope. The coroutine fetches on
 * Dispatchers.IO what the intent did not carry: the summary when only an id came, and the points
 * every time. Back on the main thread it hides the loading view and fills both views. The up
 * button only finishes the screen.
 */
package info.obvobex.startrackwebservices

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.TripInformation
import info.obvobex.startrackwebservices.util.DateTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One trip: its summary (the trip list's row) and its points, each with its time, reason (or alert)
 * and place. Takes the extra "trip" (TripInformation, from TripListActivity) or "trip_id" (from a
 * stop, with "trip_point_id", the point then selected); "title" is the asset's or driver's name.
 */
class TripProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("title") ?: getString(R.string.trips)
        val app = applicationContext as StartrackApp
        // A passed TripInformation takes precedence: its id is used and its summary is not fetched
        // again. Without it, tripId comes from "trip_id", or -1 when neither extra is present.
        val given = intent.getSerializableExtra("trip") as TripInformation?
        val tripId = given?.id ?: intent.getLongExtra("trip_id", -1)
        val pointId = intent.getLongExtra("trip_point_id", -1)
        lifecycleScope.launch {
            // The fetch runs only when no TripInformation came with the intent. A null result
            // leaves the summary area empty.
            val info = given ?: withContext(Dispatchers.IO) { app.api.getTripInformation(tripId) }
            // A failed fetch or a trip without points gives an empty list, not null. The rows
            // follow the iteration order of the map's values.
            val points = withContext(Dispatchers.IO) { app.api.getTrip(tripId) }?.tripPointsHashMap?.values?.toList().orEmpty()
            findViewById<View>(R.id.loadingTrip).visibility = View.GONE
            if (info != null) {
                findViewById<FrameLayout>(R.id.tripInfoLayout).addView(TripListActivity.inflateTripItemView(this@TripProfileActivity, info))
            }
            val list = findViewById<ListView>(R.id.lstTripPoints)
            // Each row shows the time, then the alert message if the point has one (otherwise the
            // reason label), then the place name.
            list.adapter = ArrayAdapter(this@TripProfileActivity, android.R.layout.simple_list_item_1, points.map {
                "${DateTool.prettyTimeOfDay(it.epoch)}  ${it.alertMessage ?: it.prettyReasonLabel} · ${it.placeName}"
            })
            // indexOfFirst gives -1 when pointId is -1 or is not among the points, and
            // coerceAtLeast(0) turns that into the first row. For example, with point ids 10, 11
            // and 12 and pointId 12, row 2 is selected.
            list.setSelection(points.indexOfFirst { it.id == pointId }.coerceAtLeast(0))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
