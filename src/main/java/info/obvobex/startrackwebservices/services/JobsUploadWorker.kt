package info.obvobex.startrackwebservices.services

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import info.obvobex.apirepository.model.SendResult
import info.obvobex.lib.jobs.models.toApiJob
import info.obvobex.startrackwebservices.app.JobsData
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.HistoryEventEntity
import info.obvobex.startrackwebservices.db.toJob
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Sends one job's local changes to the server once the network is up: the answers of its completed
 * forms, then the job, created if the server doesn't have it yet, else updated. A failure the server
 * may get over (FAIL_BACKOFF, a form not sent) is tried again after a growing pause; a refusal
 * (FAIL_MANUAL) marks the job's history event as an error.
 */
class JobsUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val jobsData = (applicationContext as StartrackApp).jobsData
        val jobsDao = jobsData.db.jobsDao()
        val localId = inputData.getLong(KEY_LOCAL_JOB_ID, 0)
        // Forms go first. The job is not sent while one of its completed forms is unsent; the
        // whole work is retried instead.
        if (!sendCompletedForms(jobsData, localId)) return Result.retry()
        val job = jobsDao.getJobByLocalId(localId)
        // A job that is gone or has no pending change counts as done. This also ends a queued run
        // after an earlier one has sent the job.
        if (job == null || !job.pendingUpdate) return Result.success()
        val api = jobsData.apiJobsRepository
        val apiJob = job.toJob().toApiJob()
        val result = try {
            // With no server id yet, the server doesn't have the job, so it is created; otherwise
            // it is updated.
            if (job.id == null) api.createJob(apiJob) else api.updateJob(apiJob)
        } catch (e: Exception) {
            // no session could be had (e.g. the login failed): try again later
            Timber.w(e, "Job upload failed")
            SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        }
        return when (result.type) {
            SendResult.Type.SUCCESS -> {
                // After a create, the server's new id is read from result.message. A message that
                // is not a number stores null.
                jobsDao.setSent(localId, job.id ?: result.message.toLongOrNull())
                jobsData.db.historyEventDao().setStatus(job.historyEventId, HistoryEventEntity.STATUS_SENT)
                Result.success()
            }
            SendResult.Type.FAIL_BACKOFF -> Result.retry()
            SendResult.Type.FAIL_MANUAL -> {
                jobsData.db.historyEventDao().setStatus(job.historyEventId, HistoryEventEntity.STATUS_ERROR)
                // The job stays pendingUpdate, but this work is not retried. Only a new
                // scheduleJobsUpload sends it again.
                Result.failure()
            }
        }
    }

    /** Sends the answers of the job's completed forms not sent yet and marks them sent; false when one isn't. */
    private fun sendCompletedForms(jobsData: JobsData, localId: Long): Boolean {
        val api = (applicationContext as StartrackApp).api
        val answers = jobsData.db.pendingFormDao().getAllFromJob(localId)
        for (form in jobsData.db.completedFormDao().getUnsentOfJob(localId)) {
            // The newest pending answers for the form are sent. A form with none is skipped and
            // stays unsent without stopping the others.
            val json = answers.lastOrNull { it.formId == form.formId }?.responses ?: continue
            try {
                // A null from withLoginRetry counts as not sent. The loop stops here, and forms
                // already sent keep their mark.
                api.loginRepository.withLoginRetry { api.uploadCompletedForm(form.formId, json, null) } ?: return false
            } catch (e: Exception) {
                Timber.w(e, "Completed form upload failed")
                return false
            }
            // Forms are marked one at a time, so a retry sends only those still unsent.
            jobsData.db.completedFormDao().setSent(form.id)
        }
        return true
    }

    companion object {
        private const val KEY_LOCAL_JOB_ID = "local_job_id"

        /** Queues the upload of the job after any upload of it already queued. */
        fun scheduleJobsUpload(context: Context, localJobId: Long) {
            val request = OneTimeWorkRequest.Builder(JobsUploadWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(Data.Builder().putLong(KEY_LOCAL_JOB_ID, localJobId).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("jobs_upload_$localJobId", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
