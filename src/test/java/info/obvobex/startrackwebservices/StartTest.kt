package info.obvobex.startrackwebservices

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.tabs.TabLayout
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.util.concurrent.CountDownLatch

/** The start: splash -> login -> main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: StandInServer
    /**
     * A getter, so each use reads the application Robolectric made for the current test rather
     * than one kept from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, so its address is only known through
        // server.address(), which every test passes to the app.
        server = StandInServer.start(0, javaClass.getResource("/seed.json")!!.readText()).trustIt()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun splashWithoutCredentialsOpensLogin() {
        // With no credentials stored, the first started screen that is not Robolectric's
        // permission request must be LoginActivity.
        val next = StartHost.runSplash()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun splashWithStoredCredentialsOpensMainScreen() {
        // Checking loggedIn and the preferences' user name below shows the splash finished a login
        // with this stored one, not just that it picked MainActivity.
        app.currentServer = Server("Stand-in", server.address())
        app.credentialsRepo.setCredentials("demo", "ana", "secret")

        val next = StartHost.runSplash()

        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(app.loggedIn)
        assertEquals("ana", app.preferences.userName)
    }

    @Test
    fun aLoginLinkOpensTheSplashAndLogsInWithItsToken() {
        // The host comes from the app's own resources, so the link keeps matching whatever host
        // the app is set up for; the next check proves the package manager resolves it to
        // SplashActivity, as a browser's tap would.
        val host = app.getString(R.string.login_link_host)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/login?server=${server.address()}&title=Stand-in&token=link-token-1"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)

        // runSplash only sets the component on this intent, so its action, category and query
        // parameters (server, title, token) reach the splash unchanged.
        val next = StartHost.runSplash(link)

        assertEquals(MainActivity::class.java.name, next?.component?.className)
        // No server was set before this test, so the current server can only have come from the
        // link's server parameter.
        assertEquals(server.address(), app.currentServer.url)
        assertEquals("ana", app.preferences.userName)
    }

    @Test
    fun aLoginLinkWhoseTokenFailsDropsTheStoredLoginAndOpensLogin() {
        // A login stored beforehand, under a different server title, shows that the failing link
        // clears credentials that already existed.
        app.currentServer = Server("Home", server.address())
        app.credentialsRepo.setCredentials("demo", "ana", "secret")
        val host = app.getString(R.string.login_link_host)
        // With this token the login fails; the app must fall back to LoginActivity and leave
        // validCredentials() false.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/login?server=${server.address()}&title=Stand-in&token=stale-token"))

        val next = StartHost.runSplash(link)

        assertEquals(LoginActivity::class.java.name, next?.component?.className)
        assertFalse(app.credentialsRepo.validCredentials())
    }

    @Test
    fun aSplashClosedWhileLoggingInOpensNoScreen() {
        app.currentServer = Server("Stand-in", server.address())
        app.credentialsRepo.setCredentials("demo", "ana", "secret")
        // The latch keeps the prefs request waiting inside the server, so the login is still in
        // flight when the splash is destroyed.
        val held = CountDownLatch(1)
        // Blocks until released, then answers with the seed state's preferences object.
        server.route("/ajax/prefs.php") { held.await(); it.ok(it.state.`object`("preferences")) }
        try {
            // stop ends runSplash as soon as the server has logged the prefs GET, before any next
            // screen; StartHost.splash is the activity runSplash just built.
            StartHost.runSplash(stop = { server.requests().any { it.startsWith("GET /ajax/prefs.php") } })
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(StartHost.splash)
        } finally {
            // Released in finally so the server's handler is never left waiting, even when
            // runSplash or the destroy throws.
            held.countDown()
        }

        // Once the held response goes through, two seconds of looping must start no screen;
        // idleUntil returns false only when its condition never held.
        assertFalse(StartHost.idleUntil(2_000) { StartHost.nextStarted() != null })
    }

    @Test
    fun loginOpensMainScreenAndKeepsTheServer() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        StartHost.logIn(login, "Stand-in", server.address(), "demo", "ana", "secret")

        var next: android.content.Intent? = null
        // nextStarted takes the intent off the queue, so it is kept in next at the moment the loop
        // finds it.
        StartHost.idleUntil { StartHost.nextStarted()?.also { next = it } != null }

        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(app.credentialsRepo.validCredentials())
        // Saved servers are keyed by address; a successful login adds this one.
        assertEquals(server.address(), app.savedServers[server.address()]?.url)

        // The started intent is launched as the system would, and its tabs are read in order.
        val tabs = StartHost.launch(next!!).findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Assets", "Places", "Alerts", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun wrongPasswordShowsTheFailureDialog() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        StartHost.logIn(login, "Stand-in", server.address(), "demo", "ana", "wrong")

        // showingAlert skips a progress dialog, so the wait ends only at the dialog telling how
        // the login ended.
        StartHost.idleUntil { StartHost.showingAlert() != null }

        val dialog = StartHost.showingAlert() as AlertDialog
        assertEquals(login.getString(R.string.error_login_credentials), shadowOf(dialog).message.toString())
        assertFalse(app.credentialsRepo.validCredentials())
        // A failed login stores neither credentials nor a server.
        assertTrue(app.savedServers.isEmpty())
    }
}
