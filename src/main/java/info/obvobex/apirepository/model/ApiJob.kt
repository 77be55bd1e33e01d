package info.obvobex.apirepository.model

import info.obvobex.lib.jobs.models.Item

/**
 * A job as the server's jobs API reads and writes it; the property names are the JSON keys. Times
 * are epoch seconds, `start_date` is yyyy-MM-dd.
 */
data class ApiJob(
    val id: Long = 0,
    val created_at: Long? = null,
    val status: Long = 0,
    val objective: String = "",
    val description: String? = null,
    val start_date: String? = null,
    val start_time: Long? = null,
    val end_time: Long? = null,
    val library_poi_id: Long? = null,
    val address: String? = null,
    val contact_name: String? = null,
    val contact_email: String? = null,
    val contact_phone: String? = null,
    val form_ids: List<Long>? = null,
    val recurrence: ApiRecurrence? = null,
    val job_type_id: Long? = null,
    val custom_fields: Map<String, Any?>? = null,
    val user_ids: List<Long>? = null,
    val creator_user_id: Long? = null,
    val items: List<Item>? = null,
    val closed_at: Long? = null,
    val last_status_change: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

/**
 * The repeat rule as the server sends it. end_date is in epoch seconds and exceptions lists the
 * occurrences left out. A null frequency means the job does not repeat, and Job.toApiJob sends no
 * recurrence at all in that case.
 */
data class ApiRecurrence(val frequency: Int?, val interval: Int?, val end_date: Long?, val exceptions: List<Long>?)
