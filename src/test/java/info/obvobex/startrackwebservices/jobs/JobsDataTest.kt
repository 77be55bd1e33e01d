/*
 * Robolectric tests of the jobs repository, its Room database and the upload of changes to a test
 * server seeded from jobs-seed.json. Before each test, logIn starts the server, logs in as user
 * 21, loads the preferences and marks the network validated. After it, tearDown stops the server
 * and drops the jobs singletons, so the next test builds its own. Room and network calls run on
 * Dispatchers.IO through io(). Work done in the background is awaited with until(), and each
 * result is checked both in the local DAO and in server.state().
 */
package info.obvobex.startrackwebservices.jobs

import android.location.Location
import androidx.room.Room
import info.obvobex.lib.jobs.JobPrefs
import info.obvobex.lib.jobs.toJobPrefs
import info.obvobex.lib.jobs.models.Job
import info.obvobex.startrackwebservices.StartHost
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.toJobEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer

/** The jobs data against the stand-in server (jobs-seed.json), logged in as its user 21. */
@RunWith(RobolectricTestRunner::class)
class JobsDataTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp
    /**
     * Getters, so every access goes through app.jobsData as it stands, including after the
     * singletons are dropped.
     */
    private val jobs get() = app.jobsData.jobsRepository
    private val dao get() = app.jobsData.db.jobsDao()

    /** Room answers off the main thread only. */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Before
    fun logIn() {
        server = StartHost.standIn("/jobs-seed.json")
        // Login has to come before the preferences request.
        io { app.api.login() }
        app.preferences = io { app.api.preferences }
        // Tests start online; aJobCreatedOfflineStaysPendingAndIsSentWhenTheNetworkIsBack switches
        // this off for itself.
        StartHost.network(validated = true)
    }

    @After
    fun tearDown() {
        StartHost.stop(server)
        // Without this, the next test would reuse repositories built for this test's server.
        StartHost.dropJobsSingletons()
    }

    /**
     * The server's record of a job, or null when it has none; callers apply !! where it must
     * exist.
     */
    private fun serverJob(id: Long) = server.state().find("jobs", "id", id.toString())

    /** Runs what is due on the main looper (WorkManager's timers) until the condition holds. */
    private fun until(condition: () -> Boolean) = assertTrue(StartHost.idleUntil(done = condition))

    @Test
    fun refreshFillsTheDatabaseWithTheUsersJobsAndDropsTheOnesNoLongerAssigned() = io {
        jobs.fetchFromNetworkAndUpdate()

        // Looked up by the server's id, not by the local one.
        val job = jobs.getJobByServerId(11)!!
        assertEquals("Deliver boxes", job.objective)
        assertEquals(listOf(21L), job.assignedUserIds)
        assertEquals("Box", job.items.single().description)
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 10 and
        // 10.00 would differ.
        assertEquals(0, job.items.single().unitPrice!!.compareTo(10.toBigDecimal()))
        assertTrue(jobs.getJobByServerId(12) != null)
        // Job 13 is assigned to another user, so the refresh never stores it.
        assertNull("another user's job", jobs.getJobByServerId(13))

        // Job 12 is removed on the server only, so the next refresh finds it no longer assigned.
        server.state().list("jobs").remove(serverJob(12))
        jobs.fetchFromNetworkAndUpdate()
        assertNull(jobs.getJobByServerId(12))
        // Job 11 keeps its local id, so a refresh updates the stored row in place.
        assertEquals(job.localId, jobs.getJobByServerId(11)!!.localId)
    }

    @Test
    fun aStatusChangeIsStoredWithItsLocationAndThenSentByTheUploadWorker() {
        io { jobs.fetchFromNetworkAndUpdate() }
        // The first status the repository marks as completing a job.
        val completed = io { app.jobStatusesRepository.getJobStatusesList().first { it.isCompletionWorkFlow } }
        val here = Location("gps").apply { latitude = -34.6; longitude = -58.4 }

        // No extra data for the change, just the location.
        val result = io { jobs.storeJob(jobs.getJobByServerId(11)!!, completed, emptyList(), here) }

        assertEquals(info.obvobex.lib.jobs.repository.UpdateJobStatusResult.Success, result)
        val stored = io { jobs.getJobByServerId(11)!! }
        // Status 2 is the completing status that was stored; closing also sets closedDateTime.
        assertEquals(2L, stored.status)
        assertEquals(-34.6, stored.latestLocation!!.latitude, 1e-9)
        assertTrue(stored.closedDateTime != null)
        // pendingUpdate stays true until the upload worker has sent the change; the loop runs the
        // looper for it.
        until { io { !dao.getJobById(11)!!.pendingUpdate } }
        assertEquals(2L, serverJob(11)!!.get("status").asLong)
        assertEquals(-58.4, serverJob(11)!!.get("longitude").asDouble, 1e-9)
    }

    @Test
    fun aJobCreatedOfflineStaysPendingAndIsSentWhenTheNetworkIsBack() {
        StartHost.network(validated = false)
        // localId 0 marks a new row.
        val job = Job(localId = 0, status = 1, objective = "Pick up keys", assignedUserIds = listOf(21L))

        val localId = io { jobs.insert(job) }

        // The condition never holds, so this runs 1.5 s of background work while offline.
        StartHost.idleUntil(1500) { false }
        // No create request was sent while the network was not validated.
        assertFalse(server.requests().any { it.contains("cmd=create") })
        assertTrue(io { dao.getJobByLocalId(localId)!!.pendingUpdate })
        StartHost.network(validated = true)
        // The job has a server id only once its create request has gone through.
        until { io { dao.getJobByLocalId(localId)!!.id != null } }
        val sent = io { dao.getJobByLocalId(localId)!! }
        assertFalse(sent.pendingUpdate)
        assertEquals("Pick up keys", serverJob(sent.id!!)!!.get("objective").asString)
        // The user the job was assigned to reaches the server's user_ids.
        assertEquals(21L, serverJob(sent.id!!)!!.getAsJsonArray("user_ids")[0].asLong)
    }

    @Test
    fun aJobTheServerRefusesIsLeftOutOfTheListsAsARetryError() {
        // Reads only the first value the flow emits, so each call sees the database as it is at
        // that moment.
        val listed = { io { jobs.getJobsWithoutDateAndWithoutRetryErrors().first().map { it.objective } } }
        // 409 is HTTP Conflict; the create request for the job below gets it.
        server.failNextWith(409)

        val localId = io { jobs.insert(Job(localId = 0, status = 1, objective = "Duplicate order")) }

        // The job drops out of the list once the refusal is stored as a retry error.
        until { "Duplicate order" !in listed() }
        assertTrue(server.requests().any { it.contains("cmd=create") })
        // The refused job never receives a server id.
        assertNull(io { dao.getJobByLocalId(localId)!!.id })
    }

    @Test
    fun thePreferencesBecomeJobPrefs() {
        val prefs = io { jobs.fetchJobPreferences()!!.toJobPrefs() }

        // The two fields come from the server's preferences in the seed.
        assertEquals(JobPrefs(poiIdRequired = true, itemWeightVisible = false), prefs)
    }

    @Test
    fun aVersion6DatabaseMigratesTo7KeepingItsJobs() {
        // The file AppDb.getInstance opens later; with another name the migration would never see
        // this data.
        val name = "stsa_supervisor.db"
        // Built at the current schema with main-thread queries allowed, so the old job is written
        // synchronously.
        Room.databaseBuilder(app, AppDb::class.java, name).allowMainThreadQueries().build().apply {
            jobsDao().insertSingle(Job(localId = 0, status = 1, objective = "Old job").toJobEntity(false))
            close()
        }
        // as version 6 left it: no Product table
        app.openOrCreateDatabase(name, 0, null).apply {
            execSQL("DROP TABLE Product")
            version = 6
            close()
        }

        // Opening the file at version 6 makes Room run the 6 to 7 migration.
        val db = AppDb.getInstance(app)

        assertEquals("Old job", io { db.jobsDao().search("Old").single().objective })
        // COUNT(*) always returns one row, so moveToFirst is true once the table exists; the query
        // throws when it is missing.
        io { db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM Product").use { assertTrue(it.moveToFirst()) } }
    }
}
