package info.obvobex.startrackwebservices.places

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.app.StartrackApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.StandInServer
import java.time.Duration

/**
 * The places tests' host: the stand-in server (places-seed.json), the app logged in as its user as the
 * login leaves it (the fleet not loaded yet), and what the device and the person do (time passing,
 * layout, dialogs).
 */
abstract class PlacesHost {
    protected lateinit var server: StandInServer
    protected val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun logIn() {
        server = StartHost.standIn("/places-seed.json")
        // A failed login stops the test here rather than in some later call.
        assertTrue(app.api.login())
        app.preferences = app.api.preferences!!
    }

    @After
    fun stopServer() = StartHost.stop(server)

    // ---- the host's part: time passing, layout, dialogs, the server's data --------------------------

    /** Runs the main looper with its clock moving until [done]; background calls finish meanwhile. */
    protected fun waitFor(done: () -> Boolean) {
        // A wall-clock cap of 20 s; check throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Moves the looper clock 100 ms per pass, so delays and debounces run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Real time for background threads to finish and post their results back.
            Thread.sleep(10)
        }
    }

    protected fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates no children until it is measured and laid out; rows beyond 4000
        // px high are left out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    protected fun texts(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id).text.toString() }

    /**
     * first() throws if no row shows this text.
     */
    protected fun row(list: RecyclerView, id: Int, text: String) = rows(list).first { it.findViewById<TextView>(id).text == text }

    /**
     * Depth-first search that checks the root itself first and returns the first match.
     */
    protected fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * The most recently shown dialog; !! fails if none was shown.
     */
    protected fun dialog() = ShadowDialog.getLatestDialog()!!

    /** Presses a dialog's button; the dialog runs its handler from the looper. */
    protected fun press(dialog: Dialog, button: Int) {
        (dialog as AlertDialog).getButton(button).performClick()
        // Runs the handler the dialog has posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when no place has this name; every entry must have a "name".
     */
    protected fun place(name: String): JsonObject? =
        server.state().list("places").map { it.asJsonObject }.firstOrNull { it["name"].asString == name }

    protected fun group(name: String): JsonObject? =
        server.state().list("placeGroups").map { it.asJsonObject }.firstOrNull { it["name"].asString == name }


    protected fun mapOf(view: HuaweiGoogleMapView): Maps {
        var map: Maps? = null
        // The map may arrive later; waitFor drives the looper until it does.
        view.getMapAsync { map = it }
        waitFor { map != null }
        return map!!
    }
}
