package info.obvobex.startrackwebservices.overlays

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonShape
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.PlaceModel

/**
 * A place's geofence: its polygon when it has vertices, else the circle of its radius. [preCompute]
 * builds the shape on [computeThread] and tells the callback; [draw] puts it on the map and
 * [removeFromMap] takes it off.
 */
class PlaceOverlay(private val context: Context, val place: PlaceModel) : DrawableMapOverlay {
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ReadyToDrawCallback? = null
    @Volatile private var circle: CircleOptions? = null
    @Volatile private var polygon: PolygonOptions? = null
    private var shape: CommonShape? = null
    var computeThread: Thread? = null
        private set

    fun setCallback(callback: ReadyToDrawCallback): PlaceOverlay {
        this.callback = callback
        return this
    }

    override fun preCompute(): DrawableMapOverlay {
        // The colours are resolved on the calling thread before the worker starts; the worker only
        // builds the shape.
        val (fill, stroke) = colors(place.groupID)
        computeThread = Thread {
            val vertices = place.vertices
            if (!vertices.isNullOrEmpty()) {
                // Vertices take precedence over the radius. The other shape is cleared, so draw
                // finds only one.
                polygon = PolygonOptions().addAll(vertices).fillColor(fill).strokeColor(stroke).strokeWidth(3f)
                circle = null
            } else {
                circle = CircleOptions().center(LatLng(place.latitude, place.longitude)).radius(place.radius)
                    .fillColor(fill).strokeColor(stroke).strokeWidth(3f)
                polygon = null
            }
            // A caller that interrupts computeThread before this point gets no callback.
            if (!Thread.currentThread().isInterrupted) handler.post { callback?.onOverlayReady(this) }
        }.apply { start() }
        return this
    }

    override fun draw(map: Maps) {
        // The previous shape is removed first, so drawing again doesn't stack copies. Before
        // preCompute has finished, both options are null and nothing is drawn.
        shape?.remove()
        shape = polygon?.let { map.addPolygon(it) } ?: circle?.let { map.addCircle(it) }
    }

    /** The group's colour (the fill a quarter opaque), or the plain geofence colours for an unknown group. */
    private fun colors(groupId: Long): Pair<Int, Int> {
        val group = (context.applicationContext as StartrackApp).geofenceGroups.firstOrNull { it.id == groupId }
        // Catching RuntimeException covers an unknown group and a null colour as well as a
        // malformed string. All of them fall back to the resource colours.
        val color = try { Color.parseColor(group?.color) } catch (e: RuntimeException) { null }
            ?: return ContextCompat.getColor(context, R.color.geofence_fill) to ContextCompat.getColor(context, R.color.geofence_stroke)
        // The fill is the stroke colour at alpha 0x40 of 0xFF, about 25%: #FF0000 gives a fill of
        // 0x40FF0000.
        return ColorUtils.setAlphaComponent(color, 0x40) to color
    }

    /** Draws the geofence again in the colours of the group [groupId]. */
    fun recolor(map: Maps, groupId: Long) {
        val (fill, stroke) = colors(groupId)
        // The computed options are changed in place, so later draws keep these colours. A later
        // preCompute goes back to the colours of place.groupID.
        circle?.fillColor(fill)?.strokeColor(stroke)
        polygon?.fillColor(fill)?.strokeColor(stroke)
        draw(map)
    }

    fun removeFromMap() {
        shape?.remove()
        shape = null
    }
}
