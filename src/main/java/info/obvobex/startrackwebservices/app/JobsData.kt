/*
 * Assembles the jobs and places repositories around the application's database and its current
 * Api. current() rebuilds the two server-bound job repositories whenever app.api returns a
 * different instance, so callers get repositories tied to the live session. The statuses and types
 * repositories reach them through lambdas for the same reason. Statuses and types are fetched from
 * the server into their tables and then read back from the database, so a failed fetch still
 * returns what was stored. The place repositories call app.api afresh on each request.
 */
package info.obvobex.startrackwebservices.app

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import info.obvobex.lib.auth.StsaPrefs
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.JobStatusEntity
import info.obvobex.startrackwebservices.db.JobStatusesDao
import info.obvobex.startrackwebservices.db.JobTypeDao
import info.obvobex.startrackwebservices.db.JobTypeEntity
import info.obvobex.startrackwebservices.db.UsersDao
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository
import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.jobs.models.JobJsonSchemaItem
import info.obvobex.lib.jobs.models.JobsJsonSchema
import info.obvobex.lib.jobs.repository.JobsJsonSchemaRepository
import info.obvobex.lib.jobs.repository.ProductsRepository
import info.obvobex.startrackwebservices.models.ReferencePoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.map
import timber.log.Timber

/**
 * The jobs data the Application hands to the jobs screens (JobsModule, PoisModule, AuthApiClient):
 * the database and the repositories, those that talk to the server made over the current session's
 * Api and made anew when the Application gets another one (other server, logout).
 */
class JobsData(private val app: StartrackApp) {
    /**
     * Lazy, so the database is opened on first use.
     */
    val db: AppDb by lazy { AppDb.getInstance(app) }
    private val prefs: SharedPreferences by lazy { app.getSharedPreferences("jobs", Context.MODE_PRIVATE) }
    private var api: Api? = null
    private lateinit var apiJobs: AppApiJobsRepository
    private lateinit var jobs: AppJobsRepository

    @Synchronized
    private fun <T> current(get: () -> T): T {
        val now = app.api
        if (now !== api) {
            api = now
            apiJobs = AppApiJobsRepository(now.server, now.okHttpClient, now.loginRepository)
            // jobs is built with apiJobs, so apiJobs must be created first.
            jobs = AppJobsRepository(app, prefs, Gson(), db.jobsDao(), db.pendingFormDao(), db.historyEventDao(), db.completedFormDao(), apiJobs)
        }
        // Evaluated inside the lock, so it reads the repositories just made for this Api.
        return get()
    }

    val apiJobsRepository: AppApiJobsRepository get() = current { apiJobs }
    val jobsRepository: AppJobsRepository get() = current { jobs }
    /**
     * The lambda resolves apiJobsRepository on each use, so a changed session is picked up even
     * though this repository is built only once.
     */
    val jobStatusesRepository: JobStatusesRepository by lazy { AppJobStatusesRepository(db.jobStatusesDao(), prefs) { apiJobsRepository } }
    val jobTypesRepository: JobTypesRepository by lazy { AppJobTypesRepository(db.jobTypeDao()) { apiJobsRepository } }
    val usersRepository: UsersRepository by lazy { AppUsersRepository(db.usersDao()) }
    val poiRepository = AppPoiRepository { app.api }
    val poiGroupRepository: PoiGroupRepository = AppPoiGroupRepository { app.api }
    val formsRepository: FormsRepository by lazy { AppFormsRepository({ app.api }, db.pendingFormDao(), db.completedFormDao()) }
    val jobsJsonSchemaRepository = object : JobsJsonSchemaRepository {
        /** Null when the server can't be reached. */
        override fun getJsonSchema(): JobsJsonSchema? = try {
            // runBlocking blocks the calling thread until the schema arrives. Any exception,
            // including a network failure, makes the result null.
            val schema = runBlocking { jobsRepository.getJobCustomFieldSchema() }
            // Copies each property's type, enum, maximum and maxLength into the jobs library's
            // item type.
            JobsJsonSchema(schema.properties.mapValues { with(it.value) { JobJsonSchemaItem(type, enum, maximum, maxLength) } }, schema.required, schema.sumNumericProperties)
        } catch (e: Exception) {
            Timber.w(e, "Job custom fields schema not fetched")
            null
        }
    }
    val productsRepository = object : ProductsRepository {
        // Each collection fetches the products again on the IO dispatcher and emits a single list.
        override val productsAsFlow: Flow<List<ApiProduct>> = flow { emit(apiJobsRepository.fetchProducts()) }.flowOn(Dispatchers.IO)
    }

    /** The signed-in user as the server's preferences name them; one with access to jobs may edit them. */
    val stsaPrefs: StsaPrefs get() = StsaPrefs(app.preferences?.userId, app.preferences?.jobsAccess == true)
}

/**
 * Parses an id column joined by commas. Non-numeric parts are dropped and null gives an empty
 * list; for example, "3, x,7" gives [3, 7].
 */
private fun String?.toIds(): List<Long> = this?.split(",")?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()

/** The statuses as last fetched from the server, kept in the database for when it can't be reached. */
class AppJobStatusesRepository(
    private val dao: JobStatusesDao,
    private val prefs: SharedPreferences,
    private val api: () -> AppApiJobsRepository,
) : JobStatusesRepository {
    override val jobStatuses: Flow<List<JobStatus>> get() = dao.getAllAsFlow().map { list -> list.map { it.toJobStatus() } }

    override fun getJobStatusesList(): MutableList<JobStatus> {
        try {
            val response = api().fetchStatuses()
            val statuses = response.data
            if (response.success && statuses != null) {
                // The table is replaced only on a successful response that carries data; otherwise
                // the stored statuses stay.
                dao.replaceAll(statuses.map {
                    JobStatusEntity(it.id, it.name ?: "", it.color ?: "", it.workflowRole, it.index,
                        it.jobTypeIds.joinToString(","), it.userGroupIds?.joinToString(",") ?: "")
                })
                // Saved together with the statuses, so isDisablePresetJobStatuses reflects the
                // last successful fetch.
                prefs.edit().putBoolean(PREF_DISABLE_PRESET, response.disablePresetStatuses).apply()
            }
        } catch (e: Exception) {
            Timber.w(e, "Job statuses not fetched")
        }
        // Read back from the table whether or not the fetch worked, so a failed fetch returns the
        // last stored statuses.
        return dao.getAll().mapTo(ArrayList()) { it.toJobStatus() }
    }

    override fun isDisablePresetJobStatuses() = prefs.getBoolean(PREF_DISABLE_PRESET, false)

    /** The first status, by index, that leaves a job still to do. */
    override fun getDefaultJobStatus(): JobStatus? = getJobStatusesList().sorted().firstOrNull { it.isPendingWorkFlow }

    // Reads only the database; no fetch is made.
    override fun getJobStatusById(id: Long) = dao.getById(id)?.toJobStatus()

    private fun JobStatusEntity.toJobStatus() =
        JobStatus(id, name, color, workflowRole, index, jobTypeIds.toIds(), userGroupIds.toIds())

    private companion object {
        const val PREF_DISABLE_PRESET = "jobs_disable_preset_statuses"
    }
}

class AppJobTypesRepository(private val dao: JobTypeDao, private val api: () -> AppApiJobsRepository) : JobTypesRepository {
    override val jobTypesAsFlow: Flow<List<JobType>> get() = dao.getAllAsFlow().map { list -> list.map { JobType(it.id, it.name) } }

    override fun getJobTypes(): List<JobType> {
        try {
            val response = api().fetchTypes()
            val types = response.data
            // Follows the same pattern as the statuses: the table is replaced only on a successful
            // response, and the result is then read from the table.
            if (response.success && types != null) dao.replaceAll(types.map { JobTypeEntity(it.id, it.name ?: "") })
        } catch (e: Exception) {
            Timber.w(e, "Job types not fetched")
        }
        return dao.getAll().map { JobType(it.id, it.name) }
    }
}

/** The users kept in the database. */
class AppUsersRepository(private val dao: UsersDao) : UsersRepository {
    override fun getUsersByIds(ids: List<Long>) =
        dao.getByIds(ids).map { User(it.id, it.name ?: it.username, it.pictureUrl, it.phone, it.mobile) }

    override fun getUser(id: Long) = getUsersByIds(listOf(id)).firstOrNull()

    /** Every user the job is assigned to, named where the table knows them and by the id elsewhere. */
    override fun getAssignedUsers(job: Job) = (job.assignedUserIds ?: listOfNotNull(job.assignedUserId)).let { ids ->
        val known = getUsersByIds(ids).associateBy { it.id }
        // assignedUserIds takes precedence over the single assignedUserId when it is set. An id
        // missing from the table becomes a user named by that id, so the result keeps one entry
        // per id, in the job's order.
        ids.map { known[it] ?: User(it, it.toString(), null, null, null) }
    }

    override fun getUsers() = dao.getAll().map { User(it.id, it.name ?: it.username, it.pictureUrl, it.phone, it.mobile) }
}

/** A job's POI, a place of the server (GET /api/poi/<id>). */
class AppPoiRepository(private val api: () -> Api) : PoiRepository, ApiPoiRepository {
    override fun getPoiById(id: Long?): Poi? {
        // Returns null when the id is null or no place is found.
        val place = api().getReferencePoint(id?.toString() ?: return null) ?: return null
        return place.toPoi()
    }

    /**
     * A failed search gives an empty list.
     */
    override fun searchPois(text: String): List<Poi> = api().getReferencePointsSearch(text)?.map { it.toPoi() } ?: emptyList()

    private fun ReferencePoint.toPoi() = Poi(id, name ?: "", latitude, longitude, groupID, radius = radius)
}

/** The place groups of the server. */
class AppPoiGroupRepository(private val api: () -> Api) : PoiGroupRepository {
    override fun getPoiGroupById(id: Long): PoiGroup? =
        api().getGeofenceGroups()?.firstOrNull { it.id == id }?.let { PoiGroup(it.id, it.name ?: "", it.color) }
}
