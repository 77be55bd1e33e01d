package info.obvobex.startrackwebservices.services

import android.content.Intent
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp

/**
 * The live fleet while a screen is bound to it: loads the assets' latest state from the server at
 * once and then every UPDATE_INTERVAL_MS, keeps it as the app's fleet list (StartrackApp
 * setCurrentVehiclesData) and after each load broadcasts UPDATE_VIEWS to this app's receivers. A
 * failed load keeps the list the app has.
 */
class FSUpdateService : PollingService(UPDATE_INTERVAL_MS) {
    companion object {
        const val UPDATE_INTERVAL_MS = 30_000L
    }

    /**
     * The service is registered before super.onCreate posts the first poll.
     */
    override fun onCreate() {
        (application as StartrackApp).fsUpdateService = this
        super.onCreate()
    }

    override fun onDestroy() {
        val app = application as StartrackApp
        // Only its own registration is cleared, so a newer instance that has already registered
        // stays.
        if (app.fsUpdateService === this) app.fsUpdateService = null
        super.onDestroy()
    }

    /** Loads the fleet off the main thread, then stores it and tells the screens. */
    override fun requestUpdate() {
        val app = application as StartrackApp
        executor.execute {
            // A null result keeps the app's list and sends no broadcast.
            val assets = app.api.fsUpdate() ?: return@execute
            handler.post {
                // The list is stored on the main thread before the broadcast, so receivers read
                // the new list.
                app.setCurrentVehiclesData(assets)
                sendBroadcast(Intent(getString(R.string.UPDATE_VIEWS)).setPackage(packageName))
            }
        }
    }
}
