package info.obvobex.startrackwebservices.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/*
 * The tables of AppDb. Where a migration creates a table, the columns are the ones it creates (names,
 * types, nullability); lists, maps and dates are kept as text or epoch milliseconds and converted in
 * JobMappers.kt.
 */

@Entity
data class VehicleTagEntity(@PrimaryKey val id: Long, val name: String, val vehicleCount: Int)

/** A job as stored on the device; `id` is the server's id, null until the server has the job. */
@Entity(indices = [Index(value = ["id"], unique = true)])
data class JobEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val id: Long?,
    val clientId: Long = 0,
    val creationDateTime: Long?,
    val objective: String,
    val description: String?,
    val createdBy: Long,
    val status: Long,
    /** JSON array of user ids. */
    val assignedUserIds: String?,
    /** yyyy-MM-dd */
    val startDay: String?,
    val startDateTime: Long?,
    val endDateTime: Long?,
    val poiId: Long?,
    val localPoiId: Long?,
    val address: String?,
    val contactName: String?,
    val contactEmail: String?,
    val phoneNumber: String?,
    /** JSON array of form ids. */
    val formIds: String?,
    val closedDateTime: Long?,
    val lastStatusChangeDate: Long?,
    /** "latitude,longitude,accuracy,time" of the fix the last status change was made at. */
    val latestLocation: String?,
    /** The row has changes the server does not have yet. */
    val pendingUpdate: Boolean,
    var historyEventId: Long,
    val jobTypeId: Long?,
    /** JSON object. */
    val customFields: String?,
    val recurrenceFrequency: Int?,
    val recurrenceInterval: Int?,
    val recurrenceEndDate: Long?,
    /** JSON array of epoch milliseconds. */
    val recurrenceExceptions: String?,
    /** JSON array of items. */
    val items: String?,
)

/**
 * workflowRole 2 is excluded by countNotCancelledInsidePeriodWithoutRetryErrors. The SAME query
 * treats a job with no status row as role 0.
 */
@Entity
data class JobStatusEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val color: String,
    val workflowRole: Int,
    val index: Int,
    /** Comma-separated ids; empty = every job type. */
    val jobTypeIds: String?,
    /** Comma-separated ids; empty = every user group. */
    val userGroupIds: String?,
)

/**
 * One step of the device's history: a job created (type 5) or a form filled for it (type 2). Its
 * status tells whether what it records reached the server.
 */
@Entity
data class HistoryEventEntity(
    @ColumnInfo(name = "timestamp") val createdAt: Long,
    val type: Int,
    /** The title shown for the event: the job's objective or the form's name. */
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "status") val historyStatus: Int = STATUS_PENDING,
    val extras: String? = null,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
) {
    // The values stored in the "status" column. The JOBS query in Daos.kt writes 3 literally, so
    // changing STATUS_ERROR means changing that query too.
    companion object {
        const val STATUS_SENT = 1
        /**
         * The default for every new event until its upload is settled.
         */
        const val STATUS_PENDING = 2
        /** The server refused it for good (SendResult FAIL_MANUAL): a retry error. */
        const val STATUS_ERROR = 3
    }
}

/**
 * timestamp orders a job's pending forms. Inserting with an existing id replaces the row.
 */
@Entity
data class PendingFormEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val responseId: Long,
    val formId: Long,
    val formTitle: String,
    val currentPage: Int,
    val responses: String,
    val localJobId: Long?,
    val customEventGUID: String?,
    val timestamp: Long,
    val completed: Boolean,
    val readyToSend: Boolean,
)

/**
 * groupIds is stored as plain text.
 */
@Entity
data class UserEntity(
    @PrimaryKey val id: Long,
    val name: String?,
    val username: String?,
    val email: String?,
    val pictureUrl: String?,
    val phone: String?,
    val mobile: String?,
    val groupIds: String?,
)

@Entity
data class JobTypeEntity(@PrimaryKey val id: Long, val name: String)

@Entity
data class PoiEntity(@PrimaryKey val id: Long, val name: String?)

@Entity
data class PoiGroupEntity(@PrimaryKey val id: Long, val name: String?)

@Entity
data class FormEntity(@PrimaryKey val id: Long, val title: String?)

/** A filled form, linked to the job and history event it was completed with. */
@Entity
data class CompletedFormEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val formId: Long,
    val localJobId: Long?,
    val historyEventId: Long?,
    val sent: Boolean,
)

@Entity
data class ComposedPictureResponseEntity(@PrimaryKey val id: Long, val response: String?)

/**
 * The table is named "Product", not after the class, so queries must use that name.
 */
@Entity(tableName = "Product")
data class ProductsEntity(
    @PrimaryKey val id: Long,
    val code: String?,
    val name: String?,
    val catalogId: Long,
    val catalogName: String,
    val categoryId: Long,
    val categoryName: String,
    val price: String,
    val description: String?,
    val pictureUrl: String?,
    val creationDatetimeIso: String,
    val deactivated: Boolean,
)
