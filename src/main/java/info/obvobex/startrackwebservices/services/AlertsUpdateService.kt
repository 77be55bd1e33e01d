package info.obvobex.startrackwebservices.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import java.util.concurrent.Executors

/**
 * Live alerts while a screen is bound to it: loads the alerts from the server at once and then
 * every UPDATE_INTERVAL_MS (Api.getAlertsList keeps them as the app's currentAlertList), and after
 * each load broadcasts REQUEST_ALERTS_UPDATE to this app's receivers.
 */
class AlertsUpdateService : Service() {
    companion object {
        const val UPDATE_INTERVAL_MS = 60_000L
    }

    inner class LocalBinder : Binder() {
        val service: AlertsUpdateService get() = this@AlertsUpdateService
    }

    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val poll = object : Runnable {
        override fun run() {
            requestUpdate()
            handler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        handler.post(poll)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        executor.shutdownNow()
        super.onDestroy()
    }

    /** Loads the alerts off the main thread, then tells the screens. */
    fun requestUpdate() {
        val app = application as StartrackApp
        executor.execute {
            app.api.getAlertsList(app, true)
            handler.post { sendBroadcast(Intent(getString(R.string.REQUEST_ALERTS_UPDATE)).setPackage(packageName)) }
        }
    }
}
