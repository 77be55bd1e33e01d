package info.obvobex.startrackwebservices

import android.app.Activity
import android.app.Dialog
import android.app.QueuedWork
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import info.obvobex.startrackwebservices.services.FSUpdateService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkInfo
import standin.server.StandInServer
import java.io.File

/**
 * The start command (README, "Start the app"), run by surefire with -Dtest=StartApp; its name keeps it
 * out of the normal test run. It starts the stand-in server from a seed, launches SplashActivity under
 * Robolectric and goes as far as its arguments say: with -Dclient, -Duser and -Dpassword it logs in
 * through LoginActivity; without them it starts with what the app kept from the last run (the device's
 * storage and the server's port are kept in -Dstate, default target/start-app), as a second start.
 * It prints the title and the visible texts of the screen reached and saves a PNG of it (-Dpng).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {
    /**
     * An empty property counts as absent.
     */
    private fun prop(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun start() {
        val client = prop("client")
        val state = File(prop("state") ?: "target/start-app")
        // A login start begins from an empty state.
        if (client != null) state.deleteRecursively()
        val storedPrefs = File(state, "shared_prefs")
        val portFile = File(state, "port")
        // The port comes from -Dport, then the port kept from the last run, then 0 for any free
        // one. Reusing the port keeps the server address the app saved valid.
        val port = prop("port")?.toInt() ?: portFile.takeIf { it.exists() }?.readText()?.trim()?.toInt() ?: 0
        val server = StandInServer.start(port, File(prop("seed") ?: "src/test/resources/seed.json").readText()).trustIt()
        state.mkdirs()
        // Written after start, so the actual port is kept even when 0 was asked for.
        portFile.writeText(server.port().toString())
        println("Stand-in server at ${server.address()}")
        try {
            // The device's storage from the last run, before the app is created and reads it
            if (storedPrefs.exists()) storedPrefs.copyRecursively(File(dataDir(), "shared_prefs"), overwrite = true)
            onWifi()

            var screen: Activity? = null
            // Stops at the next screen or at an alert.
            val next = StartHost.runSplash(stop = { StartHost.showingAlert() != null })
            if (next != null) screen = StartHost.launch(next)
            if (screen is LoginActivity && client != null) {
                StartHost.logIn(screen, prop("server") ?: "Stand-in", server.address(), client, prop("user") ?: "", prop("password") ?: "")
                // Each activity the screens start is launched in turn, until the main screen or an
                // alert.
                StartHost.idleUntil {
                    StartHost.nextStarted()?.let { screen = StartHost.launch(it) }
                    screen is MainActivity || StartHost.showingAlert() != null
                }
            }
            // the system creates the services the main screen binds (Robolectric only records bindings)
            if (screen is MainActivity) listOf(FSUpdateService::class.java, AlertsUpdateService::class.java).forEach { Robolectric.buildService(it).create() }
            // lets the screen's first loads arrive
            StartHost.idleUntil((prop("wait") ?: "3000").toLong()) { false }
            // When nothing followed the splash, the splash is shown.
            show(screen ?: StartHost.splash!!, File(prop("png") ?: "target/start-screen.png"))

            // Flushes SharedPreferences apply() writes before the files are copied.
            QueuedWork.waitToFinish()
            // Deleted first so preference files the app removed do not come back.
            storedPrefs.deleteRecursively()
            File(dataDir(), "shared_prefs").copyRecursively(storedPrefs, overwrite = true)
        } finally {
            // The server is stopped even when the run fails.
            server.stop()
        }
    }

    /** Where Robolectric keeps the app's data (its ApplicationInfo.dataDir), known before the app is created. */
    private fun dataDir(): File =
        RuntimeEnvironment.getTempDirectory().createIfNotExists("info.obvobex.startrackwebservices-dataDir").toFile()

    /** The device is on Wi-Fi (Robolectric's default network is a slow mobile one). */
    private fun onWifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
    }

    private fun show(activity: Activity, png: File) {
        val dialog = StartHost.showingDialog()
        println("Screen: ${activity.javaClass.simpleName}")
        println("Title: ${activity.title}")
        texts(activity.window.decorView).forEach { println("  $it") }
        if (dialog != null) {
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        savePng(activity, dialog, png)
        println("Picture: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Fields are shown in brackets, with their hint when empty.
        if (view is EditText) return listOf(if (view.text.isEmpty()) "[${view.hint ?: ""}]" else "[${view.text}]")
        return if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
    }

    private fun savePng(activity: Activity, dialog: Dialog?, png: File) {
        val root = activity.window.decorView
        // Needs a laid-out decor view; createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            // An ARGB colour: black at 0x66 alpha (about 40%) dims the screen behind the dialog.
            canvas.drawColor(0x66000000)
            // Centres the dialog: a 300 px dialog on a 400 px screen is drawn at x = 50.
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
