// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout activity_filtered_map: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_filtered_map

import android.app.Activity
import android.widget.ImageButton
import android.widget.ImageView
import androidx.cardview.widget.CardView
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.R

/**
 * Each read searches anew; the plugin cached per activity.
 */
val Activity.mapView: HuaweiGoogleMapView get() = findViewById(R.id.mapView)
val Activity.btnShowRefPoints: ImageButton get() = findViewById(R.id.btnShowRefPoints)
val Activity.btnMapZoomToFit: CardView get() = findViewById(R.id.btnMapZoomToFit)
val Activity.imgMapZoomToFit: ImageView get() = findViewById(R.id.imgMapZoomToFit)
