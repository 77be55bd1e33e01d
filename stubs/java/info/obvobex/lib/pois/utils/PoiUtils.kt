// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: whether a position
// is at a POI.
package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import info.obvobex.lib.pois.models.Poi

object PoiUtils {
    /** A POI without a radius, or with a small one, still counts this far around its centre (metres). */
    const val MIN_RANGE_M = 100.0

    fun isInRangeOfPoi(position: LatLng, poi: Poi): Boolean =
        SphericalUtil.computeDistanceBetween(position, LatLng(poi.latitude, poi.longitude)) <= maxOf(poi.radius, MIN_RANGE_M)
}
