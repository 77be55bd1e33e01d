package info.obvobex.startrackwebservices.overlays

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.LatLng
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.util.images.ImageHelper
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

@Deprecated(message = "This class uses Threads to compute markers. An implementation using coroutines is meant to replace this functionality", replaceWith = ReplaceWith("PoiMarkersOverlay"))
class RPMarkersOverlay(val app: StartrackApp, val upperLeft: LatLng?, val bottomRight: LatLng?, val handler: Handler,
                       val readyToDrawCallback: ReadyToDrawCallback, referencePoints: ArrayList<ReferencePoint>?) : DrawableMapOverlay {

    // hold all possible POIs to be drawn on the map, in an adequate structure
    private val referencePoints: MutableList<ReferencePoint> =
        Collections.synchronizedList(ArrayList<ReferencePoint>())
    // Id of the reference point to tap
    var refPointIdToTap: Long? = null
    // Hold each POI inside a hashmap with its id as the key and the data as the value, for ease of access
    val referencePointsHashMap = ConcurrentHashMap<Long, ReferencePoint>()
    // A copy of the POIs hashmap that are inside the current viewport
    private val poisInsideBounds = ConcurrentHashMap<Long, ReferencePoint>()
    // Marker options built in the background thread, so adding them to the map in the UI thread is cheap and fast
    private val markers: MutableList<CommonMarkerOptions> =
        Collections.synchronizedList(ArrayList<CommonMarkerOptions>())
    // Markers currently added to the map, keyed by POI id
    val markersHashMap = ConcurrentHashMap<Long, CommonMarker>()
    // Older markers that are not applicable to the map anymore but could be used in the future, when the viewport
    // changes (POIs must be removed from view and then shown once more)
    private val oldMarkersHashMap = ConcurrentHashMap<Long, CommonMarker>()
    var isVisible = true

    init {
        setReferencePoints(referencePoints)
    }

    /**
     * Starts a new thread on every call; runs started close together share the same maps and
     * lists, and take turns on them.
     */
    override fun preCompute(): DrawableMapOverlay {
        ComputeReferencePoints().start()
        return this
    }

    @Synchronized
    override fun draw(map: Maps) {
        if (isVisible) {
            // Thread calculated the points to draw. Actually draw the markers in the UI thread
            if (referencePoints.isNotEmpty()) {
                for (i in referencePoints.indices) {
                    // markers is filled by the background thread while referencePoints can be
                    // replaced through setReferencePoints, so the two lists may differ in length;
                    // stop at the shorter one so that markers[i] never goes out of range.
                    if (i >= markers.size) {
                        break
                    }
                    val marker = markers[i]

                    // Before adding each marker to the map, we have to check if there is an old version of it
                    // that exists in the old map markers hash map. If so, we must remove it from the old map
                    // and re-add it to the main map
                    val poi: ReferencePoint = referencePoints[i]
                    // A marker reused from the old map keeps the icon and position it was added
                    // with; the fresh options in markers are used only when no marker exists for
                    // this id.
                    val old = oldMarkersHashMap[poi.id]
                    if (old != null) {
                        oldMarkersHashMap.remove(poi.id)
                        markersHashMap[poi.id] = old
                    } else if (markersHashMap[poi.id] == null) {
                        val poiMarker = map.addMarker(marker)
                        if (poiMarker != null) {
                            markersHashMap[poi.id] = poiMarker
                        }
                    }
                }

                // Show the remaining POIs that are inside the bounds but that weren't added
                poisInsideBounds.forEach { (poiId: Long, poi: ReferencePoint) ->
                    val old = oldMarkersHashMap[poiId]
                    // Only POIs that were inside the viewport and have no current marker are
                    // restored, so a POI that is also in referencePoints is not taken twice.
                    if (old != null
                        && markersHashMap[poiId] == null) {
                        markersHashMap[poiId] = old
                        oldMarkersHashMap.remove(poiId)
                        referencePointsHashMap[poiId] = poi
                    }
                }
            }
        }
    }

    fun toggleVisibilityOfMarkers() {
        // Applies the current isVisible flag to every marker on the map; old markers waiting for
        // reuse are not touched.
        markersHashMap.forEach { (poiId, marker) ->
            marker?.setVisibilty(isVisible)
        }
    }

    private fun isInsideBounds(mPos: LatLng, UpperLeft: LatLng, BottomRight: LatLng): Boolean {
        // Assumes the viewport does not cross the antimeridian; a box whose upper-left longitude
        // is greater than its bottom-right longitude contains no point.
        return mPos.longitude >= UpperLeft.longitude
                && mPos.latitude <= UpperLeft.latitude
                && mPos.longitude <= BottomRight.longitude
                && mPos.latitude >= BottomRight.latitude
    }

    private fun getIcon(poi: ReferencePoint): Bitmap {
        // Use the group's color for the pin when the point belongs to a group
        if (poi.groupID != -1L) {
            var color = Color.BLACK
            // A missing group keeps the pin black, and a color string that parseColor rejects is
            // logged and also falls back to black.
            try {
                val pointGroup: GeofenceGroup? = app.geofenceGroups.firstOrNull{
                    it.id == poi.groupID
                }
                if (pointGroup != null) {
                    color = Color.parseColor(pointGroup.color)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return getTintedBitmap(color)
        } else {
            val id: Int = when (poi.type) {
                0 -> {
                    R.drawable.ref0
                }
                1 -> {
                    R.drawable.ref1
                }
                2 -> {
                    R.drawable.ref2
                }
                3 -> {
                    R.drawable.ref3
                }
                4 -> {
                    R.drawable.ref4
                }
                else -> {
                    // An unknown type is rewritten to 0 on the POI itself, so later code sees the
                    // same type as the icon that was drawn.
                    poi.type = 0
                    R.drawable.ref0
                }
            }
            return BitmapFactory.decodeResource(app.resources, id)
        }
    }

    private fun getTintedBitmap(color: Int): Bitmap {
        val opt = BitmapFactory.Options()
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888
        val d = ResourcesCompat.getDrawable(app.resources, R.drawable.ic_poi_tack, null)
        // Tinting the vector tack at its intrinsic size is preferred; the bitmap tack with a color
        // filter is used only when the drawable can't be loaded.
        if (d != null) {
            val bitmap = Bitmap.createBitmap(
                d.intrinsicWidth,
                d.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            d.setBounds(0, 0, canvas.width, canvas.height)
            DrawableCompat.setTint(d, color)
            d.draw(canvas)
            return bitmap
        }
        val bitmap = BitmapFactory.decodeResource(app.resources, R.drawable.tack_black, opt)
        return ImageHelper.applyColorFilter(bitmap, color)
    }

    /** Runs holding the overlay's lock, as draw does, so neither sees the other's half-built lists. */
    private inner class ComputeReferencePoints() : Thread() {
        override fun run(): Unit = synchronized(this@RPMarkersOverlay) {
            // put the points that fit the viewport bounds in a separate hashmap
            val ul = upperLeft
            val br = bottomRight
            if (ul != null && br != null) {
                // The bounds pass reads referencePointsHashMap before it is rebuilt below, so it
                // sees the POIs from the previous computation, not the list just set.
                poisInsideBounds.clear()
                referencePointsHashMap.forEach { (poiId: Long, poi: ReferencePoint) ->
                    val pos = LatLng(poi.latitude, poi.longitude)
                    if (isInsideBounds(pos, ul, br)) {
                        poisInsideBounds[poiId] = poi
                    }
                }
            }
            // For ease of use, put the array from the parameter in a hashmap
            referencePointsHashMap.clear()

            // Current markers become old markers until they are reused or removed
            oldMarkersHashMap.clear()
            // Markers already on the map move to the old map first, so draw() can reuse them for
            // the same POI id instead of adding a duplicate marker; the ones left unclaimed are
            // what removeOldFromMap() takes off the map.
            oldMarkersHashMap.putAll(markersHashMap)
            markersHashMap.clear()
            markers.clear()
            for (poi in referencePoints) {
                val pos = LatLng(poi.latitude, poi.longitude)
                val mo: CommonMarkerOptions = CommonMarkerOptions(
                    pos,
                    poi.name,
                    getIcon(poi),
                    anchor = Pair(0.1f, 0.9f),
                    id = "rp-" + poi.id)

                // With duplicate ids, the first POI in the list wins the map entry, although every
                // duplicate still gets its own marker options.
                if (referencePointsHashMap[poi.id] == null) {
                    referencePointsHashMap[poi.id] = poi
                }
                markers.add(mo)
            }

            // The callback runs on the handler's thread, because markers can only be added to the
            // map from the UI thread.
            handler.post {
                readyToDrawCallback.onOverlayReady(this@RPMarkersOverlay)
            }
        }
    }

    @Synchronized
    fun setReferencePoints(points: ArrayList<ReferencePoint>?) {
        referencePoints.clear()
        points?.let { referencePoints.addAll(it) }
    }

    @Synchronized
    fun removeOldFromMap() {
        // Loop through each marker from the old version and remove it from the map
        oldMarkersHashMap.forEach { (poiId, oldMarker) ->
            if (oldMarker != null) {
                // Removing from the map must happen before clear(), which only drops the
                // references.
                oldMarker.remove()
            }
        }
        oldMarkersHashMap.clear()
    }
}
