/*
 * Adapts a list of trips to a ListView and leaves the row drawing to TripListActivity. A recycled
 * view is refilled in place; otherwise a new row is inflated.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import info.obvobex.startrackwebservices.TripListActivity
import info.obvobex.startrackwebservices.models.TripInformation

/** Trip rows (trip_layout), drawn by TripListActivity's row renderer. */
class TripsListAdapter(private val context: Context, private val trips: ArrayList<TripInformation>) : BaseAdapter() {
    override fun getCount() = trips.size

    override fun getItem(position: Int): TripInformation = trips[position]

    /**
     * Uses the trip's id, so a row's id follows the trip rather than its position.
     */
    override fun getItemId(position: Int) = trips[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        convertView?.also { TripListActivity.fillTripItemView(context, it, trips[position]) }
            ?: TripListActivity.inflateTripItemView(context, trips[position])
}
