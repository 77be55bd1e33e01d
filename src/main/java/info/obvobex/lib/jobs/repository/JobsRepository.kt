/*
 * Declares the storage contract for jobs and builds job creation and editing as default methods on
 * top of it. createJob and editJob run the same steps. First they reject a time overlap with an
 * open job, then they reject a duplicate objective at the same date and time. Only then do they
 * turn the form selection, day and times into a Job and persist it through insert or update. Each
 * failed check returns an EditJobResult error early, so nothing is written. The overlap check
 * reads the open jobs through getAllOpenAndWithStartDateAndTime, while the duplicate check picks
 * one of three count queries by which of date and time are known.
 */
package info.obvobex.lib.jobs.repository

import android.location.Location
import android.util.Log
import androidx.lifecycle.LiveData
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.apirepository.model.JobsPreferences
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.FormResult
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toEpoch
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup
import kotlinx.coroutines.flow.Flow
import org.joda.time.DateTimeZone
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

interface JobsRepository {

    /**
     * Returns ERROR_JOB_INTERSECTION with the clashing job, ERROR_JOB_WITH_SAME_NAME, or
     * SUCCESS_CREATE with the stored job, and only the success path writes anything. The overlap
     * check runs only when day, start time and end time are all given, so a job missing any of
     * them is never tested for overlap.
     */
    suspend fun createJob(
        assignedUserId: Long?, assignedUserIds: List<Long>?, jobObjective: String, jobDescription: String?, address: String?, contactName: String?,
        contactEmail: String?, phoneNumber: String?, localStartDay: LocalDate?, localStartTime: LocalTime?,
        localEndTime: LocalTime?, poi: LibraryPoi?, selectedForms: LiveData<ArrayList<FormSummaryDAO>?>,
        recurrence: Recurrence?, status: Long, jobTypeId: Long?, customFields: Map<String, Any?>?,
        items: List<Item>?
    ): EditJobResult {
        // 1- AVOID JOBS WITH THE SAME DATE AND TIME INTERSECTION
        if (localStartDay != null && localStartTime != null && localEndTime != null) {
            // No job id is excluded here, since the new job is not stored yet. If localEndTime is
            // before localStartTime, for example 09:00 to 08:00, building the Joda Interval throws
            // instead of returning an error result.
            val jobIntersected = findJobWithDateConflict(
                assignedUserId,
                assignedUserIds,
                localStartDay,
                localStartTime,
                localEndTime
            )
            if (jobIntersected != null) {
                return EditJobResult(EditJobResult.Result.ERROR_JOB_INTERSECTION, jobIntersected)
            }
        }

        // 2 - AVOID JOBS WITH THE SAME OBJECTIVE (NAME), DATE AND TIME
        val areValuesUnique = areValuesUnique(
            jobObjective,
            localStartDay,
            localStartTime
        )
        // Uniqueness is checked with the default local id 0. The check runs even when day or time
        // is missing, falling back to the date-only or objective-only count.
        if (!areValuesUnique) {
            return EditJobResult(EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME)
        }


        // mapping selectedForms to serverIds
        val formServerIds = ArrayList<Long>()
        // A null LiveData value gives an empty formIds list, and the value is read once, at this
        // point.
        selectedForms.value?.let { formSummaries ->
            formSummaries.forEach { form ->
                formServerIds.add(form.serverID)
            }
        }
        // Both date-times are anchored on the start day, so an end time such as 01:00 with a 23:00
        // start lands on the same day and before the start.
        val localStartDateTime = if (localStartTime != null && localStartDay != null) localStartDay.toLocalDateTime(localStartTime) else null
        // Here the end date-time also needs a start time, so a day and end time with no start time
        // leave it null.
        val localEndDateTime = if (localEndTime != null && localStartTime != null && localStartDay != null) {
            localStartDay.toLocalDateTime(localEndTime)
        } else {
            null
        }
        val libraryPoiServerId = poi?.serverId
        val libraryPoiLocalId = poi?.localId

        // createdAt comes from the device's default zone. The recurrence below is rebuilt field by
        // field, so a null recurrence argument still stores a Recurrence whose fields are all
        // null.
        val createdAt = LocalDateTime.now()
        // localId 0 is passed so that insert can assign the real id, which the returned job carries.
        val job = Job(
            localId = 0,
            createdAt = createdAt,
            status = status,
            objective = jobObjective,
            description = jobDescription,
            startDay = localStartDay,
            startDateTime = localStartDateTime,
            endDateTime = localEndDateTime,
            poiId = libraryPoiServerId,
            localPoiId = libraryPoiLocalId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            contactPhone = phoneNumber,
            formIds = formServerIds,
            recurrence = Recurrence(recurrence?.frequency, recurrence?.interval, recurrence?.endDate, recurrence?.exceptions),
            jobTypeId = jobTypeId,
            customFields = customFields,
            assignedUserIds = assignedUserIds,
            assignedUserId = assignedUserId,
            items = items ?: emptyList()
        )
        // The id returned by insert goes only into the copy returned to the caller, while the job
        // value itself keeps localId 0.
        val insertedJobId = insert(job)
        Log.v("DbJobsRepository", "Inserted job id=$insertedJobId")
        return EditJobResult(EditJobResult.Result.SUCCESS_CREATE, job.copy(localId = insertedJobId))
    }

    suspend fun updateJobs(jobs: List<Job>, unassignJobs: Boolean)

    /**
     * Runs the same checks as createJob, but passes the edited job's localId to both so the job
     * cannot conflict with or duplicate itself. Every editable field is replaced from the
     * arguments, so a null optional argument clears that field, while createdAt and localId are
     * kept by copy.
     */
    suspend fun editJob(
        assignedUserId: Long?, assignedUserIds: List<Long>?, job: Job, jobObjective: String, jobDescription: String?, address: String?, contactName: String?,
        contactEmail: String?, phoneNumber: String?, localStartDay: LocalDate?, localStartTime: LocalTime?,
        localEndTime: LocalTime?, poi: LibraryPoi?, poiGroup: LibraryPoiGroup?, selectedForms: LiveData<ArrayList<FormSummaryDAO>?>,
        recurrence: Recurrence?, status: Long, jobTypeId: Long?, customFields: Map<String, Any?>?, items: List<Item>?
    ): EditJobResult {
        // 1- AVOID JOBS WITH THE SAME DATE AND TIME INTERSECTION
        if (localStartDay != null && localStartTime != null && localEndTime != null) {
            val jobIntersected = findJobWithDateConflict(
                assignedUserId,
                assignedUserIds,
                localStartDay,
                localStartTime,
                localEndTime,
                job.localId
            )
            if (jobIntersected != null) {
                return EditJobResult(EditJobResult.Result.ERROR_JOB_INTERSECTION, jobIntersected)
            }
        }

        // 2 - AVOID JOBS WITH THE SAME OBJECTIVE (NAME), DATE AND TIME
        val areValuesUnique = areValuesUnique(
            jobObjective,
            localStartDay,
            localStartTime,
            job.localId
        )
        if (!areValuesUnique) {
            return EditJobResult(EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME)
        }

        // mapping selectedForms to serverIds
        val formServerIds = ArrayList<Long>()
        selectedForms.value?.let { formSummaries ->
            formSummaries.forEach { form ->
                formServerIds.add(form.serverID)
            }
        }
        val localStartDateTime = if (localStartTime != null && localStartDay != null) localStartDay.toLocalDateTime(localStartTime) else null
        // Unlike createJob, the end date-time here needs only the day and end time, so a job can
        // keep an end with no start.
        val localEndDateTime = if (localEndTime != null && localStartDay != null) {
            localStartDay.toLocalDateTime(localEndTime)
        } else {
            null
        }
        val libraryPoiServerId = poi?.serverId
        val libraryPoiLocalId = poi?.localId
        val newJob = job.copy(
            status = status,
            objective = jobObjective,
            description = jobDescription,
            startDay = localStartDay,
            startDateTime = localStartDateTime,
            endDateTime = localEndDateTime,
            poiId = libraryPoiServerId,
            localPoiId = libraryPoiLocalId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            contactPhone = phoneNumber,
            formIds = formServerIds,
            recurrence = Recurrence(recurrence?.frequency, recurrence?.interval, recurrence?.endDate, recurrence?.exceptions),
            jobTypeId = jobTypeId,
            customFields = customFields,
            assignedUserIds = assignedUserIds,
            assignedUserId = assignedUserId,
            items = items ?: emptyList()
        )

        // The job is saved with no status and pendingUpdate true. The returned row count is only
        // logged, so a count of zero still yields SUCCESS_EDIT.
        val jobsModified = update(newJob, null, true)
        Log.v("DbJobsRepository", "Updated job count=$jobsModified")
        return EditJobResult(EditJobResult.Result.SUCCESS_EDIT, newJob, poi, poiGroup)
    }

    fun searchJobs(query: String)
    fun getJobsFromSearchQuery(): Flow<List<Job>>
    fun getJobsWithoutRetryErrors(start: String, end: String): Flow<List<Job>>
    fun getJobsWithoutDateAndWithoutRetryErrors(): Flow<List<Job>>
    fun countJobsWithoutDateAndWithoutRetryErrors(): androidx.lifecycle.LiveData<Int>

    fun getJobByServerId(serverJobId: Long): Job?
    fun getJobByLocalId(localJobId: Long): Job?

    fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>>
    suspend fun getPendingFormsOfJob(jobId: Long): List<PendingFormOfJob>

    suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean = true): Int

    suspend fun lastChangedDate(): Long

    suspend fun fetchFromNetworkAndUpdate()

    suspend fun getJobsOrder(): Map<Long, Int>

    suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>)

    suspend fun storeJob(
        job: Job,
        jobStatus: JobStatus,
        formResponseValues: List<FormResult>,
        location: Location?
    ): UpdateJobStatusResult

    /**
     * Fetch job preferences
     */
    fun fetchJobPreferences(): JobsPreferences?

    suspend fun insert(job: Job): Long

    /**
     * Loaded in full on every overlap check, then filtered by findConflictingJobs against the new
     * period and the assigned users.
     */
    suspend fun getAllOpenAndWithStartDateAndTime(): List<Job>

    /**
     * Builds the requested period from wall-clock times on one day. It converts them in UTC so
     * both ends shift alike and no daylight-saving gap can reject a time. The default
     * openJobLocalId of -1 is used on create, while editJob passes the edited job's id.
     */
    private suspend fun findJobWithDateConflict(
        userId: Long?,
        assignedUserIds: List<Long>?,
        date: LocalDate,
        startTime: LocalTime,
        endTime: LocalTime,
        openJobLocalId: Long = -1L
    ): Job? {
        val newJobPeriod = Interval(date.toLocalDateTime(startTime).toDateTime(DateTimeZone.UTC), date.toLocalDateTime(endTime).toDateTime(DateTimeZone.UTC))
        val allOpenJobs = getAllOpenAndWithStartDateAndTime()
        return findConflictingJobs(allOpenJobs, openJobLocalId, newJobPeriod, userId, assignedUserIds)
    }

    /**
     * Returns true only when the chosen count finds no matching job for the WORKFLOW_PENDING role.
     * Date and time use countSame, date alone uses countSameWithoutTime, and no date uses
     * countSameWithoutDate even if a time is given, since toEpoch needs both. For example,
     * objective Survey with a date but null time formats the day as yyyy-MM-dd and calls
     * countSameWithoutTime.
     */
    private suspend fun areValuesUnique(objective: String, date: LocalDate?, time: LocalTime?, localId: Long = 0): Boolean {
        val dateStr = date?.toString("yyyy-MM-dd")
        val timeInMillis = if (time != null && date != null) {
            date.toLocalDateTime(time).toEpoch()
        } else {
            null
        }

        val result = when {
            dateStr != null && timeInMillis != null -> {
                countSame(objective, JobStatus.WORKFLOW_PENDING, dateStr, timeInMillis, localId)
            }
            dateStr != null -> {
                countSameWithoutTime(objective, JobStatus.WORKFLOW_PENDING, dateStr, localId)
            }
            else -> {
                countSameWithoutDate(objective, JobStatus.WORKFLOW_PENDING, localId)
            }
        }
        return result == 0
    }

    /**
     * areValuesUnique treats a result of 0 as unique. startDay is the yyyy-MM-dd string, and
     * startTime is the toEpoch value of the start date-time.
     */
    suspend fun countSame(objective: String, workflowRole: Int, startDay: String, startTime: Long, jobLocalId: Long): Int

    suspend fun countNotCancelledInsidePeriodWithoutErrors(start: String, end: String): Int

    suspend fun countCompletedInsidePeriodWithoutErrors(start: String, end: String, completedJobStatusesIds: List<Int>): Int

    suspend fun countSameWithoutTime(objective: String, workflowRole: Int, startDay: String, jobLocalId: Long): Int

    suspend fun countSameWithoutDate(objective: String, workflowRole: Int, jobLocalId: Long): Int

    fun lastSortingOptionForKey(key: Int): SortingOption?
    fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption?)

    suspend fun getJobCustomFieldSchema(): JobCustomFieldSchema
}
