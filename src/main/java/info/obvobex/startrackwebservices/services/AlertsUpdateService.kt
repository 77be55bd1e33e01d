package info.obvobex.startrackwebservices.services

import android.content.Intent
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp

/**
 * Live alerts while a screen is bound to it: loads the alerts from the server at once and then
 * every UPDATE_INTERVAL_MS (Api.getAlertsList keeps them as the app's currentAlertList), and after
 * each load broadcasts REQUEST_ALERTS_UPDATE to this app's receivers.
 */
class AlertsUpdateService : PollingService(UPDATE_INTERVAL_MS) {
    companion object {
        const val UPDATE_INTERVAL_MS = 60_000L
    }

    /** Loads the alerts off the main thread, then tells the screens. */
    override fun requestUpdate() {
        val app = application as StartrackApp
        executor.execute {
            // The executor has a single thread, so loads never overlap. The broadcast follows each
            // return of getAlertsList.
            app.api.getAlertsList(app, true)
            handler.post { sendBroadcast(Intent(getString(R.string.REQUEST_ALERTS_UPDATE)).setPackage(packageName)) }
        }
    }
}
