/*
 * Drives ReportProblemActivity under Robolectric, logged in on a server loaded from seed.json with
 * the fleet in the app. Tests build a ticket the way a user does. chooseAssets checks names in the
 * picker dialog and confirms. addPhoto writes bytes to a cache file and returns it as the
 * gallery's result. send fills the comment and taps create. Results are read back from the
 * server's tickets list and request log, with one ticket expected per chosen asset carrying the
 * comment and the photos in Base64.
 */
package info.obvobex.startrackwebservices.createticket

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.app.StartrackApp
import java.io.File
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
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

/** Reporting a problem, as Settings opens it (no asset given), logged in on the stand-in server with its fleet loaded. */
@RunWith(RobolectricTestRunner::class)
class ReportProblemTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun logIn() {
        server = StartHost.standIn("/seed.json")
        assertTrue(app.api.login())
        app.setCurrentVehiclesData(app.api.fsUpdate()!!)
        StartHost.newPicasso()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Opened with no asset extra, as Settings opens it.
     */
    private fun open() = Robolectric.buildActivity(ReportProblemActivity::class.java, Intent(app, ReportProblemActivity::class.java)).setup().get()

    /**
     * Fails with a cast error if the showing dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = StartHost.showingDialog() as AlertDialog

    private fun pick(list: ListView, text: String) {
        // first() throws when no row's text matches, so a wrong name fails at once.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** Checks [names] in the asset picker and confirms. */
    private fun chooseAssets(screen: Activity, vararg names: String) {
        screen.findViewById<View>(R.id.add_asset_button).performClick()
        // The result is not asserted. A missing dialog shows up as the cast failing in dialog().
        StartHost.idleUntil { StartHost.showingDialog() is AlertDialog }
        names.forEach { pick(dialog().listView, it) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the confirm's queued work run before the chips are read.
        StartHost.idleUntil { true }
    }

    /** The asset chips shown (the add button, last, left out). */
    private fun chips(screen: Activity) = screen.findViewById<ViewGroup>(R.id.assets_flexbox_layout).children.toList().dropLast(1)

    private fun chipNames(screen: Activity) = chips(screen).map { it.findViewById<TextView>(R.id.asset_name).text.toString() }

    /** A photo picked from the gallery. */
    private fun addPhoto(screen: Activity, bytes: ByteArray) {
        // Named by byte count, so two photos of different lengths do not overwrite each other.
        val file = File(app.cacheDir, "photo${bytes.size}.png").apply { writeBytes(bytes) }
        screen.findViewById<View>(R.id.add_picture_button).performClick()
        // Picks the add-photo row by its text, which starts the gallery for a result.
        pick(dialog().listView, app.getString(R.string.add_photo_title))
        val gallery = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // A file URI to the written bytes comes back as the gallery's OK result.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun send(screen: Activity, comment: String) {
        screen.findViewById<EditText>(R.id.edtTicketComment).setText(comment)
        screen.findViewById<View>(R.id.btnCreateTicket).performClick()
    }

    private fun tickets() = server.state().list("tickets").map { it.asJsonObject }

    @Test
    fun aTicketWithTwoAssetsAndOnePhotoArrivesOncePerAsset() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = open()
        // Three assets are chosen, then the third chip is removed.
        chooseAssets(screen, "Truck 12", "Van 7", "Ana's phone")
        chips(screen)[2].findViewById<View>(R.id.remove_asset_button).performClick()
        assertEquals(listOf("Truck 12", "Van 7"), chipNames(screen))
        // two photos at most: the add button hides, and shows again when one is removed
        addPhoto(screen, byteArrayOf(1, 2, 3))
        addPhoto(screen, byteArrayOf(4, 5))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.add_picture_button).visibility)
        val photos = screen.findViewById<ViewGroup>(R.id.photosLayout)
        // Removes the second photo, the 2-byte one, so only the first is sent.
        photos.getChildAt(1).findViewById<View>(R.id.imgDeletePhoto).performClick()
        assertEquals(1, photos.childCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.add_picture_button).visibility)

        send(screen, "The GPS shows the wrong place")

        // The screen finishes once the tickets are created.
        assertTrue(StartHost.idleUntil { screen.isFinishing })
        assertEquals(app.getString(R.string.ticket_success), ShadowToast.getTextOfLatestToast())
        // Sorted, because the tickets may be stored in any order. There is one per remaining
        // asset.
        assertEquals(listOf(101L, 102L), tickets().map { it.get("vehId").asLong }.sorted())
        tickets().forEach {
            assertEquals("The GPS shows the wrong place", it.get("comment").asString)
            // Every ticket carries the same single photo, its three bytes encoded with no line
            // breaks.
            assertEquals(listOf(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)), it.getAsJsonArray("screenshots").map { s -> s.asString })
        }
    }

    @Test
    fun theChosenAssetsStayWhenTheScreenTurns() {
        // opened as the asset profile opens it, with its asset
        val screen = Robolectric.buildActivity(ReportProblemActivity::class.java, Intent(app, ReportProblemActivity::class.java)
            .putExtra(ReportProblemActivity.ARG_ASSET, app.fsUpdateList.first { it.id == 101L })).setup()
        // The asset from the intent is already a chip, so Van 7 is added after it.
        chooseAssets(screen.get(), "Van 7")
        assertEquals(listOf("Truck 12", "Van 7"), chipNames(screen.get()))

        // Recreates the activity, as a rotation would.
        screen.recreate()

        assertEquals(listOf("Truck 12", "Van 7"), chipNames(screen.get()))
    }

    @Test
    fun anEmptyCommentShowsTheErrorAndSendsNothing() {
        val screen = open()

        // A comment of only spaces counts as empty.
        send(screen, "  ")
        // Waits half a second so that any request would have gone out.
        StartHost.idleUntil(500) { false }

        val error = screen.findViewById<TextView>(R.id.error_message)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.error_empty_comment), error.text.toString())
        assertFalse(screen.isFinishing)
        assertTrue(server.requests().none { "tickets.php" in it })
    }

    @Test
    fun failedAssetsAreNamedAndTriedAgainAlone() {
        val screen = open()
        chooseAssets(screen, "Truck 12", "Van 7", "Ana's phone")
        // the server no longer knows two of them
        val assets = server.state().list("assets")
        // Keeps the first asset on the server and removes the rest.
        val gone = assets.drop(1)
        gone.forEach { assets.remove(it) }

        send(screen, "No signal")

        assertTrue(StartHost.idleUntil { StartHost.showingDialog() is AlertDialog })
        // The dialog names the failed assets in chip order, joined by commas.
        assertEquals(app.getString(R.string.error_creating_tickets_for, "Van 7, Ana's phone"),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartHost.idleUntil { true }
        // Confirming leaves only the failed assets as chips, so the retry sends only them.
        assertEquals(listOf("Van 7", "Ana's phone"), chipNames(screen))
        // Put back so the retry can succeed.
        gone.forEach { assets.add(it) }
        send(screen, "No signal")

        assertTrue(StartHost.idleUntil { screen.isFinishing })
        // 101 comes from the first send, and 102 and 103 from the retry, so each asset has exactly
        // one ticket.
        assertEquals(listOf(101L, 102L, 103L), tickets().map { it.get("vehId").asLong }.sorted())
    }
}
