package info.obvobex.startrackwebservices.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors

/**
 * A service that, while a screen is bound to it, calls requestUpdate() at once and then every
 * [intervalMs]; the load runs on [executor], its results go back through [handler].
 */
abstract class PollingService(private val intervalMs: Long) : Service() {
    inner class LocalBinder : Binder() {
        val service: PollingService get() = this@PollingService
    }

    private val binder = LocalBinder()
    protected val handler = Handler(Looper.getMainLooper())
    /**
     * With one thread, loads run one at a time in order. shutdownNow in onDestroy interrupts a
     * running load and drops queued ones.
     */
    protected val executor = Executors.newSingleThreadExecutor()
    private val poll = object : Runnable {
        override fun run() {
            requestUpdate()
            // requestUpdate only queues the load, so the period does not include the time a load
            // takes.
            handler.postDelayed(this, intervalMs)
        }
    }

    override fun onCreate() {
        super.onCreate()
        handler.post(poll)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Polling stops before the executor shuts down, so no poll hands work to a shut executor.
        handler.removeCallbacks(poll)
        executor.shutdownNow()
        super.onDestroy()
    }

    abstract fun requestUpdate()
}
