// Stand-in for the forms library's (info.obvobex.formslib, not served) map helpers: a position against a
// POI's circle.
package info.obvobex.formslib.utils

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.models.Poi

object MapUtils {
    private fun radius(poi: LibraryPoi) = (poi as? Poi)?.radius ?: 0.0

    fun isInsideGeofence(position: LatLng, poi: LibraryPoi): Boolean = shortestDistanceToGeofence(position, poi) <= 0

    /** Metres from the position to the POI's circle (negative inside it). */
    fun shortestDistanceToGeofence(position: LatLng, poi: LibraryPoi): Double =
        SphericalUtil.computeDistanceBetween(position, LatLng(poi.latitude, poi.longitude)) - radius(poi)
}
