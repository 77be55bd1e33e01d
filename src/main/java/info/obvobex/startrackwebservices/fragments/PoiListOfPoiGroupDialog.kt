/*
 * A bottom sheet listing the places of one geofence group. newInstance stores the group's id and
 * name as arguments. onViewCreated reads them back, shows the name, loads the places off the main
 * thread, then hides the progress view and fills PlacesListAdapter. One text view reports both an
 * empty group and a failed load. Tapping a place opens PlaceProfileActivity with that place; long
 * taps do nothing.
 */
package info.obvobex.startrackwebservices.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.PlacesListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.PlaceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.startActivity

/** A bottom sheet with the places of one group (GET /api/pois by group); a tap opens the place. */
class PoiListOfPoiGroupDialog : BottomSheetDialogFragment(), PlacesListAdapter.PlaceClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.poi_list_of_group_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the sheet was not built through newInstance.
        view.findViewById<TextView>(R.id.txtGroupName).text = requireArguments().getString(ARG_NAME)
        val adapter = PlacesListAdapter(false, this)
        view.findViewById<RecyclerView>(R.id.groupPlacesList).adapter = adapter
        val app = requireContext().applicationContext as StartrackApp
        val groupId = requireArguments().getLong(ARG_ID)
        // Runs in the view's lifecycle scope, so a sheet dismissed before the answer arrives never
        // touches its destroyed views.
        viewLifecycleOwner.lifecycleScope.launch {
            val places = withContext(Dispatchers.IO) { app.api.getPoisOfGroup(groupId) }
            view.findViewById<View>(R.id.groupPlacesProgress).visibility = View.GONE
            // A failed load (null) gives the adapter an empty list, so it is always handed a list.
            adapter.setReferencePointArray(places ?: emptyList())
            view.findViewById<TextView>(R.id.txtNoGroupPlaces).apply {
                // null shows the loading-error text, an empty list shows the no-places text, and
                // any places hide the view. The text is still set in that last case, but it is not
                // visible.
                visibility = if (places.isNullOrEmpty()) View.VISIBLE else View.GONE
                setText(if (places == null) R.string.error_loading_group_places else R.string.no_places_in_group)
            }
        }
    }

    override fun onPlaceClicked(place: PlaceModel) {
        // Starts the activity with the place under EXTRA_PLACE as an intent extra.
        requireActivity().startActivity<PlaceProfileActivity>(PlaceProfileActivity.EXTRA_PLACE to place)
    }

    override fun onPlaceLongClicked(place: PlaceModel) {}

    companion object {
        private const val ARG_ID = "group_id"
        private const val ARG_NAME = "group_name"

        /**
         * The only way to build the sheet with the arguments that onViewCreated requires.
         */
        fun newInstance(group: GeofenceGroup) = PoiListOfPoiGroupDialog().apply {
            arguments = Bundle().apply {
                putLong(ARG_ID, group.id)
                putString(ARG_NAME, group.name)
            }
        }
    }
}
