/*
 * Drives AssetProfileActivity under Robolectric against a StandInServer loaded from seed.json. It
 * checks the profile's tabs, the command flow, the trip list, the alerts badge and the photo
 * upload. Before each test, logIn starts the server and fills the app's vehicle list and alerts,
 * so startProfile can find an asset by id in app.fsUpdateList. The helpers build on each other:
 * action opens the FAB sheet and taps a row, limitsDialog uses action to reach the speed-limit
 * dialog, and sent reads the server's request log to show what reached cmdSend.php. Waits go
 * through StartHost.idleUntil, and its boolean result is asserted wherever the condition must come
 * true.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import info.obvobex.startrackwebservices.AlertsListActivity
import info.obvobex.startrackwebservices.ComposeHost
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.TripProfileActivity
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.commands.CommandListActivity
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.io.ByteArrayInputStream
import java.util.Base64

/** The asset profile jobs against the stand-in server (seed.json), for its truck 101. */
@RunWith(RobolectricTestRunner::class)
class AssetProfileTest {
    /**
     * Replaced in each logIn and stopped after each test. Tests read its request log and its state
     * through it.
     */
    private lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so it returns the application Robolectric set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun logIn() {
        ComposeHost.newTest()
        // The returned server is kept so @After can stop it and the tests can inspect its requests
        // and state.
        server = StartHost.standIn("/seed.json")
        StartHost.newPicasso()
        // what the fleet and alerts services leave in the app
        app.setCurrentVehiclesData(app.api.fsUpdate()!!)
        // Loads the alerts before any profile opens. alertsBadgeOpensTheAssetsAlerts expects truck
        // 101's badge to read 2 from them.
        app.api.getAlertsList(app, true)
    }

    @After
    fun stopServer() = server.stop()

    /** The profile as the Assets tab starts it, of truck 101 unless told. */
    private fun startProfile(id: Long = 101L) = Robolectric.buildActivity(AssetProfileActivity::class.java,
        Intent().putExtra("asset", app.fsUpdateList.first { it.id == id })).setup()

    /**
     * Returns only the activity. A test that must drive the lifecycle uses startProfile to keep
     * the controller.
     */
    private fun openProfile(id: Long = 101L): AssetProfileActivity = startProfile(id).get()

    /**
     * Returns 0 when the list is missing or has no adapter yet, so it can be polled inside
     * idleUntil before the list loads.
     */
    private fun count(activity: Activity, list: Int) = activity.findViewById<ListView>(list)?.adapter?.count ?: 0

    /**
     * The latest dialog Robolectric saw shown, which may already be dismissed. Helpers call it
     * again after each step to get the newest one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** FAB, then a row of the actions sheet. */
    private fun action(profile: AssetProfileActivity, row: Int) {
        // The FAB opens the actions sheet as a dialog, so the row is looked up in that dialog, not
        // in the activity.
        profile.findViewById<View>(R.id.fabAssetCommands).performClick()
        dialog().findViewById<View>(row).performClick()
    }

    /** FAB, "send a command", "Set speed limit": its limits dialog with the server's values, OK and Cancel. */
    private fun limitsDialog(profile: AssetProfileActivity): AlertDialog {
        // Opens the command picker. Its list fills only after the server answers, so the next
        // lines wait for two rows.
        action(profile, R.id.send_command_button)
        val list = dialog().findViewById<ListView>(R.id.lstDialog)
        assertTrue(StartHost.idleUntil { (list.adapter?.count ?: 0) == 2 })
        // Position 1 is the second command, Set speed limit, and tapping it opens the limits
        // dialog.
        list.performItemClick(null, 1, 1)
        // Waits until the newest dialog holds edtExceeds, which means the limits dialog has
        // replaced the picker.
        assertTrue(StartHost.idleUntil { dialog().findViewById<View?>(R.id.edtExceeds) != null })
        val limits = dialog() as AlertDialog
        // Both buttons must be visible with the platform's OK and Cancel labels. The labels are
        // compared with the app's strings, so the locale does not matter.
        for ((button, text) in listOf(AlertDialog.BUTTON_POSITIVE to android.R.string.ok, AlertDialog.BUTTON_NEGATIVE to android.R.string.cancel)) {
            assertTrue(limits.getButton(button).isShown)
            assertEquals(app.getString(text), limits.getButton(button).text.toString())
        }
        return limits
    }

    /**
     * Only requests that mention cmdSend.php count, so other traffic during a test is not taken
     * for a sent command.
     */
    private fun sent() = server.requests().filter { it.contains("/ajax/cmdSend.php") }

    @Test
    fun profileShowsItsFourTabsFromTheServer() {
        val profile = openProfile()
        val driver = profile.findViewById<TextView>(R.id.txtInfoDriver)
        val pages = profile.findViewById<ViewGroup>(R.id.viewpager)
        // Waits for all four sources together: the driver name, two trips, a page list with two
        // rows, and the trip-points request for trip 501.
        assertTrue(StartHost.idleUntil {
            driver.text == "Luis Paz" && count(profile, R.id.lstAssetTrips) == 2 &&
                (0 until pages.childCount).any { (pages.getChildAt(it) as? ListView)?.adapter?.count == 2 } &&
                server.requests().any { it.startsWith("GET /ajax/tripPoints.php?tripId=501") }
        })
        // Compose-drawn content has its own settle. "Ignition off" is read from there, not from a
        // View.
        assertTrue(ComposeHost.settle { ComposeHost.texts().contains("Ignition off") })
        // Checked only after the waits, once the loaded views are in place.
        assertEquals("Truck 12", profile.supportActionBar!!.title)
        assertEquals("Stopped", profile.findViewById<TextView>(R.id.txtAssetState).text.toString())
        assertEquals("North depot", profile.findViewById<TextView>(R.id.txtInfoPlace).text.toString())
        assertTrue(ComposeHost.texts().containsAll(listOf("Speeding", "Av. Central 400")))
    }

    @Test
    fun commandWithParametersIsSentThenShownInTheHistory() {
        val profile = openProfile()
        val limits = limitsDialog(profile)
        // The field starts with the server's current limit, 90, before the user edits it.
        assertEquals("90", limits.findViewById<EditText>(R.id.edtExceeds)!!.text.toString())
        limits.findViewById<EditText>(R.id.edtExceeds)!!.setText("100")
        // OK sends the command, and success shows as the command_success toast.
        limits.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StartHost.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.command_success) })
        // single() also fails if more than one command was sent. The query must carry the typed
        // 100 and the 10-second excess.
        assertTrue(sent().single().contains("kmph=100&speedExcessSecs=10"))

        // The history row records an intent for CommandListActivity. The test launches that intent
        // itself.
        action(profile, R.id.command_history_button)
        // nextStarted returns the intent the profile asked to start. Robolectric only records it.
        val history = StartHost.nextStarted()!!
        assertEquals(CommandListActivity::class.java.name, history.component!!.className)
        StartHost.launch(history)
        // The history shows both command names, including the one just sent.
        assertTrue(ComposeHost.settle { ComposeHost.texts().containsAll(listOf("Set speed limit", "Request position")) })
    }

    @Test
    fun outOfRangeOrEmptyLimitIsRefusedAndNothingSent() {
        val profile = openProfile()
        val limits = limitsDialog(profile)
        // 500 is above the range and the empty text holds no number. Both must give the same range
        // message.
        for (typed in listOf("500", "")) {
            // Reset so that a toast from the previous pass cannot satisfy the check.
            ShadowToast.reset()
            limits.findViewById<EditText>(R.id.edtExceeds)!!.setText(typed)
            limits.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The condition is always false, so this always runs queued work for the full 500 ms.
            StartHost.idleUntil(500) { false }
            assertEquals("The value of kmph must be between 30 and 130", ShadowToast.getTextOfLatestToast())
        }
        // The dialog stays open so the user can correct the value.
        assertTrue(limits.isShowing)
        // No request reached cmdSend.php in either pass.
        assertTrue(sent().isEmpty())
    }

    @Test
    fun tripListOpensATrip() {
        val profile = openProfile()
        // The button is clicked only after the profile shows truck 101's two trips.
        assertTrue(StartHost.idleUntil { count(profile, R.id.lstAssetTrips) == 2 })
        profile.findViewById<View>(R.id.btnAllTrips).performClick()
        // StartHost.launch turns the recorded intent into a running activity.
        val trips = StartHost.launch(StartHost.nextStarted()!!)
        assertTrue(StartHost.idleUntil { count(trips, R.id.lstTrips) == 2 })
        val list = trips.findViewById<ListView>(R.id.lstTrips)
        // Row 0 is the first trip in the list.
        list.performItemClick(null, 0, 0)
        val open = StartHost.nextStarted()!!
        assertEquals(TripProfileActivity::class.java.name, open.component!!.className)
        val trip = StartHost.launch(open)
        // That trip has three points, and the third is the ignition-off event at South yard.
        assertTrue(StartHost.idleUntil { count(trip, R.id.lstTripPoints) == 3 })
        val points = trip.findViewById<ListView>(R.id.lstTripPoints)
        assertTrue((points.adapter.getItem(2) as String).contains("Ignition off · South yard"))
    }

    @Test
    fun tripListOfAnAssetWithoutTripsIsEmpty() {
        // Asset 102 has no trips on the server.
        val profile = openProfile(102L)
        profile.findViewById<View>(R.id.btnAllTrips).performClick()
        val trips = StartHost.launch(StartHost.nextStarted()!!)
        // The spinner going GONE marks the end of loading, because an empty count alone cannot
        // tell loading from empty.
        assertTrue(StartHost.idleUntil { trips.findViewById<View>(R.id.loadingTripList).visibility == View.GONE })
        assertTrue(trips.findViewById<View>(R.id.lstTrips).isShown)
        assertEquals(0, count(trips, R.id.lstTrips))
    }

    @Test
    fun alertsBadgeOpensTheAssetsAlerts() {
        val profile = openProfile()
        val badge = profile.findViewById<TextView>(R.id.txtAssetsAlerts)
        // Counted from the alerts loaded in logIn.
        assertEquals("2", badge.text.toString())
        profile.findViewById<View>(R.id.btnAssetAlerts).performClick()
        // Started for a result, so it is read from the result queue rather than from nextStarted.
        val intent = shadowOf(profile).nextStartedActivityForResult
        assertEquals(AlertsListActivity::class.java.name, intent.intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val alerts = intent.intent.getSerializableExtra("alerts_list") as ArrayList<Alert>
        // The passed alerts are truck 101's, ids 1 then 2.
        assertEquals(listOf(1L, 2L), alerts.map { it.id })
        assertEquals(101L, intent.intent.getParcelableExtra<AssetModel>("asset")!!.id)
    }

    /** Taps the photo once it is loaded and picks, from the gallery, a file holding these bytes. */
    private fun pickPhoto(profile: AssetProfileActivity, bytes: ByteArray) {
        val photo = profile.findViewById<View>(R.id.imgAsset)
        // The photo gets its click listener only after it loads, so an earlier click would do
        // nothing.
        assertTrue(StartHost.idleUntil { photo.hasOnClickListeners() })
        // Granted before the tap, so choosing the gallery goes ahead without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        photo.performClick()
        (dialog() as android.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 of the photo menu leads to a chooser started for a result.
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        // The byte count makes the URI unique per pick, so two picks of different sizes register
        // different streams.
        val uri = Uri.parse("content://photos/" + bytes.size)
        // The content resolver hands these bytes to whoever opens the URI.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // Delivers the URI as the chooser's OK result, as a gallery would.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The toast expected on refusal: the app's error line, then the server's message after "Msg:
     * ".
     */
    private val refused get() = app.getString(R.string.error_setting_photo) + "\nMsg: The file is not an image"

    @Test
    fun photoIsUploadedAndARefusalShowsTheServersMessage() {
        val profile = openProfile()

        // Text bytes first: the server refuses them, and its message must reach the toast.
        pickPhoto(profile, "not a picture".toByteArray())
        assertTrue(StartHost.idleUntil { ShadowToast.getTextOfLatestToast() == refused })

        // The bytes of the picture stored in the server state under p101, decoded from Base64 so
        // that a real image is uploaded.
        val png = Base64.getDecoder().decode(server.state().`object`("assetPictures").get("p101").asString)
        pickPhoto(profile, png)
        // Read once. The wait below polls this same object, so it sees the server's change.
        val status = server.state().find("assetStatus", "vehicle_id", "101")!!
        // On success the server stores the picture under a name starting with v101_.
        assertTrue(StartHost.idleUntil { status.get("picture").asString.startsWith("v101_") })
    }

    @Test
    fun leavingDuringAPhotoUploadClosesItsProgressAndShowsNoLateResult() {
        // Keeps the controller so the lifecycle can be driven below.
        val screen = startProfile()
        assertTrue(StartHost.idleUntil { screen.get().findViewById<View>(R.id.imgAsset).hasOnClickListeners() })
        synchronized(server) { // the server answers only once the user has left
            pickPhoto(screen.get(), "not a picture".toByteArray())
            // Waits for the progress dialog the upload shows.
            assertTrue(StartHost.idleUntil { StartHost.showingDialog() is ProgressDialog })
            val progress = StartHost.showingDialog()!!
            // The profile is torn down while the request is still pending.
            screen.pause().stop().destroy()
            // Destroying the screen must dismiss the progress dialog it owned.
            assertFalse(progress.isShowing)
        }
        // The server may answer once the lock is released. For two seconds after that, the refusal
        // toast must not appear, because its screen is gone.
        assertFalse(StartHost.idleUntil(2000) { ShadowToast.getTextOfLatestToast() == refused })
    }
}
