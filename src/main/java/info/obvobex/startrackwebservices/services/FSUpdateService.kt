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
 * The live fleet while a screen is bound to it: loads the assets' latest state from the server at
 * once and then every UPDATE_INTERVAL_MS, keeps it as the app's fleet list (StartrackApp
 * setCurrentVehiclesData) and after each load broadcasts UPDATE_VIEWS to this app's receivers. A
 * failed load keeps the list the app has.
 */
class FSUpdateService : Service() {
    companion object {
        const val UPDATE_INTERVAL_MS = 30_000L
    }

    inner class LocalBinder : Binder() {
        val service: FSUpdateService get() = this@FSUpdateService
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
        (application as StartrackApp).fsUpdateService = this
        handler.post(poll)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        executor.shutdownNow()
        val app = application as StartrackApp
        if (app.fsUpdateService === this) app.fsUpdateService = null
        super.onDestroy()
    }

    /** Loads the fleet off the main thread, then stores it and tells the screens. */
    fun requestUpdate() {
        val app = application as StartrackApp
        executor.execute {
            val assets = app.api.fsUpdate() ?: return@execute
            handler.post {
                app.setCurrentVehiclesData(assets)
                sendBroadcast(Intent(getString(R.string.UPDATE_VIEWS)).setPackage(packageName))
            }
        }
    }
}
