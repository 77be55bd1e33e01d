/*
 * Robolectric tests of the jobs list, job, edit and new-job screens, each run against a
 * StandInServer from jobs-screens-seed.json and logged in before each test. The tests act through
 * views and menus. They then let the looper and background work run with until, which fails the
 * test if StartHost.idleUntil gives false. Each test checks both the screen and the server's
 * state. Cases are set up by changing the server state in place before a screen opens. Some tests
 * replace a route with one whose answer waits on a latch, so that the answer arrives late.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.settings.jobsClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The jobs screens against the stand-in server (jobs-screens-seed.json), logged in as its user 21. */
@RunWith(RobolectricTestRunner::class)
class JobsScreensTest {
    /**
     * Set in logIn for each test and stopped in tearDown.
     */
    private lateinit var server: StandInServer
    /**
     * Getters, so that each use reads the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp
    private val jobs get() = app.jobsData.jobsRepository

    /**
     * Runs the app's suspend calls on Dispatchers.IO and blocks the test thread until they return.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * A wait that times out fails the test instead of returning false.
     */
    private fun until(condition: () -> Boolean) = assertTrue(StartHost.idleUntil(done = condition))

    @Before
    fun logIn() {
        // Every later step talks to this server, so it starts first; preferences are read only
        // after the login.
        server = StartHost.standIn("/jobs-screens-seed.json")
        io { app.api.login() }
        app.preferences = io { app.api.preferences }
        // Lets the screens read location; the completion test later simulates a GPS fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The completion test turns this off and on again to check that the upload waits for the
        // network.
        StartHost.network(validated = true)
    }

    @After
    fun tearDown() {
        // Drops the jobs singletons, so the next test builds its repository anew against its own
        // server.
        StartHost.stop(server)
        StartHost.dropJobsSingletons()
    }

    /**
     * Finds the job by objective rather than by id, so that jobs the app created are found too;
     * gives null when none matches.
     */
    private fun serverJob(objective: String) =
        server.state().list("jobs").map { it.asJsonObject }.firstOrNull { it.get("objective").asString == objective }

    /**
     * The view itself first, then every descendant, depth first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only TextViews that are shown count, so hidden labels stay out of comparisons; EditTexts are
     * TextViews and so count as well.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null until the row is bound, which is why callers wait with until before using it.
     */
    private fun RecyclerView.row(position: Int): View? = findViewHolderForAdapterPosition(position)?.itemView

    /**
     * Null when no fragment with that tag has been added.
     */
    private fun FragmentActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun newJob() = StartHost.launch(NewJobActivity.CreateOrEditJobContract().createIntent(app, NewJobActivity.CreateOrEditJobContract.Input.Create(false))) as NewJobActivity

    /** A view of the new job screen's custom field (the seed's "boxes"), once the schema has come. */
    private fun NewJobActivity.boxes(id: Int): View? = findViewById<ViewGroup>(R.id.custom_fields_content).findViewById(id)

    /** Job 11 of the server, as the device has it after a refresh, opened as the jobs list opens it (and the device [turned] at once). */
    private fun openJob(turned: Boolean = false): JobActivity {
        // The job has to be in the local database before its local id can be read; 11 is its
        // server id.
        io { jobs.fetchFromNetworkAndUpdate() }
        val localId = io { jobs.getJobByServerId(11)!!.localId }
        val intent = JobActivity.Contract().createIntent(app, JobActivity.Contract.Input(jobLocalId = localId, showSupervisorFields = true))
        // recreate() rebuilds the activity as a configuration change does, so the turned screen
        // loads the job a second time.
        val screen = Robolectric.buildActivity(JobActivity::class.java, intent).setup().apply { if (turned) recreate() }.get()
        // Waits for the objective, the place name and the forms section, so callers can read
        // fields without racing the loads.
        until { screen.text(R.id.job_objective).isNotEmpty() && screen.text(R.id.job_location_poi_name).isNotEmpty() && screen.findViewById<View>(R.id.job_forms).isShown }
        return screen
    }

    @Test
    fun theJobsListShowsTheUsersJobsAndOpensOne() {
        // jobsClick(host) returns the click action, and calling it starts the jobs list from this
        // bare host.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        jobsClick(host)()
        // Robolectric records started activities instead of starting them, so the list is launched
        // from the recorded intent.
        val list = StartHost.launch(shadowOf(host).nextStartedActivity) as JobsListActivity
        val rows = list.findViewById<RecyclerView>(R.id.jobs_list)
        until { rows.row(0) != null }

        val row = rows.row(0)!!
        assertEquals(listOf("Deliver boxes", "Gate 3, north depot"), texts(row))
        // The tap's started intent is only read, not launched: it must name JobActivity and carry
        // the local id of server job 11.
        row.performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(JobActivity::class.java.name, opened.component!!.className)
        // The default of 0 makes a missing extra fail the comparison.
        assertEquals(io { jobs.getJobByServerId(11)!!.localId }, opened.getLongExtra(JobActivity.EXTRA_JOB_LOCAL_ID, 0))
    }

    @Test
    fun theJobShowsItsFields() {
        val screen = openJob()

        assertEquals("Deliver boxes", screen.text(R.id.job_objective))
        assertEquals("Two boxes to the north depot", screen.text(R.id.job_description_value))
        assertEquals("Gate 3, north depot", screen.text(R.id.job_location_address))
        assertEquals("North depot", screen.text(R.id.job_location_poi_name))
        assertEquals("Rosa", screen.text(R.id.job_contact_name))
        assertEquals("+51987654321", screen.text(R.id.job_contact_phone))
        assertEquals("3 items", screen.text(R.id.job_items_overview_articles))
        assertEquals("Forms (1)", screen.text(R.id.job_forms_title))
        assertEquals("Pending", screen.text(R.id.current_status))
        // The custom field is awaited rather than read at once, because its value shows only after
        // the schema comes.
        assertEquals(listOf("Delivery check", "Not filled"), texts(screen.findViewById<RecyclerView>(R.id.job_forms_list).row(0)!!))
        until { texts(screen.findViewById(R.id.job_custom_fields)) == listOf("Boxes", "3") }
    }

    /** The job's edit screen, opened from its menu, once the job's fields are in. */
    private fun editJob(job: JobActivity): NewJobActivity {
        // The edit action is clicked only once it is visible.
        until { job.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit_job)?.isVisible == true }
        shadowOf(job).clickMenuItem(R.id.action_edit_job)
        // The edit screen is started for a result, so its intent comes from
        // nextStartedActivityForResult.
        val screen = StartHost.launch(shadowOf(job).nextStartedActivityForResult.intent) as NewJobActivity
        // Waits for the title, the place and the assigned users, so the save below sends a fully
        // loaded job.
        until { screen.text(R.id.edtJobName) == "Deliver boxes" && screen.findViewById<View>(R.id.poiLayout).isShown && screen.findViewById<View>(R.id.assigned_users_text).isShown }
        return screen
    }

    @Test
    fun anEditOfTheTitleKeepsBothAssignedUsers() {
        val screen = editJob(openJob())
        val title = screen.findViewById<EditText>(R.id.edtJobName)
        // Both users come from the seed, and saving only a new title must send both of them back.
        assertEquals("21, 22", screen.findViewById<TextView>(R.id.assigned_users_text).text.toString())
        title.setText("Deliver three boxes")
        shadowOf(screen).clickMenuItem(R.id.action_create)

        // The screen finishes before the job reaches the server, so both are waited for.
        until { screen.isFinishing }
        until { serverJob("Deliver three boxes") != null }
        // The server keeps user_ids as a JSON array, which toString prints without spaces.
        assertEquals("[21,22]", serverJob("Deliver three boxes")!!.get("user_ids").toString())
    }

    @Test
    fun anEditOfAJobWithAnEmptyOptionalNumberIsSaved() {
        // Adds an optional number field to the schema and stores an empty string in it for the
        // job, so the edit screen opens with an empty number.
        server.state().`object`("jobCustomFieldsSchema").getAsJsonObject("properties").add("weight", JsonParser.parseString("""{"type": "number"}"""))
        serverJob("Deliver boxes")!!.getAsJsonObject("custom_fields").addProperty("weight", "")
        val screen = editJob(openJob())

        shadowOf(screen).clickMenuItem(R.id.action_create)

        until { screen.isFinishing }
        // Saving with that field empty must succeed with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun anEditKeepsTheJobsStatusWhenTheStatusListComesLate() {
        // Status 4 exists only in this test, and the job is put in it before it opens.
        server.state().list("jobStatuses").add(JsonParser.parseString("""{"id": 4, "name": "On the way", "color": "#FB8C00", "workflow_role": 0, "index": 3}"""))
        serverJob("Deliver boxes")!!.addProperty("status", 4)
        val job = openJob()
        until { job.text(R.id.current_status) == "On the way" }
        val statusList = CountDownLatch(1)
        // The status list is held until the latch opens (at most 20 s), so the edit screen must
        // show the job's status before the list arrives.
        server.route("/api/job/status") { statusList.await(20, TimeUnit.SECONDS); it.ok(it.state.list("jobStatuses")) }
        val screen = editJob(job)

        until { screen.text(R.id.new_job_status_text) == "On the way" }
        statusList.countDown()
        // idleUntil with a condition that is never true just runs for 2 s, time for the late list
        // to arrive; the status shown must not change.
        StartHost.idleUntil(2000) { false }
        assertEquals("On the way", screen.text(R.id.new_job_status_text))
    }

    @Test
    fun aJobCancelledAfterTheDeviceTurnedClosesTheScreenShown() {
        // The turned screen loads the job again; its status list comes only after the cancel.
        val reload = CountDownLatch(1)
        // Counts status requests: the first is answered at once, and the second, from the reload
        // after the turn, waits for reload.
        val statusCalls = AtomicInteger()
        server.route("/api/job/status") { if (statusCalls.incrementAndGet() == 2) reload.await(20, TimeUnit.SECONDS); it.ok(it.state.list("jobStatuses")) }
        val screen = openJob(turned = true)
        val statuses = screen.findViewById<RecyclerView>(R.id.statusRecyclerView)
        // Row 2 of the seed's statuses is the one that cancels the job.
        until { statuses.row(2) != null }

        statuses.row(2)!!.performClick()

        until { screen.isFinishing }
        // The held list is released only after the screen has finished, and the cancel result must
        // survive its arrival.
        reload.countDown()
        StartHost.idleUntil(2000) { false }
        assertEquals(JobActivity.RESULT_JOB_CANCELLED, shadowOf(screen).resultCode)
    }

    @Test
    fun aStatusThatKeepsTheJobOpenShowsAsCurrentOnceChosen() {
        // A status with workflow_role 0 and index 3, shown as row 3.
        server.state().list("jobStatuses").add(JsonParser.parseString("""{"id": 4, "name": "On the way", "color": "#FB8C00", "workflow_role": 0, "index": 3}"""))
        val screen = openJob()
        val statuses = screen.findViewById<RecyclerView>(R.id.statusRecyclerView)
        until { statuses.row(3)?.let { "On the way" in texts(it) } == true }

        statuses.row(3)!!.performClick()

        // Once status 4 is on the server, one more second of idling shows that choosing it does
        // not close the screen.
        until { serverJob("Deliver boxes")!!.get("status").asLong == 4L }
        StartHost.idleUntil(1000) { false }
        assertFalse(screen.isFinishing)
        assertEquals("On the way", screen.text(R.id.current_status))
    }

    @Test
    fun theJobIsCompletedOnceItsFormIsFilledAtThePlaceAndTheServerGetsIt() {
        val screen = openJob()
        // A fresh fix with 5 m accuracy, because completing depends on the device being at the
        // job's place.
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = -12.0465; longitude = -77.0430; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(screen.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(gps)
        val statuses = screen.findViewById<RecyclerView>(R.id.statusRecyclerView)
        // Row 1 completes the job; while the form is unfilled the row says a form is missing, and
        // a tap must leave the screen open.
        until { statuses.row(1)?.let { "Fill 1 form(s) to complete the job" in texts(it) } == true }
        statuses.row(1)!!.performClick()
        StartHost.idleUntil(500) { false }
        assertFalse(screen.isFinishing)

        screen.findViewById<RecyclerView>(R.id.job_forms_list).row(0)!!.performClick()
        // Robolectric does not run the result exchange, so the form activity is built from the
        // recorded intent and its result is handed back with receiveResult.
        until { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult
        val form = Robolectric.buildActivity(FormActivity2::class.java, request.intent).setup().get()
        val answer = views(form.window.decorView)
        // The form has one text field and one button; single() fails if either count changes.
        answer.filterIsInstance<EditText>().single().setText("2 boxes")
        answer.filterIsInstance<Button>().single().performClick()
        shadowOf(screen).receiveResult(request.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        until { statuses.row(1)?.let { "Fill 1 form(s) to complete the job" !in texts(it) } == true && texts(screen.findViewById(R.id.job_forms_list)).contains("Filled") }
        // Offline from here on: completing must still finish the screen, and the form response
        // must reach the server only after the network returns.
        StartHost.network(validated = false)
        statuses.row(1)!!.performClick()

        until { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        StartHost.idleUntil(1500) { false }
        assertTrue(server.state().list("formResponses").isEmpty)
        StartHost.network(validated = true)
        // Status 2 is the completed state the server gets once back online.
        until { serverJob("Deliver boxes")!!.get("status").asLong == 2L }
        until { server.state().list("formResponses").singleOrNull()?.asJsonObject?.get("json")?.asString?.contains("2 boxes") == true }
    }

    @Test
    fun aNewJobWithItsRequiredFieldEmptyIsRefused() {
        val screen = newJob()
        screen.findViewById<EditText>(R.id.edtJobName).setText("Fix the gate")
        // The required marker of the seed's custom field shows once the schema arrives, so the
        // refusal below is due to that field.
        until { screen.boxes(R.id.custom_field_required_indicator)?.isShown == true }

        shadowOf(screen).clickMenuItem(R.id.action_create)

        // Refused with a message while the screen stays open.
        until { "Please fill the required fields" in texts(screen.window.decorView) }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aNewJobNeedsItsPlaceAndIsCreatedWithTwoItemsAndItsWholeNumber() {
        val screen = newJob()
        screen.findViewById<EditText>(R.id.edtJobName).setText("Fix the gate")
        // Waits for the place's textView7_required_indicator and the custom field's input before
        // typing into it.
        until { screen.findViewById<View>(R.id.textView7_required_indicator).isShown && screen.boxes(R.id.custom_field_value) != null }
        (screen.boxes(R.id.custom_field_value) as EditText).setText("3")

        screen.findViewById<View>(R.id.job_items_overview).performClick()
        until { screen.dialog("JobItemsDialogFragment")?.view != null }
        val itemsDialog = screen.dialog("JobItemsDialogFragment")!!
        // For each item: add it from the dialog's toolbar, pick the first product found, type the
        // name and quantity, save, and wait for the item dialog to close before the next item.
        listOf("Hinge" to "2", "Lock" to "1").forEach { (name, quantity) ->
            itemsDialog.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add, 0)
            until { screen.dialog("JobItemSearchProductDialogFragment")?.dialog?.isShowing == true }
            (screen.dialog("JobItemSearchProductDialogFragment")!!.dialog as AlertDialog).listView.performItemClick(null, 0, 0)
            until { screen.dialog("NewItemFragment")?.view != null }
            val item = screen.dialog("NewItemFragment")!!.requireView()
            item.findViewById<EditText>(R.id.item_description).setText(name)
            item.findViewById<EditText>(R.id.item_quantity).setText(quantity)
            item.findViewById<View>(R.id.item_save_button).performClick()
            until { screen.dialog("NewItemFragment") == null }
        }
        itemsDialog.dismiss()
        // The quantities add up: 2 + 1 gives "3 items".
        assertEquals("3 items", screen.text(R.id.job_items_overview_articles))

        shadowOf(screen).clickMenuItem(R.id.action_create)
        // Without a place the create is refused, and nothing reaches the local database.
        until { "Please select the job's place" in texts(screen.window.decorView) }
        assertFalse(screen.isFinishing)
        assertTrue(io { app.jobsData.db.jobsDao().search("Fix the gate") }.isEmpty())

        screen.findViewById<View>(R.id.selectPoiLayout).performClick()
        // Waits until the place picker lists North depot.
        until { (screen.dialog("select_poi")?.dialog as AlertDialog?)?.let { texts(it.window!!.decorView).contains("North depot") } == true }
        val picker = screen.dialog("select_poi")!!.dialog as AlertDialog
        views(picker.window!!.decorView).filterIsInstance<ListView>().single().performItemClick(null, 0, 0)
        until { screen.findViewById<View>(R.id.poiLayout).isShown }
        shadowOf(screen).clickMenuItem(R.id.action_create)

        until { screen.isFinishing }
        // The default of 0 would find no job, so a missing extra fails the test.
        val localId = shadowOf(screen).resultIntent.getLongExtra(NewJobActivity.EXTRA_JOB_LOCAL_ID, 0)
        val job = io { jobs.getJobByLocalId(localId)!! }
        assertEquals(listOf("Hinge", "Lock"), job.items.map { it.description })
        assertEquals(1L, job.poiId)
        until { serverJob("Fix the gate") != null }
        assertEquals(2, serverJob("Fix the gate")!!.getAsJsonArray("items").size())
        // The text typed as "3" reaches the server as the number 3; a string would print as "3"
        // with quotes.
        assertEquals("3", serverJob("Fix the gate")!!.getAsJsonObject("custom_fields").get("boxes").toString())
    }
}
