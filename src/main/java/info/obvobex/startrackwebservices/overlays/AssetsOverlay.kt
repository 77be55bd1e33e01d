package info.obvobex.startrackwebservices.overlays

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetModel

/**
 * The assets' markers. [updateAssets] builds their icons off the UI thread, then tells the callback;
 * [draw] replaces the markers on the map with the new ones, kept by asset id in [assetsMarkerMap].
 */
class AssetsOverlay(private val context: Context, private val callback: ReadyToDrawCallback) : DrawableMapOverlay {
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var assets: List<AssetModel> = emptyList()
    @Volatile private var computed: Map<Long, CommonMarkerOptions> = emptyMap()
    private val markers = HashMap<Long, CommonMarker>()

    /** The markers on the map by asset id. */
    val assetsMarkerMap: Map<Long, CommonMarker> get() = markers

    fun updateAssets(assets: List<AssetModel>) {
        // The list is copied, so later changes to the caller's list reach neither the compute
        // thread nor generateBounds.
        this.assets = ArrayList(assets)
        preCompute()
    }

    override fun preCompute(): DrawableMapOverlay {
        // Taken before the thread starts, so each run builds the markers for the list it was
        // started with, even if updateAssets is called again meanwhile.
        val toCompute = assets
        Thread {
            computed = toCompute.associate { it.id to AssetModel.getMarkerOptions(context, it) }
            // Posted to the main thread, so the callback, and any draw it leads to, runs there and
            // not on this worker.
            handler.post { callback.onOverlayReady(this) }
        }.start()
        return this
    }

    override fun draw(map: Maps) {
        // Every draw removes and re-adds all markers. A marker that addMarker returns null for is
        // left out of assetsMarkerMap.
        markers.values.forEach { it.remove() }
        markers.clear()
        computed.forEach { (id, options) -> map.addMarker(options)?.let { markers[id] = it } }
    }

    /** The bounds of the assets' positions, or null when there are none. */
    fun generateBounds(): LatLngBounds? {
        val current = assets
        if (current.isEmpty()) return null
        val builder = LatLngBounds.builder()
        current.forEach { builder.include(LatLng(it.latitude, it.longitude)) }
        return builder.build()
    }
}
