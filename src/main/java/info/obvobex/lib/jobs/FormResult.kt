package info.obvobex.lib.jobs

/** A form filled for a job, handed over with the status change that completes the job. */
data class FormResult(val responseId: Long, val formName: String, val timestamp: Long, val formId: Long)
