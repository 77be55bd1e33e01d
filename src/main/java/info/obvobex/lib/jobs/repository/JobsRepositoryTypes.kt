package info.obvobex.lib.jobs.repository

import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.JobsJsonSchema
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup
import kotlinx.coroutines.flow.Flow
import org.joda.time.DateTimeZone
import org.joda.time.Interval

/** What the Application supplies to the jobs screens. */
interface JobsModule {
    val jobsRepository: JobsRepository
    val apiJobsRepository: ApiJobsRepository
    val jobStatusesRepository: JobStatusesRepository
    val jobTypesRepository: JobTypesRepository
    /**
     * May be null. The users dialog then lists no users.
     */
    val usersRepository: UsersRepository?
    val jobsJsonSchemaRepository: JobsJsonSchemaRepository
    val productsRepository: ProductsRepository
}

/** The JSON schema of the jobs' custom fields. */
interface JobsJsonSchemaRepository {
    fun getJsonSchema(): JobsJsonSchema?
}

/** The client's product catalogue, from which job items are picked. */
interface ProductsRepository {
    val productsAsFlow: Flow<List<ApiProduct>>
}

/** The job statuses; the blocking calls run off the main thread. */
interface JobStatusesRepository {
    val jobStatuses: Flow<List<JobStatus>>
    fun getJobStatusesList(): MutableList<JobStatus>
    fun isDisablePresetJobStatuses(): Boolean
    fun getDefaultJobStatus(): JobStatus?
    fun getJobStatusById(id: Long): JobStatus?
}

interface JobTypesRepository {
    val jobTypesAsFlow: Flow<List<JobType>>
    fun getJobTypes(): List<JobType>
}

interface UsersRepository {
    fun getUsersByIds(ids: List<Long>): List<User>
    fun getUser(id: Long): User?
    fun getAssignedUsers(job: Job): List<User>?
    fun getUsers(): List<User>
}

sealed class UpdateJobStatusResult {
    object Success : UpdateJobStatusResult()
    object Failed : UpdateJobStatusResult()
    object JobNotFound : UpdateJobStatusResult()
}

data class EditJobResult(
    val result: Result,
    val job: Job? = null,
    val poi: LibraryPoi? = null,
    val poiGroup: LibraryPoiGroup? = null,
) {
    /**
     * Only the two error results count as errors. Both SUCCESS values give false.
     */
    val isError: Boolean get() = result == Result.ERROR_JOB_WITH_SAME_NAME || result == Result.ERROR_JOB_INTERSECTION

    enum class Result { SUCCESS_CREATE, SUCCESS_EDIT, ERROR_JOB_WITH_SAME_NAME, ERROR_JOB_INTERSECTION }
}

/**
 * The first job, other than the one with excludeLocalId, whose start-to-end time overlaps the period
 * (both read in UTC, as the period is built) and which shares a user with it.
 */
fun findConflictingJobs(jobs: List<Job>, excludeLocalId: Long, period: Interval, userId: Long?, userIds: List<Long>?): Job? {
    // userIds wins whenever it is set, even when empty. Otherwise the single userId is used. With
    // neither, the list is empty and no job can conflict.
    val users = userIds ?: listOfNotNull(userId)
    return jobs.firstOrNull { job ->
        val start = job.startDateTime ?: return@firstOrNull false
        val end = job.endDateTime ?: return@firstOrNull false
        // The job's users follow the same rule: assignedUserIds first, else assignedUserId.
        val jobUsers = job.assignedUserIds ?: listOfNotNull(job.assignedUserId)
        // The comparisons are strict, so touching ends do not overlap. For example, a job from
        // 9:00 to 10:00 does not conflict with a period from 10:00 to 11:00.
        job.localId != excludeLocalId && jobUsers.any { it in users } &&
            start.toDateTime(DateTimeZone.UTC).isBefore(period.end) && period.start.isBefore(end.toDateTime(DateTimeZone.UTC))
    }
}
