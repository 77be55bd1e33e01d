package info.obvobex.startrackwebservices.http.jobs

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.startrackwebservices.http.StsaApiResponse
import java.util.Calendar

/* The answers of the jobs API (JobsApiService) and the form fields a job is sent with. */

/** `{"success": true, "id": <new job's id>}` */
class CreateJobResponse(val id: Long? = null) : StsaApiResponse()

/** `{"success": true, "data": {"id": <job's id>}}` */
class EditJobResponse(val data: Data? = null) : StsaApiResponse() {
    class Data(val id: Long? = null)
}

class FetchJobResponse(val data: ApiJob? = null) : StsaApiResponse()

class FetchJobListResponse(val data: List<ApiJob>? = null) : StsaApiResponse()

class JobCustomFieldsSchemaResponse(val data: JobCustomFieldSchema? = null) : StsaApiResponse()

/** The statuses, and whether the preset ones (id up to 1023) are turned off for this client. */
class JobStatusesResponse(
    val data: List<JobStatus>? = null,
    @SerializedName("disable_preset_statuses") val disablePresetStatuses: Boolean = false,
) : StsaApiResponse()

class JobTypeListResponse(val data: List<JobType>? = null) : StsaApiResponse()

/** The server already has what was sent. */
class DuplicateResponseException : Exception()

/** A copy of this calendar at 00:00:00.000 of its day. */
fun Calendar.atMidnight(): Calendar = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * add carries into the year: 31 December plus 1 day is 1 January of the next year. The argument is
 * cloned and stays unchanged.
 */
fun addDays(cal: Calendar, days: Int): Calendar = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, days) }

/**
 * removeDays(cal, 3) is addDays(cal, -3).
 */
fun removeDays(cal: Calendar, days: Int): Calendar = addDays(cal, -days)

/**
 * The job as form fields: each non-null field under its JSON key, lists and objects as JSON. The id
 * is left out: the server gives it on create, and update sends it as its own field.
 */
fun ApiJob.toApiJobCreationRequest(): Map<String, String> =
    Gson().toJsonTree(this).asJsonObject.entrySet()
        .filter { it.key != "id" }
        .associate { (key, value) -> key to if (value.isJsonPrimitive) value.asString else value.toString() }

/**
 * An edit sends the same fields as a creation.
 */
fun ApiJob.toApiJobEdit(): Map<String, String> = toApiJobCreationRequest()
