package info.obvobex.startrackwebservices.interfaces

import info.obvobex.mapskit.factory.Maps

/**
 * A layer of map objects computed off the UI thread: [preCompute] prepares it and reports through
 * [ReadyToDrawCallback.onOverlayReady], then [draw] puts it on the map on the UI thread.
 */
interface DrawableMapOverlay {
    /**
     * Runs off the UI thread, so it must not touch the map; only draw does.
     */
    fun preCompute(): DrawableMapOverlay

    fun draw(map: Maps)
}
