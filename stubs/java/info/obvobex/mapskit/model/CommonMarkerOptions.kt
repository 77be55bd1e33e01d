// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): the options of one marker,
// with the members the app calls. The kit wraps a map renderer; this stand-in keeps markers as data
// (see factory.Maps) and draws them in ui.HuaweiGoogleMapView.
package info.obvobex.mapskit.model

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng

/**
 * A marker to add: [icon] is drawn with its point [anchor] (fractions of its width and height) at
 * [position]; [id] comes back as the marker's snippet ("v-12", "rp-5"), and a higher [zIndex] draws
 * above a lower one.
 */
class CommonMarkerOptions(
    val position: LatLng,
    val title: String?,
    val icon: Bitmap?,
    val zIndex: Float = 0f,
    val visible: Boolean = true,
    val anchor: Pair<Float, Float> = Pair(0.5f, 1f),
    val id: String? = null,
    val draggable: Boolean = false,
)
