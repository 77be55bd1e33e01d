/*
 * Builds the info, trips and stops tabs of an asset's profile screen. Each fragment is created
 * through newInstance, which puts the asset into its arguments, and reads it back through the
 * asset property, so a fragment made without newInstance fails in requireArguments. Each tab
 * fetches from the application's Api on Dispatchers.IO inside its view lifecycle scope, then fills
 * its views on the main thread; a load still running when the view is destroyed is cancelled with
 * that scope. Taps open the driver chooser, the full trip list or a trip screen, with the asset
 * and the trip or stop passed as extras.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import info.obvobex.startrackwebservices.DriverChoiceActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.TripListActivity
import info.obvobex.startrackwebservices.TripProfileActivity
import info.obvobex.startrackwebservices.adapters.TripsListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.app.StartrackApp.TripEntities
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.AssetStatus
import info.obvobex.startrackwebservices.models.Stop
import info.obvobex.startrackwebservices.util.DateTool
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The asset a profile tab shows, from its "asset" argument. */
private val Fragment.asset: AssetModel get() = requireArguments().getParcelable("asset")!!

/**
 * The cast throws unless the application class is StartrackApp.
 */
private val Fragment.app: StartrackApp get() = requireContext().applicationContext as StartrackApp

/**
 * Replaces any arguments already set and returns the same fragment, so newInstance can chain it.
 */
private fun <F : Fragment> F.withAsset(asset: AssetModel): F = apply { arguments = bundleOf("asset" to asset) }

/** The trip screen for one of the asset's trips (or the trip of one of its stops). */
private fun Fragment.tripIntent(asset: AssetModel) = Intent(requireContext(), TripProfileActivity::class.java)
    .putExtra("asset", asset).putExtra("title", asset.description).putExtra("entity", TripEntities.ASSET_ENTITY)

/** Info tab: where the asset is, its speed, and its driver from the server's status (Api.getStatus); a tap on the driver chooses another. */
class AssetInfoFragment : Fragment() {
    // The hosting activity implements this to receive each loaded status. An activity that does
    // not implement it is skipped by the as? cast in onResume.
    interface InfoFragmentCallbacks {
        fun onStatusLoaded(status: AssetStatus)
    }

    companion object {
        fun newInstance(asset: AssetModel) = AssetInfoFragment().withAsset(asset)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.asset_info_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val asset = asset
        view.findViewById<TextView>(R.id.txtInfoPlace).text = asset.placeName
        view.findViewById<TextView>(R.id.txtInfoSpeed).text = getString(R.string.speed_kmh, asset.speed)
        // Started through the activity, so its onActivityResult gets the choice.
        view.findViewById<TextView>(R.id.txtInfoDriver).setOnClickListener {
            requireActivity().startActivityForResult(Intent(requireContext(), DriverChoiceActivity::class.java)
                .putExtra(DriverChoiceActivity.EXTRA_ASSET, asset), AssetProfileActivity.REQUEST_DRIVER_ACTIVITY)
        }
    }

    /** The status is loaded on each return to the profile, so a driver chosen meanwhile shows. */
    override fun onResume() {
        super.onResume()
        // Taken before launching, so the coroutine writes into the view that was current when the
        // fragment resumed.
        val view = requireView()
        viewLifecycleOwner.lifecycleScope.launch {
            // A null status, from a failed call, returns early, leaving the driver text and the
            // activity untouched.
            val status = withContext(Dispatchers.IO) { app.api.getStatus(asset.id) } ?: return@launch
            // A status with no driver shows the no-driver text instead of an empty field.
            view.findViewById<TextView>(R.id.txtInfoDriver).text = status.driver ?: getString(R.string.no_driver)
            (activity as? InfoFragmentCallbacks)?.onStatusLoaded(status)
        }
    }
}

/** Trips tab: the asset's latest trips (Api.getTripsList); a trip opens its screen, the button all of them. */
class TripsListFragment : Fragment() {
    companion object {
        /**
         * The tab shows only this many trips; the button opens the full list.
         */
        private const val TRIPS_PREVIEW = 10

        fun newInstance(asset: AssetModel) = TripsListFragment().withAsset(asset)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.asset_trips_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val asset = asset
        view.findViewById<View>(R.id.btnAllTrips).setOnClickListener {
            startActivity(Intent(requireContext(), TripListActivity::class.java).putExtra("asset", asset)
                .putExtra("title", asset.description).putExtra("entity", TripEntities.ASSET_ENTITY))
        }
        val list = view.findViewById<ListView>(R.id.lstAssetTrips)
        viewLifecycleOwner.lifecycleScope.launch {
            // The click listener is set only after the trips arrive, and it indexes the same list
            // the adapter shows, so a position maps to the tapped trip.
            val trips = withContext(Dispatchers.IO) { app.api.getTripsList(asset.id, TRIPS_PREVIEW) }
            list.adapter = TripsListAdapter(requireContext(), trips)
            list.setOnItemClickListener { _, _, position, _ ->
                startActivity(tripIntent(asset).putExtra("trip", trips[position]).putExtra("position", position))
            }
        }
    }
}

/** Stops tab: the asset's latest stops (Api.getStopsList): place, time and length; a stop opens its trip. */
class StopsFragment : Fragment() {
    companion object {
        /**
         * The tab asks the server for at most 20 stops.
         */
        private const val STOPS_PREVIEW = 20

        fun newInstance(asset: AssetModel) = StopsFragment().withAsset(asset)
    }

    /**
     * The tab is a bare ListView with no layout file, and onViewCreated casts the view back to it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val asset = asset
        val list = view as ListView
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed load gives an empty list rather than null, so the adapter and the click
            // handler always have a list to index.
            val stops = withContext(Dispatchers.IO) { app.api.getStopsList(asset.id, STOPS_PREVIEW) }.orEmpty()
            list.adapter = object : ArrayAdapter<Stop>(requireContext(), R.layout.stop_layout, stops) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses the recycled row when the ListView offers one, and inflates a new row
                    // only otherwise.
                    val row = convertView ?: layoutInflater.inflate(R.layout.stop_layout, parent, false)
                    val stop = stops[position]
                    row.findViewById<TextView>(R.id.txtTitle).text = stop.placeName
                    // timeStamp is in seconds and Date takes millis, so it is multiplied by 1000;
                    // for example, 1,000,000 s becomes 1,000,000,000 ms.
                    row.findViewById<TextView>(R.id.txtDate).text =
                        SimpleDateFormat("EEE dd MMM yyyy · HH:mm", Locale.getDefault()).format(Date(stop.timeStamp * 1000))
                    row.findViewById<TextView>(R.id.txtDuration).text = DateTool.durationWithDays(stop.duration, context, 2)
                    return row
                }
            }
            // Unlike the trips tab, which passes the trip object itself, this passes only the trip
            // id and trip point id of the tapped stop.
            list.setOnItemClickListener { _, _, position, _ ->
                startActivity(tripIntent(asset).putExtra("trip_id", stops[position].tripID)
                    .putExtra("trip_point_id", stops[position].tripPointID).putExtra("position", position))
            }
        }
    }
}
