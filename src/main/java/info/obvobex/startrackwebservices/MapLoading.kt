package info.obvobex.startrackwebservices

import android.app.Activity
import android.util.LongSparseArray
import com.google.android.gms.maps.model.LatLng
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

/** The points by id. */
fun List<ReferencePoint>.toLongSparseArray(): LongSparseArray<ReferencePoint> =
    LongSparseArray<ReferencePoint>(size).also { array -> forEach { array.put(it.id, it) } }

// The loads below block: the filtered map calls them on Dispatchers.IO. Each gives null on failure.

/** The places in the box from [bottomLeft] to [topRight]. */
fun loadReferencePoints(app: StartrackApp, bottomLeft: LatLng, topRight: LatLng): ArrayList<ReferencePoint>? =
    app.api.getReferencePoints(bottomLeft, topRight)

/** The whole place (with its geofence) of a point shown on the map. */
fun loadReferencePoint(activity: Activity, rp: ReferencePoint): ReferencePoint? =
    (activity.application as StartrackApp).api.getReferencePoint(rp.id.toString())
