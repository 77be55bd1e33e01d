// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout activity_place_profile: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_place_profile

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.R

/**
 * The plugin cached these views per activity after the first lookup. This stub caches nothing, so
 * each property read is a new findViewById search of the activity's views.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.mapView: HuaweiGoogleMapView get() = findViewById(R.id.mapView)
val Activity.txtPlaceTitle: TextView get() = findViewById(R.id.txtPlaceTitle)
val Activity.fabDirections: View get() = findViewById(R.id.fabDirections)
val Activity.placeIcon: ImageView get() = findViewById(R.id.placeIcon)
val Activity.txtTypeOfPlace: TextView get() = findViewById(R.id.txtTypeOfPlace)
val Activity.txtUsingAsAddress: TextView get() = findViewById(R.id.txtUsingAsAddress)
val Activity.txtContactName: TextView get() = findViewById(R.id.txtContactName)
val Activity.btnChangeGeofenceGroup: View get() = findViewById(R.id.btnChangeGeofenceGroup)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.progressTabs: View get() = findViewById(R.id.progressTabs)
val Activity.assetsInPlaceLayout: View get() = findViewById(R.id.assetsInPlaceLayout)
val Activity.assetsListLayout: LinearLayout get() = findViewById(R.id.assetsListLayout)
val Activity.txtAssetsInPlaceTitle: TextView get() = findViewById(R.id.txtAssetsInPlaceTitle)
val Activity.assetsNearbyLayout: View get() = findViewById(R.id.assetsNearbyLayout)
val Activity.assetsNearbyListLayout: LinearLayout get() = findViewById(R.id.assetsNearbyListLayout)
val Activity.txtAssetsNearbyTitle: TextView get() = findViewById(R.id.txtAssetsNearbyTitle)
val Activity.btnMoreAssets: Button get() = findViewById(R.id.btnMoreAssets)
val Activity.stopsLayout: View get() = findViewById(R.id.stopsLayout)
val Activity.lastStopsLayout: LinearLayout get() = findViewById(R.id.lastStopsLayout)
