package info.obvobex.startrackwebservices.interfaces

/** Told, on the UI thread, that an overlay has finished computing and can be drawn. */
interface ReadyToDrawCallback {
    /**
     * draw should be called only after this.
     */
    fun onOverlayReady(overlay: DrawableMapOverlay)
}
