/*
 * Drives the Settings tab end to end under Robolectric, against a StandInServer that is started
 * from the seed.json resource before each test and stopped after it. Most tests call openSettings,
 * which runs logIn and then hosts a SettingsFragment in a bare AppCompatActivity, waiting until
 * the user's name is on screen. Other tests build MainActivity instead and reach the tab by
 * selecting tab 3. Clicks and screen reads go through ComposeHost and StartHost. Results are
 * checked in the app's stored values, the fragment's view model, the started intents, and the
 * server's recorded requests and state.
 */
package info.obvobex.startrackwebservices.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.gms.maps.GoogleMap
import com.google.gson.JsonObject
import com.onesignal.OSDeviceState
import com.onesignal.OneSignal
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.ComposeHost
import info.obvobex.startrackwebservices.LoginActivity
import info.obvobex.startrackwebservices.MainActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.StartHost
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

/** The Settings tab's jobs, logged in as the seed's user on the stand-in server (a screen tall enough for the whole tab). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SettingsTest {
    private lateinit var server: StandInServer
    /**
     * A getter rather than a stored field, because Robolectric creates a fresh application for
     * each test, so the value is read again on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun startServer() {
        ComposeHost.newTest()
        // The seed text is the server's starting state. Tests that edit server.state() must do so
        // before logIn, so that login and the screens read the edited data.
        server = StandInServer.start(0, javaClass.getResource("/seed.json")!!.readText()).trustIt()
    }

    @After
    fun stopServer() {
        // Clears the push device state before the server stops, so that the player id set by the
        // logout test does not carry over into later tests.
        OneSignal.setDeviceState(null)
        server.stop()
    }

    /** Logs in as the start does with stored credentials. */
    private fun logIn() {
        app.currentServer = Server("Stand-in", server.address())
        app.credentialsRepo.setCredentials("demo", "ana", "secret")
        assertTrue(app.api.login())
        // Throws if the login left no preferences. Copying them here is why tests that change
        // server preferences must do so before logging in.
        app.preferences = app.api.preferences!!
        app.loggedIn = true
    }

    /** Logs in, then shows the Settings tab with the user's card loaded. */
    private fun openSettings(): AppCompatActivity {
        logIn()
        // setup() takes the activity through its start-up lifecycle, so the fragment can be
        // committed straight away with commitNow.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commitNow()
        assertTrue(ComposeHost.settle { "Ana Díaz" in ComposeHost.texts() })
        return host
    }

    @Test
    fun showsTheUserCardAndTheServer() {
        openSettings()

        val texts = ComposeHost.texts()
        assertTrue(texts.toString(), "ana@example.com" in texts)
        assertTrue(texts.toString(), "Stand-in (${server.address()}) · version 4.6.0" in texts)
    }

    @Test
    fun aNewPhotoFromTheCameraIsUploadedAndShown() {
        // Grants the permissions before the screen opens, so that picking the camera goes straight
        // to the capture intent without a permission prompt.
        shadowOf(app).grantPermissions(*cameraPermissions())
        val host = openSettings()

        ComposeHost.click("User", 0.95f, 0.95f)
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.camera_button).performClick()
        val camera = shadowOf(host).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Returns the 8x8 bitmap in the "data" extra, which is where an ACTION_IMAGE_CAPTURE
        // result carries its thumbnail when no output file is given.
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))

        // the card is given the new photo's address (Robolectric draws nothing, so the image itself is not fetched)
        val viewModel = host.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().viewModel
        assertTrue(ComposeHost.settle { viewModel.uiState.value?.user?.pictureUrl?.endsWith(UPLOADED) == true })
        assertTrue(server.requests().any { it.startsWith("POST /ajax/user.php?update=1") })
        // Checks both sides of the upload: the POST was made, and the server stored a photo under
        // the same name that the card's pictureUrl ends with.
        assertTrue(server.state().`object`("userPhotos").has(UPLOADED))
    }

    @Test
    fun aFailedUploadShowsTheErrorOnce() {
        val host = openSettings()
        // Armed only after openSettings, so the requests that log in and load the card have
        // already been made, and the upload is the request that gets the 500.
        server.failNextWith(500)

        // The one-byte file is not a real image. It only gives the upload a readable Uri.
        host.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
            .viewModel.launchUploadUserPhoto(android.net.Uri.fromFile(java.io.File(app.cacheDir, "none.png").apply { writeBytes(byteArrayOf(1)) }))

        assertTrue(ComposeHost.settle { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.error_uploading_photo), ShadowToast.getTextOfLatestToast())
        // A count of exactly one shows that the error is not shown a second time, for example when
        // the state is collected again.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun mapTypeTrafficAndAnalyticsAreStoredInTheApp() {
        openSettings()

        // Clicking the current type's label opens the dropdown, and the next click picks Satellite
        // from it, so the label then reads Satellite instead of Normal.
        ComposeHost.click("Normal")
        ComposeHost.click("Satellite")
        ComposeHost.toggle("Traffic")
        ComposeHost.toggle("Send usage data")

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.storedMapType)
        assertTrue(app.trafficEnabled)
        // Turning "Send usage data" off is expected to set the app's isBranchTrackingDisabled flag
        // to true.
        assertTrue(app.isBranchTrackingDisabled)
        assertTrue(ComposeHost.settle { "Satellite" in ComposeHost.texts() && "Normal" !in ComposeHost.texts() })
    }

    @Test
    fun choosingHybridChangesTheAssetsMapShowing() {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The map is opened from the toolbar first, so a map with the NORMAL type exists before
        // the setting changes.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.assetsMenuMap, 0)
        assertEquals(Maps.MapType.NORMAL, mapIn(main).mapType)

        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // Tab 3 holds Settings and tab 0 holds the map. Returning to tab 0 lets the map pick up
        // the new type before it is read.
        tabs.getTabAt(3)!!.select()
        ComposeHost.click("Normal")
        ComposeHost.click("Hybrid")
        tabs.getTabAt(0)!!.select()

        assertEquals(Maps.MapType.HYBRID, mapIn(main).mapType)
    }

    /** The Assets tab's map, once it is ready. */
    private fun mapIn(main: MainActivity): Maps {
        var maps: Maps? = null
        // The map is handed over in a callback, so it is captured in a local variable and the test
        // waits until it has arrived.
        main.findViewById<HuaweiGoogleMapView>(R.id.mapView).getMapAsync { maps = it }
        assertTrue(ComposeHost.settle { maps != null })
        return maps!!
    }

    @Test
    fun aUserWithoutAnEmailSeesTheCardWithTheName() {
        // Removes the first seed user's email before logging in, so the card is built for a user
        // whose data has no email field.
        server.state().list("users")[0].asJsonObject.remove("email")
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()

        assertTrue(ComposeHost.settle { "Ana Díaz" in ComposeHost.texts() })
    }

    @Test
    fun linksOpenTutorialsReportAProblemAndTheFeedbackMail() {
        // Added before openSettings, because logIn copies the server's preferences only when it
        // logs in.
        server.state().`object`("preferences").add("tutorials", JsonObject().apply { addProperty("url", "https://example.com/videos") })
        openSettings()

        ComposeHost.click("Tutorial videos")
        assertEquals("https://example.com/videos", StartHost.nextStarted()?.dataString)
        ComposeHost.click("Report a problem")
        assertEquals("info.obvobex.startrackwebservices.createticket.ReportProblemActivity", StartHost.nextStarted()?.component?.className)
        ComposeHost.click("Send feedback")
        @Suppress("DEPRECATION")
        val mail = StartHost.nextStarted()?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The feedback intent wraps the mail in EXTRA_INTENT, for example a chooser. The mail text
        // names the client and the server as "name (address)", without the version that the card
        // shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Client: 7\nServer: Stand-in (${server.address()})"))
    }

    @Test
    fun tutorialsAreHiddenWithoutTheirAddress() {
        openSettings()

        assertFalse("Tutorial videos" in ComposeHost.texts())
    }

    @Test
    fun theJobsEntryOpensTheJobsScreen() {
        openSettings()

        ComposeHost.click("Jobs")

        assertEquals("info.obvobex.lib.jobs.JobsListActivity", StartHost.nextStarted()?.component?.className)
    }

    @Test
    fun logoutUnregistersPushAndReturnsToLoginForGood() {
        // Gives the device a player id, so that logging out has an id to send with the unregister
        // request.
        OneSignal.setDeviceState(OSDeviceState("player-9"))
        val host = openSettings()

        ComposeHost.click("Log out")
        (StartHost.showingDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // the dialog hands the click on through the main looper
        var started: Intent? = null
        // The started intent is captured inside the condition, because nextStarted hands it out
        // only once.
        assertTrue(ComposeHost.settle { StartHost.nextStarted()?.also { started = it } != null })
        val login = started!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // assertEquals on the whole flags value also rules out any extra flag beyond CLEAR_TOP and
        // NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        assertTrue(host.isFinishing)
        assertTrue(ComposeHost.settle { server.requests().any { it.contains("cmd=unregister") && it.contains("player_id=player-9") } })
        assertFalse(app.loggedIn)
        assertFalse(app.api.login()) // what the start tries with stored credentials
    }

    private companion object {
        const val UPLOADED = "picture_21_1.png"
    }

    private fun cameraPermissions() = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA
    )
}
