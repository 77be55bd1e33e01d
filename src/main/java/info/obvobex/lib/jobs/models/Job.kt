/*
 * Holds the device-side job model with its items, recurrence, pending forms, types and users, and
 * converts between it and the server's ApiJob. The server uses epoch seconds and yyyy-MM-dd days.
 * toJob turns these into Joda local values, and toApiJob turns them back, both through epoch
 * milliseconds in the default time zone. A job from the server gets localId 0 until it is stored,
 * and one not yet on the server is sent with id 0. toApiJob omits a recurrence without frequency
 * and a creator of 0, and sends the assigned-user list or else the single assigned id.
 */
package info.obvobex.lib.jobs.models

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiRecurrence
import java.math.BigDecimal
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

/** A job as the jobs screens and repositories see it; `id` is the server's id, `localId` the device's. */
data class Job(
    val localId: Long,
    val id: Long? = null,
    val createdAt: LocalDateTime? = null,
    var status: Long,
    val objective: String,
    val description: String? = null,
    val startDay: LocalDate? = null,
    val startDateTime: LocalDateTime? = null,
    val endDateTime: LocalDateTime? = null,
    val poiId: Long? = null,
    val localPoiId: Long? = null,
    val address: String? = null,
    val contactName: String? = null,
    val contactEmail: String? = null,
    val contactPhone: String? = null,
    val formIds: List<Long> = emptyList(),
    val recurrence: Recurrence? = null,
    val jobTypeId: Long? = null,
    val customFields: Map<String, Any?>? = null,
    val assignedUserIds: List<Long>? = null,
    val assignedUserId: Long? = assignedUserIds?.firstOrNull(),
    val createdBy: Long = 0,
    val items: List<Item> = emptyList(),
    var closedDateTime: LocalDateTime? = null,
    var lastStatusChangeDate: LocalDateTime? = null,
    var latestLocation: Location? = null,
) {
    /** The server id of the recurring job this one repeats, or null if it does not repeat. */
    fun findOriginalJobId(): Long? = id.takeIf { recurrence?.frequency != null }
}

/**
 * A line of a job's items; every field may be null, and unitPrice goes by the JSON key unit_price.
 */
data class Item(
    val quantity: BigDecimal?,
    val description: String?,
    val volume: BigDecimal?,
    val weight: BigDecimal?,
    @SerializedName("unit_price") val unitPrice: BigDecimal?,
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes the five fields as text in a fixed order, with null written as null. A BigDecimal
     * keeps its exact value, since toBigDecimal parses toString's form, e.g. 1E+3, back to the
     * same number.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(quantity, description, volume, weight, unitPrice).forEach { dest.writeString(it?.toString()) }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Parcelable looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Item> {
            // Reads in the write order: quantity, description, volume, weight, unit price. A null
            // string stays null.
            override fun createFromParcel(p: Parcel) = Item(
                p.readString()?.toBigDecimal(), p.readString(), p.readString()?.toBigDecimal(),
                p.readString()?.toBigDecimal(), p.readString()?.toBigDecimal()
            )

            override fun newArray(size: Int) = arrayOfNulls<Item>(size)
        }
    }
}

/** Repeats every `interval` units of `frequency` until `endDate`; `exceptions` are the occurrences left out. */
data class Recurrence(
    val frequency: Int?,
    val interval: Int?,
    val endDate: LocalDateTime?,
    val exceptions: List<Long>?,
)

/** A form of a job being filled or filled on the device. */
data class PendingFormOfJob(
    val id: Long,
    val jobId: Long,
    val responseId: Long,
    val formId: Long,
    val formTitle: String,
    val currentPage: Int?,
    val responses: String,
    val timestamp: Long,
    val completed: Boolean,
)

enum class SortingOption { HOUR, CUSTOM }

data class JobType(val id: Long, val name: String?)

data class User(
    val id: Long,
    val name: String?,
    val pictureUrl: String?,
    val phone: String?,
    val mobile: String?,
)

/**
 * Places the local date-time in the default time zone and returns epoch milliseconds.
 */
fun LocalDateTime.toEpoch(): Long = toDateTime().millis

/**
 * Server seconds times 1000 give milliseconds, placed in the default time zone, e.g. 90 becomes
 * the instant at 90000 ms.
 */
private fun Long.secondsToDateTime() = LocalDateTime(this * 1000)

/** The server's job (times in epoch seconds) as a job not yet stored on the device. */
fun ApiJob.toJob(): Job = Job(
    localId = 0,
    id = id,
    createdAt = created_at?.secondsToDateTime(),
    status = status,
    objective = objective,
    description = description,
    startDay = start_date?.let { LocalDate.parse(it) },
    startDateTime = start_time?.secondsToDateTime(),
    endDateTime = end_time?.secondsToDateTime(),
    poiId = library_poi_id,
    address = address,
    contactName = contact_name,
    contactEmail = contact_email,
    contactPhone = contact_phone,
    formIds = form_ids ?: emptyList(),
    recurrence = recurrence?.let { Recurrence(it.frequency, it.interval, it.end_date?.secondsToDateTime(), it.exceptions) },
    jobTypeId = job_type_id,
    customFields = custom_fields,
    assignedUserIds = user_ids,
    createdBy = creator_user_id ?: 0,
    items = items ?: emptyList(),
    closedDateTime = closed_at?.secondsToDateTime(),
    lastStatusChangeDate = last_status_change?.secondsToDateTime(),
)

/**
 * Integer division drops the milliseconds, e.g. 90500 ms gives 90 s. A round trip through toJob
 * and back returns the same seconds only within one time zone.
 */
private fun LocalDateTime.toSeconds() = toEpoch() / 1000

/** The job as the server's jobs API takes it (a job the server doesn't have yet has id 0). */
fun Job.toApiJob(): ApiJob = ApiJob(
    id = id ?: 0,
    created_at = createdAt?.toSeconds(),
    status = status,
    objective = objective,
    description = description,
    start_date = startDay?.toString(),
    start_time = startDateTime?.toSeconds(),
    end_time = endDateTime?.toSeconds(),
    library_poi_id = poiId,
    address = address,
    contact_name = contactName,
    contact_email = contactEmail,
    contact_phone = contactPhone,
    form_ids = formIds,
    recurrence = recurrence?.takeIf { it.frequency != null }
        ?.let { ApiRecurrence(it.frequency, it.interval, it.endDate?.toSeconds(), it.exceptions) },
    job_type_id = jobTypeId,
    custom_fields = customFields,
    user_ids = assignedUserIds ?: listOfNotNull(assignedUserId),
    creator_user_id = createdBy.takeIf { it != 0L },
    items = items,
    closed_at = closedDateTime?.toSeconds(),
    last_status_change = lastStatusChangeDate?.toSeconds(),
    latitude = latestLocation?.latitude,
    longitude = latestLocation?.longitude,
)
