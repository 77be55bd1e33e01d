package info.obvobex.startrackwebservices

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.impl.WorkManagerImpl
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.models.Server
import org.robolectric.Robolectric
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.server.StandInServer

/**
 * What the system and the user do around the app under Robolectric: launching the activity the app
 * asks for, answering a permission request, agreeing to the privacy notice, typing in the login form.
 * Every screen is created by the app's own code; this only plays the device and the person.
 */
object StartHost {
    /**
     * A getter, not a stored value: this object lives for the whole process, and Robolectric gives
     * each test a new application, so a stored value would keep the first test's app.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    /** The stand-in server started on the test resource [seed], the app pointed at it and the seed user's login stored. */
    fun standIn(seed: String): StandInServer {
        val server = StandInServer.start(0, javaClass.getResource(seed)!!.readText()).trustIt()
        app.currentServer = Server("Stand-in", server.address())
        // Client, user and password, in that order, as the login form takes them; they must be the
        // seed's user for later requests to succeed.
        app.credentialsRepo.setCredentials("demo", "ana", "secret")
        return server
    }

    /**
     * Picasso's provider created as the system does at the app's start for the providers in its manifest;
     * Picasso's singleton would otherwise outlive the test (and trust only the first test's server).
     */
    fun newPicasso() {
        // The provider must exist first: Picasso builds its singleton from the context the
        // provider holds.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Cleared after the provider is set up, so the next use builds a new singleton with this
        // test's context and trust store.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /** The device's network as WorkManager's connectivity check sees it: validated (online) or not. */
    fun network(validated: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // The internet capability is always present; only the validated flag tells online from
        // offline.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Throws if the shadow has no active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Callbacks registered before this call would not see the change from the line above
        // alone, so each is told directly.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Stops the server and clears the trust store it set, which the next test's app must not read. */
    fun stop(server: StandInServer) {
        server.stop()
        // All three are cleared together; a type or password left behind would be read with the
        // next test's store.
        listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach { System.clearProperty(it) }
    }

    /** WorkManager and the database are process-wide singletons; dropped, each test's new app gets new ones. */
    fun dropJobsSingletons() {
        // Closed before its instance is dropped, so the old connection is not left open beside the
        // next test's.
        app.jobsData.db.close()
        AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        listOf("sDefaultInstance", "sDelegatedInstance")
            .forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
    }

    /**
     * Runs the main looper, its clock going on with real time (so frames are drawn and delayed tasks
     * come due), and lets background calls finish, until [done] or about [timeoutMs].
     */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        // One round per 20 ms: the default 20_000 gives 1000 rounds. A timeout under 20 gives no
        // round at all, and the result is false without [done] being asked.
        repeat((timeoutMs / 20).toInt()) {
            // Advances the looper's clock by the same 20 ms that the sleep below lets pass in real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Checked before the sleep, so a met condition costs no extra wait.
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The dialog that says how something ended (not a progress dialog), if one is showing. */
    fun showingAlert(): Dialog? = showingDialog()?.takeIf { it !is ProgressDialog }

    /** The last SplashActivity launched. */
    var splash: Activity? = null

    /** The activity the app asked the system to start last, taken off the queue. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts the activity of [intent] as the system would. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Launches SplashActivity as the launcher does, agrees to the privacy notice and allows the
     * permissions it asks for, until it starts the next screen (returned) or [stop] holds.
     */
    fun runSplash(intent: Intent = Intent(Intent.ACTION_MAIN), stop: () -> Boolean = { false }): Intent? {
        // Sets the target on the caller's intent itself, so a link intent is routed to the splash
        // without being resolved.
        intent.setClassName(app, SplashActivity::class.java.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        this.splash = splash
        // Kept by identity, so a request already answered is not answered again on the next round.
        var answered: ShadowActivity.PermissionsRequest? = null
        var next: Intent? = null
        idleUntil {
            agreeToPrivacyNotice()
            val request = shadowOf(splash).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                allow(splash, request)
            }
            // Robolectric shows its permission dialog as a started activity: not the app's next screen
            next = nextStarted()?.takeUnless { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            // The result is null when the time runs out or [stop] ends the loop first.
            next != null || stop()
        }
        return next
    }

    private fun agreeToPrivacyNotice() {
        val dialog = showingDialog() as? AlertDialog ?: return
        // Only the privacy notice has this checkbox; other dialogs are left for the test to
        // answer.
        if (dialog.findViewById<View>(R.id.checkBoxDontShowThisAgain) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle() // the dialog closes from the looper
        }
    }

    /** The permission dialog, answered "allow" for each permission. */
    private fun allow(activity: Activity, request: ShadowActivity.PermissionsRequest) {
        val permissions = request.requestedPermissions
        // Granted before the callback, so any permission check the app makes in it already sees
        // them granted.
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(
            request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
        )
    }

    /**
     * Only the most recently created dialog is looked at; an older one still showing under it is
     * not found.
     */
    fun showingDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Types the server and the user's login into LoginActivity and presses its button. */
    fun logIn(login: Activity, serverName: String, serverAddress: String, client: String, user: String, password: String) {
        login.findViewById<EditText>(R.id.edtServerName).setText(serverName)
        login.findViewById<EditText>(R.id.edtServerUrl).setText(serverAddress)
        login.findViewById<EditText>(R.id.edtClient).setText(client)
        login.findViewById<EditText>(R.id.edtUser).setText(user)
        login.findViewById<EditText>(R.id.edtPassword).setText(password)
        // The fields are all filled before the click, so the form reads every value at once.
        login.findViewById<Button>(R.id.btnLogin).performClick()
    }
}
