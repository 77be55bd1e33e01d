/*
 * Converts database rows into the job library's models. A flow of job entity lists becomes a flow
 * of Job lists, and a pending form row gets the id of its job attached.
 */
package info.obvobex.startrackwebservices.app

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.startrackwebservices.db.JobEntity
import info.obvobex.startrackwebservices.db.PendingFormEntity
import info.obvobex.startrackwebservices.db.toJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each emitted list is converted whole, so an empty list stays empty.
 */
fun Flow<List<JobEntity>>.toJobsListFlow(): Flow<List<Job>> = map { jobs -> jobs.map { it.toJob() } }

/**
 * The job id comes from the caller, and every other field passes straight through.
 */
fun PendingFormEntity.toPendingFormOfJob(jobId: Long) =
    PendingFormOfJob(id, jobId, responseId, formId, formTitle, currentPage, responses, timestamp, completed)
