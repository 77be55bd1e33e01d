/*
 * Converts between the jobs library's Job and the JobEntity row. Lists, maps and items become JSON
 * text through one Gson instance, date-times become epoch milliseconds and come back as
 * LocalDateTime, the start day becomes yyyy-MM-dd text, and the last location becomes
 * comma-separated text. toJobEntity writes historyEventId 0, so storing an edited job must keep
 * the stored value, as JobsDao.updateJob and insertOrUpdate do.
 */
package info.obvobex.startrackwebservices.db

import android.location.Location
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.toEpoch
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

/** Numbers in untyped values (custom fields) come back as Long when whole, else Double. */
private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

/**
 * The reified TypeToken keeps the full generic type, so List<Long> yields Long elements. Null text
 * gives null, and malformed JSON makes Gson throw.
 */
private inline fun <reified T> String?.fromJson(): T? = this?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

/**
 * Joda builds the local date-time from the instant in the device's default time zone.
 */
private fun Long.toDateTime() = LocalDateTime(this)

/**
 * Field order must match what toLocation reads back: latitude, longitude, accuracy, time.
 */
private fun Location.toText() = "$latitude,$longitude,$accuracy,$time"

/**
 * "10.5,20.25,3.0,1000" gives latitude 10.5, longitude 20.25, accuracy 3.0 and time 1000; fewer
 * than four numbers gives null.
 */
private fun String.toLocation(): Location? {
    val parts = split(",").mapNotNull { it.toDoubleOrNull() }
    if (parts.size < 4) return null
    return Location("stored").apply {
        latitude = parts[0]
        longitude = parts[1]
        accuracy = parts[2].toFloat()
        // Time is parsed as a Double before becoming a Long, which stays exact for epoch
        // milliseconds.
        time = parts[3].toLong()
    }
}

/**
 * Null formIds and items columns become empty lists, while assigned users, custom fields and
 * recurrence exceptions stay null.
 */
fun JobEntity.toJob(): Job {
    val userIds = assignedUserIds.fromJson<List<Long>>()
    return Job(
        localId = localId,
        id = id,
        createdAt = creationDateTime?.toDateTime(),
        status = status,
        objective = objective,
        description = description,
        startDay = startDay?.let { LocalDate.parse(it) },
        startDateTime = startDateTime?.toDateTime(),
        endDateTime = endDateTime?.toDateTime(),
        poiId = poiId,
        localPoiId = localPoiId,
        address = address,
        contactName = contactName,
        contactEmail = contactEmail,
        contactPhone = phoneNumber,
        formIds = formIds.fromJson<List<Long>>() ?: emptyList(),
        recurrence = recurrenceFrequency?.let {
            // A recurrence exists only when a frequency is stored; its interval, end date and
            // exceptions may each be null.
            Recurrence(it, recurrenceInterval, recurrenceEndDate?.toDateTime(), recurrenceExceptions.fromJson<List<Long>>())
        },
        jobTypeId = jobTypeId,
        customFields = customFields.fromJson<Map<String, Any?>>(),
        assignedUserIds = userIds,
        createdBy = createdBy,
        items = items.fromJson<List<Item>>() ?: emptyList(),
        closedDateTime = closedDateTime?.toDateTime(),
        lastStatusChangeDate = lastStatusChangeDate?.toDateTime(),
        latestLocation = latestLocation?.toLocation(),
    )
}

/** The job as a row; the history event id is set when the row is first inserted. */
fun Job.toJobEntity(pendingUpdate: Boolean) = JobEntity(
    localId = localId,
    id = id,
    creationDateTime = createdAt?.toEpoch(),
    objective = objective,
    description = description,
    createdBy = createdBy,
    status = status,
    assignedUserIds = (assignedUserIds ?: listOfNotNull(assignedUserId)).let(gson::toJson),
    startDay = startDay?.toString(),
    startDateTime = startDateTime?.toEpoch(),
    endDateTime = endDateTime?.toEpoch(),
    poiId = poiId,
    localPoiId = localPoiId,
    address = address,
    contactName = contactName,
    contactEmail = contactEmail,
    phoneNumber = contactPhone,
    formIds = gson.toJson(formIds),
    closedDateTime = closedDateTime?.toEpoch(),
    lastStatusChangeDate = lastStatusChangeDate?.toEpoch(),
    latestLocation = latestLocation?.toText(),
    pendingUpdate = pendingUpdate,
    historyEventId = 0,
    jobTypeId = jobTypeId,
    customFields = customFields?.let(gson::toJson),
    recurrenceFrequency = recurrence?.frequency,
    recurrenceInterval = recurrence?.interval,
    recurrenceEndDate = recurrence?.endDate?.toEpoch(),
    recurrenceExceptions = recurrence?.exceptions?.let(gson::toJson),
    items = gson.toJson(items),
)
