// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout places_list_layout: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.places_list_layout

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import info.obvobex.startrackwebservices.R

/**
 * Here requireView() throws when the fragment has no view, where the plugin's properties give
 * null. Each read also repeats the lookup, which the plugin caches.
 */
val Fragment.placesListView: RecyclerView get() = requireView().findViewById(R.id.placesListView)
val Fragment.groupsListView: RecyclerView get() = requireView().findViewById(R.id.groupsListView)
val Fragment.segBtnGeofences: TextView get() = requireView().findViewById(R.id.segBtnGeofences)
val Fragment.segBtnGroups: TextView get() = requireView().findViewById(R.id.segBtnGroups)
val Fragment.swipeRefreshLayoutGroupsList: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipeRefreshLayoutGroupsList)
val Fragment.fab_new_poi_group: FloatingActionButton get() = requireView().findViewById(R.id.fab_new_poi_group)
val Fragment.groupLayout: View get() = requireView().findViewById(R.id.groupLayout)
val Fragment.noGeofenceGroupsLayout: View get() = requireView().findViewById(R.id.noGeofenceGroupsLayout)
val Fragment.noPlacesFoundLayout: View get() = requireView().findViewById(R.id.noPlacesFoundLayout)
val Fragment.loadingPlacesProgress: View get() = requireView().findViewById(R.id.loadingPlacesProgress)
