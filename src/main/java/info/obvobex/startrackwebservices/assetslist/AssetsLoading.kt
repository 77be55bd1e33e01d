package info.obvobex.startrackwebservices.assetslist

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import info.obvobex.mapskit.factory.Maps
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.ReferencePoint

/** The application of the fragment's context. */
val Fragment.app: StartrackApp
    get() = requireContext().applicationContext as StartrackApp

/** A stored GoogleMap.MAP_TYPE_* value as the map kit's type; an unknown value gives the normal map. */
fun Int.toMapsKitMapType(): Maps.MapType = when (this) {
    // MAP_TYPE_NORMAL and any unknown value both fall through to NORMAL.
    GoogleMap.MAP_TYPE_NONE -> Maps.MapType.NONE
    GoogleMap.MAP_TYPE_SATELLITE -> Maps.MapType.SATELLITE
    GoogleMap.MAP_TYPE_TERRAIN -> Maps.MapType.TERRAIN
    GoogleMap.MAP_TYPE_HYBRID -> Maps.MapType.HYBRID
    else -> Maps.MapType.NORMAL
}

/**
 * If two fleets share an id, the later one in the list wins.
 */
fun List<Fleet>.toFleetMap(): Map<Long, Fleet> = associateBy { it.id }

// The loads below block: the fragment calls them on Dispatchers.IO. Each gives null on failure.

/**
 * The places in the box from [southwest] to [northeast], with [poiToFocus] added when the box
 * misses it, so the place picked in the search can always be tapped.
 */
fun loadPoisResult(app: StartrackApp, southwest: LatLng, northeast: LatLng, poiToFocus: ReferencePoint?): ArrayList<ReferencePoint>? {
    val pois = app.api.getReferencePoints(southwest, northeast) ?: return null
    // Matched by id, so a focus place already in the box is not added twice; a missing one goes at
    // the end.
    if (poiToFocus != null && pois.none { it.id == poiToFocus.id }) pois.add(poiToFocus)
    return pois
}

/** The whole place (with its geofence) of a point shown on the map. */
fun loadSinglePoiResult(fragment: Fragment, refPoint: ReferencePoint): ReferencePoint? =
    fragment.app.api.getReferencePoint(refPoint.id.toString())

/** The place picked in the map search. */
fun loadPoisFromSearchResult(fragment: Fragment, poiId: Long): ReferencePoint? =
    fragment.app.api.getReferencePoint(poiId.toString())

/** The places whose name matches the text typed in the map search. */
fun fetchPoisResult(fragment: Fragment, hint: String): List<ReferencePoint>? =
    fragment.app.api.getReferencePointsSearch(hint)
