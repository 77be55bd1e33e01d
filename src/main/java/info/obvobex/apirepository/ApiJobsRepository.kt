/*
 * Declares the job operations an implementation must supply: listing assigned jobs, fetching one
 * by id, creating, updating and reading job preferences.
 */
package info.obvobex.apirepository

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.JobsPreferences
import info.obvobex.apirepository.model.SendResult

interface ApiJobsRepository {

    /**
     * This is the only suspending member, and changedDate defaults to 0L.
     */
    suspend fun fetchJobsAssignedToMe(changedDate: Long = 0L): List<ApiJob>?

    fun fetchById(id: Long): ApiJob?

    fun createJob(job: ApiJob): SendResult?

    fun updateJob(job: ApiJob): SendResult?

    fun fetchJobPreferences(): JobsPreferences?
}
