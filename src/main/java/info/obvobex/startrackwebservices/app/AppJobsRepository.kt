/*
 * Implements JobsRepository on top of local database DAOs, SharedPreferences and an API
 * repository. Reads come from the DAOs and are mapped to Job models. Local writes (insert, update,
 * storeJob) run on Dispatchers.IO and then schedule a JobsUploadWorker upload for the job's local
 * id, but only when a row was actually written. fetchFromNetworkAndUpdate pulls the jobs assigned
 * to the user and merges them through updateJobs. SharedPreferences hold the sort options, the
 * custom job order, a cached custom-field schema and a last-update timestamp, while a search-text
 * state flow drives the debounced search results.
 */
package info.obvobex.startrackwebservices.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.apirepository.model.JobsPreferences
import info.obvobex.lib.jobs.FormResult
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult
import info.obvobex.startrackwebservices.db.CompletedFormDao
import info.obvobex.startrackwebservices.db.HistoryEventDao
import info.obvobex.startrackwebservices.db.HistoryEventEntity
import info.obvobex.startrackwebservices.db.JobsDao
import info.obvobex.startrackwebservices.db.PendingFormDao
import info.obvobex.startrackwebservices.db.toJob
import info.obvobex.startrackwebservices.db.toJobEntity
import info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository
import info.obvobex.startrackwebservices.services.JobsUploadWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.joda.time.LocalDateTime
import timber.log.Timber

/**
 * jobsDao, historyEventDao and completedFormsDao are internal rather than private, so other code
 * in the same module can reach them directly.
 */
class AppJobsRepository(
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    internal val jobsDao: JobsDao,
    private val pendingFormDao: PendingFormDao,
    internal val historyEventDao: HistoryEventDao,
    internal val completedFormsDao: CompletedFormDao,
    private val apiJobsRepository: AppApiJobsRepository
) : JobsRepository {
    /**
     * Holds the latest search text that getJobsFromSearchQuery observes; it starts empty, so a new
     * collector first runs a search for "" once the debounce window passes.
     */
    private val query = MutableStateFlow("")

    override fun getJobsWithoutDateAndWithoutRetryErrors(): Flow<List<Job>> {
        return jobsDao.getWithoutDateAndWithoutRetryErrors().toJobsListFlow()
    }

    override fun countJobsWithoutDateAndWithoutRetryErrors(): LiveData<Int> {
        return jobsDao.countWithoutDateAndWithoutRetryErrors()
    }

    override fun getJobsWithoutRetryErrors(start: String, end: String): Flow<List<Job>> {
        return jobsDao.getInsidePeriodWithoutRetryErrors(start, end).toJobsListFlow()
    }

    /**
     * Looks up by the server-side id, unlike getJobByLocalId, which uses the local row id; both
     * return null when no row matches.
     */
    override fun getJobByServerId(serverJobId: Long): Job? {
        return jobsDao.getJobById(serverJobId)?.toJob()
    }

    override fun getJobByLocalId(localJobId: Long): Job? {
        return jobsDao.getJobByLocalId(localJobId)?.toJob()
    }

    override suspend fun getAllOpenAndWithStartDateAndTime(): List<Job> {
        return jobsDao.getAllOpenAndWithStartDateAndTime().map { it.toJob() }
    }

    override suspend fun insert(job: Job): Long {
        val jobEntity = job.toJobEntity(true)
        return withContext(Dispatchers.IO) {
            // The history event is inserted first so its id can be stored on the job entity before
            // the job row itself is written.
            val eventId = historyEventDao.insert(
                HistoryEventEntity(
                    createdAt = System.currentTimeMillis(),
                    type = 5,
                    title = job.objective,
                    historyStatus = HistoryEventEntity.STATUS_PENDING
                )
            )
            jobEntity.historyEventId = eventId
            jobsDao.insertSingle(jobEntity)
        }.also { jobLocalId ->
            if (jobLocalId > 0) {
                JobsUploadWorker.scheduleJobsUpload(context, jobLocalId)
            }
        }
    }

    override suspend fun countSame(
        objective: String,
        workflowRole: Int,
        startDay: String,
        startTime: Long,
        jobLocalId: Long
    ): Int {
        return jobsDao.countSame(objective, workflowRole, startDay, startTime, jobLocalId)
    }

    override suspend fun countSameWithoutDate(objective: String, workflowRole: Int, jobLocalId: Long): Int {
        return jobsDao.countSameWithoutDate(objective, workflowRole, jobLocalId)
    }

    override suspend fun countSameWithoutTime(objective: String, workflowRole: Int, startDay: String, jobLocalId: Long): Int {
        return jobsDao.countSameWithoutTime(objective, workflowRole, startDay, jobLocalId)
    }
    /**
     * Keys 1 and 2 map to the today and tomorrow preferences; any other key, or a key with no
     * stored value, gives HOUR. A stored name that matches no SortingOption constant makes valueOf
     * throw IllegalArgumentException.
     */
    override fun lastSortingOptionForKey(key: Int): SortingOption {
        val sortingOptionName = when (key) {
            1 -> sharedPreferences.getString(PREF_JOBS_TODAY_SORTING, SortingOption.HOUR.name)
            2 -> sharedPreferences.getString(PREF_JOBS_TOMORROW_SORTING, SortingOption.HOUR.name)
            else -> SortingOption.HOUR.name
        }
        return SortingOption.valueOf(sortingOptionName ?: SortingOption.HOUR.name)
    }

    override fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption?) {
        val keyName = when (key) {
            1 -> PREF_JOBS_TODAY_SORTING
            2 -> PREF_JOBS_TOMORROW_SORTING
            else -> null
        }
        if (keyName != null) {
            // Passing a null option to putString removes the entry, so the next
            // lastSortingOptionForKey read falls back to HOUR; keys other than 1 and 2 are
            // ignored.
            sharedPreferences.edit().putString(keyName, sortingOption?.name)
                .apply()
        }
    }

    /**
     * The pendingUpdate flag is written into the entity, and an upload is scheduled for the
     * entity's localId only when at least one row changed.
     */
    override suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean): Int {
        val jobEntity = job.toJobEntity(pendingUpdate)
        return withContext(Dispatchers.IO) {
            jobsDao.updateJob(jobEntity)
        }.also { changedRows ->
            if (changedRows > 0)
                JobsUploadWorker.scheduleJobsUpload(context, jobEntity.localId)
        }
    }

    override suspend fun getJobsOrder(): Map<Long, Int> = withContext(Dispatchers.IO) {
        val prefValue =
            sharedPreferences.getString(PREF_JOBS_CUSTOM_ORDER, "{}")!!
        // A missing preference reads as "{}", which parses to an empty map; the TypeToken carries
        // the Long key type, so Gson converts the JSON's string keys back to Long.
        return@withContext if (prefValue.isNotEmpty()) gson.fromJson<Map<Long, Int>>(
            prefValue,
            object : TypeToken<Map<Long, Int>>() {}.type
        ) else hashMapOf(1L to 4)
    }

    override suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>) {
        withContext(Dispatchers.IO) {
            val json = gson.toJson(jobsIndex)
            // commit() writes synchronously on the IO dispatcher, so the order is persisted by the
            // time this suspend call returns, unlike the apply() calls elsewhere.
            sharedPreferences.edit().putString(PREF_JOBS_CUSTOM_ORDER, json).commit()
        }
    }

    /**
     * Recurrence exception rows are deleted before the upsert, and every incoming job is stored
     * with pendingUpdate false. With unassignJobs set, the ids returned by insertOrUpdate are
     * deleted in chunks; for example, 2500 ids become deletes of 999, 999 and 502.
     */
    override suspend fun updateJobs(jobs: List<Job>, unassignJobs: Boolean) {
        val exceptions = getRecurrenceExceptionIds(jobs)
        jobsDao.deleteByIds(exceptions)
        val jobEntities = jobs.map { it.toJobEntity(pendingUpdate = false) }
        val insertedJobEntities = jobsDao.insertOrUpdate(jobEntities)
        if (unassignJobs) {
            val jobIds = insertedJobEntities.mapNotNull {
                it.id
            }
            // Deleted in batches to keep the number of query arguments bounded
            val chunkedJobIds = jobIds.chunked(999)
            chunkedJobIds.forEach {
                jobsDao.deleteByIds(it)
            }
        }
    }

    /**
     * Only jobs that have both an original job id and a recurrence exception list contribute ids.
     * Each id is the source id plus an exception value, so source 1000 with exceptions [3, 7]
     * yields 1003 and 1007. flatten and distinct merge the lists and drop ids repeated across
     * jobs.
     */
    private fun getRecurrenceExceptionIds(jobs: List<Job>): List<Long> {
        return jobs.mapNotNull {
            val sourceId = it.findOriginalJobId()
            val exceptionDates = it.recurrence?.exceptions
            if (sourceId != null && exceptionDates != null) {
                sourceId.let { id ->
                    exceptionDates.map { date ->
                        id + date
                    }
                }

            } else {
                null
            }
        }.flatten().distinct()
    }

    override suspend fun fetchFromNetworkAndUpdate() {
        // A null response returns immediately and leaves local data untouched; otherwise the
        // fetched jobs are merged with unassignJobs set to true.
        val apiJobs = apiJobsRepository.fetchJobsAssignedToMe(0L) ?: return
        updateJobs(apiJobs.map { job ->
            Timber.i("Items: ${job.id} ${job.objective} ${job.items}")
            job.toJob()
        }, true)
    }

    override fun searchJobs(query: String) {
        // StateFlow ignores a value equal to the current one, so repeating the same query does not
        // run a new search.
        this.query.value = query
    }

    override fun getJobsFromSearchQuery(): Flow<List<Job>> {
        // Only the last query set within any 500 ms burst reaches the DAO search, and its results
        // are mapped to Job models.
        return query.debounce(500L).map { searchQuery ->
            jobsDao.search(searchQuery).map { it.toJob() }
        }
    }

    override suspend fun getPendingFormsOfJob(jobId: Long): List<PendingFormOfJob> {
        return pendingFormDao.getAllFromJob(jobId).map {
            it.toPendingFormOfJob(jobId)
        }
    }

    /**
     * flowOn applies only to the DAO flow upstream of it, so the mapping to PendingFormOfJob runs
     * in the collector's context.
     */
    override fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>> =
        pendingFormDao.getAllFromJobAsFlow(jobId).flowOn(Dispatchers.IO).map { pendingForms ->
            pendingForms.map { it.toPendingFormOfJob(jobId) }
        }

    override fun fetchJobPreferences(): JobsPreferences? {
        return apiJobsRepository.fetchJobPreferences()
    }

    /**
     * Fetches the schema on IO. On success with non-null data, it caches the schema in preferences
     * and returns it; otherwise it returns the cached copy, or an empty instance if nothing was
     * ever cached.
     */
    override suspend fun getJobCustomFieldSchema(): JobCustomFieldSchema {
        return withContext(Dispatchers.IO) {
            val fetchSchemaResult = apiJobsRepository.fetchCustomFieldsSchema()
            val schema = fetchSchemaResult.data

            return@withContext if (fetchSchemaResult.success && schema != null) {
                jobCustomFieldSchema = schema
                schema
            } else {
                jobCustomFieldSchema
            }
        }
    }

    /**
     * Backed by JSON in SharedPreferences: each read parses the stored string again, and each
     * write serializes and saves asynchronously with apply().
     */
    private var jobCustomFieldSchema: JobCustomFieldSchema
        get() {
            val schemaString = sharedPreferences.getString(PREF_JOB_CUSTOM_FIELD_SCHEMA, null)
                ?: return JobCustomFieldSchema.emptyInstance()
            return gson.fromJson(schemaString, JobCustomFieldSchema::class.java)
        }
        set(schema) {
            val json = gson.toJson(schema)
            sharedPreferences.edit().putString(PREF_JOB_CUSTOM_FIELD_SCHEMA, json).apply()
        }

    /**
     * After removal, getJobsOrder reads the "{}" default and returns an empty map.
     */
    fun resetJobsOrder() {
        sharedPreferences.edit().remove(PREF_JOBS_CUSTOM_ORDER).apply()
    }

    /**
     * Reads 0 when no timestamp has been stored.
     */
    var lastUpdateTimestamp: Long
        get() = sharedPreferences.getLong(PREF_JOBS_LAST_UPDATE_TIME, 0)
        set(timestamp) = sharedPreferences.edit().putLong(PREF_JOBS_LAST_UPDATE_TIME, timestamp).apply()

    override suspend fun lastChangedDate(): Long {
        return 0
    }

    /**
     * Mutates the passed job in place (timestamps, status, location) before persisting it through
     * update with pendingUpdate true, which also schedules an upload. The result is Success only
     * when that update changed at least one row, in both branches.
     */
    override suspend fun storeJob(
        job: Job,
        jobStatus: JobStatus,
        formResponseValues: List<FormResult>,
        location: Location?
    ): UpdateJobStatusResult {
        // One timestamp feeds both closedDateTime and lastStatusChangeDate, so an ending status
        // gives them identical values.
        val time = System.currentTimeMillis()
        if (jobStatus.isEndWorkFlow()) {
            job.closedDateTime = LocalDateTime(time)
        }
        job.lastStatusChangeDate = LocalDateTime(time)
        job.status = jobStatus.id
        job.latestLocation = location
        val rowsChanged = update(job = job, jobStatus = jobStatus, pendingUpdate = true)

        return if (jobStatus.isCompletionWorkFlow()) {
            if (rowsChanged > 0) {
                // Each form result gets its own history event, stamped with the form's timestamp,
                // and the completed form is then linked to the job's local id and that event id.
                formResponseValues.forEach { formResult ->
                    val formEvent = HistoryEventEntity(
                        createdAt = formResult.timestamp,
                        type = 2,
                        title = formResult.formName,
                    )
                    val eventId = withContext(Dispatchers.IO) {
                        historyEventDao.insert(formEvent)
                    }

                    withContext(Dispatchers.IO) {
                        completedFormsDao.setJobAndHistoryEvent(formResult.formId, job.localId, eventId)
                    }
                }
                // the forms are now the job's: an upload queued after the one above sends them
                JobsUploadWorker.scheduleJobsUpload(context, job.localId)
            }
            if (rowsChanged > 0) UpdateJobStatusResult.Success else UpdateJobStatusResult.Failed
        } else {
            // For a status that is not a completion workflow, sent completed forms are deleted
            // whether or not the job update changed any rows.
            withContext(Dispatchers.IO) {
                completedFormsDao.deleteSent()
            }
            if (rowsChanged > 0) UpdateJobStatusResult.Success else UpdateJobStatusResult.Failed
        }

    }

    override suspend fun countNotCancelledInsidePeriodWithoutErrors(start: String, end: String): Int {
        return jobsDao.countNotCancelledInsidePeriodWithoutRetryErrors(start, end)
    }

    /**
     * Switches to Dispatchers.IO explicitly, unlike countNotCancelledInsidePeriodWithoutErrors,
     * which runs in the caller's context.
     */
    override suspend fun countCompletedInsidePeriodWithoutErrors(
        start: String,
        end: String,
        completedJobStatusesIds: List<Int>
    ): Int = withContext(Dispatchers.IO) {
        jobsDao.countCompletedInsidePeriodWithoutRetryErrors(start, end, completedJobStatusesIds)
    }

    /**
     * These strings are the SharedPreferences keys; renaming one leaves the values stored under
     * the old name unread.
     */
    companion object {
        private const val PREF_JOBS_CUSTOM_ORDER = "jobs_custom_order"
        private const val PREF_JOBS_LAST_UPDATE_TIME = "jobs_last_update_time"
        private const val PREF_JOBS_TODAY_SORTING = "jobs_today_sorting_option"
        private const val PREF_JOBS_TOMORROW_SORTING = "jobs_tomorrow_sorting_option"
        private const val PREF_JOB_CUSTOM_FIELD_SCHEMA = "job_custom_field_schema"
    }

}
