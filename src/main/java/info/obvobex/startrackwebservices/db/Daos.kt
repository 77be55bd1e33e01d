/*
 * Room DAOs over AppDb's tables. The JOBS and SAME SQL fragments are spliced into several JobsDao
 * queries. JOBS keeps jobs with no linked history event (its status counts as 0), and SAME counts
 * other jobs like the one given. JobsDao's open methods combine generated queries inside
 * @Transaction, reading the stored row first so fields the caller's entity lacks are carried over.
 * The replaceAll methods clear and refill a lookup table in one transaction, so a failed insert
 * rolls back the delete.
 */
package info.obvobex.startrackwebservices.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/*
 * The DAOs of AppDb. "Without retry errors" leaves out the jobs whose last upload the server refused
 * for good (their history event has STATUS_ERROR, 3); "open" jobs are the ones not closed.
 */

private const val JOBS = "SELECT JobEntity.* FROM JobEntity LEFT JOIN HistoryEventEntity ON HistoryEventEntity.id = JobEntity.historyEventId WHERE IFNULL(HistoryEventEntity.status, 0) != 3"
/**
 * Counts other jobs (a different localId) with the same objective and the same workflow role of
 * their status; a status with no JobStatusEntity row counts as role 0. In SQL `objective = NULL`
 * is never true, so a null objective always counts 0.
 */
private const val SAME = "SELECT COUNT(*) FROM JobEntity LEFT JOIN JobStatusEntity ON JobStatusEntity.id = JobEntity.status WHERE objective = :objective AND IFNULL(workflowRole, 0) = :workflowRole AND localId != :jobLocalId"

@Dao
abstract class JobsDao {
    /**
     * JOBS ends inside a WHERE clause, so extra conditions are appended with AND.
     */
    @Query("$JOBS AND startDay IS NULL")
    abstract fun getWithoutDateAndWithoutRetryErrors(): Flow<List<JobEntity>>

    /**
     * Wrapped in a subquery so the same filter can be counted; the LiveData re-emits when Room
     * sees the queried tables change.
     */
    @Query("SELECT COUNT(*) FROM ($JOBS AND startDay IS NULL)")
    abstract fun countWithoutDateAndWithoutRetryErrors(): LiveData<Int>

    /** Jobs whose day (yyyy-MM-dd) is from start to end, both included. */
    @Query("$JOBS AND startDay BETWEEN :start AND :end")
    abstract fun getInsidePeriodWithoutRetryErrors(start: String, end: String): Flow<List<JobEntity>>

    /**
     * The id index is unique, so at most one row matches.
     */
    @Query("SELECT * FROM JobEntity WHERE id = :id")
    abstract fun getJobById(id: Long): JobEntity?

    @Query("SELECT * FROM JobEntity WHERE localId = :localId")
    abstract fun getJobByLocalId(localId: Long): JobEntity?

    @Query("SELECT * FROM JobEntity WHERE closedDateTime IS NULL AND startDateTime IS NOT NULL AND endDateTime IS NOT NULL")
    abstract fun getAllOpenAndWithStartDateAndTime(): List<JobEntity>

    /**
     * Returns the new row's id, which is its localId.
     */
    @Insert
    abstract fun insertSingle(job: JobEntity): Long

    /**
     * Room matches the row by primary key localId and returns the number of rows changed, 0 when
     * no row has that localId.
     */
    @Update
    abstract fun update(job: JobEntity): Int

    /** Writes the job's fields over its stored row (by local id), keeping the row's history event and client. */
    @Transaction
    open fun updateJob(job: JobEntity): Int {
        // When no row has this local id nothing is written and 0 is returned.
        val stored = getJobByLocalId(job.localId) ?: return 0
        // The entity from toJobEntity carries historyEventId 0 and the default clientId 0, so both
        // are taken from the stored row.
        return update(job.copy(clientId = stored.clientId, historyEventId = stored.historyEventId))
    }

    /**
     * startTime is compared with the stored startDateTime in epoch milliseconds.
     */
    @Query("$SAME AND startDay = :startDay AND startDateTime = :startTime")
    abstract fun countSame(objective: String?, workflowRole: Int, startDay: String, startTime: Long, jobLocalId: Long): Int

    @Query(SAME)
    abstract fun countSameWithoutDate(objective: String?, workflowRole: Int, jobLocalId: Long): Int

    @Query("$SAME AND startDay = :startDay")
    abstract fun countSameWithoutTime(objective: String?, workflowRole: Int, startDay: String, jobLocalId: Long): Int

    @Query("DELETE FROM JobEntity WHERE id IN (:ids)")
    abstract fun deleteByIds(ids: List<Long>)

    /**
     * Writes the server's jobs: new ones are inserted, known ones updated in place (keeping their
     * local id and history), except those with local changes not yet sent. Returns the stored jobs
     * the server sent before but not this time, with no local changes: the ones no longer assigned.
     */
    @Transaction
    open fun insertOrUpdate(jobs: List<JobEntity>): List<JobEntity> {
        for (job in jobs) {
            // A job with a null id, or an id not stored yet, is inserted as a new row.
            val stored = job.id?.let { getJobById(it) }
            when {
                stored == null -> insertSingle(job)
                // A stored job with pendingUpdate set is skipped, so local edits win over the
                // server's copy. Otherwise localId is copied so the update hits the stored row.
                !stored.pendingUpdate -> update(job.copy(localId = stored.localId, historyEventId = stored.historyEventId))
            }
        }
        // With sent jobs 1, 2 and 3 stored and the server sending 1 and 3, job 2 is returned. It
        // is returned, not deleted, and jobs never sent (null id) are never part of the result.
        return getSentJobsNotIn(jobs.mapNotNull { it.id })
    }

    @Query("SELECT * FROM JobEntity WHERE id IS NOT NULL AND pendingUpdate = 0 AND id NOT IN (:ids)")
    abstract fun getSentJobsNotIn(ids: List<Long>): List<JobEntity>

    /**
     * Substring match over objective, description or address; SQLite's LIKE ignores case for ASCII
     * letters only. Null columns never match, and jobs with no start time sort first.
     */
    @Query("SELECT * FROM JobEntity WHERE objective LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%' OR address LIKE '%' || :query || '%' ORDER BY startDateTime")
    abstract fun search(query: String): List<JobEntity>

    /**
     * Excludes jobs whose status has workflowRole 2; a job whose status has no JobStatusEntity row
     * is still counted.
     */
    @Query("SELECT COUNT(*) FROM ($JOBS AND startDay BETWEEN :start AND :end AND JobEntity.status NOT IN (SELECT id FROM JobStatusEntity WHERE workflowRole = 2))")
    abstract fun countNotCancelledInsidePeriodWithoutRetryErrors(start: String, end: String): Int

    /**
     * Which statuses count as completed is up to the caller's statusIds.
     */
    @Query("SELECT COUNT(*) FROM ($JOBS AND startDay BETWEEN :start AND :end AND JobEntity.status IN (:statusIds))")
    abstract fun countCompletedInsidePeriodWithoutRetryErrors(start: String, end: String, statusIds: List<Int>): Int

    /** The server has the job as stored: it gets the server's id and nothing is pending. */
    @Query("UPDATE JobEntity SET id = :serverId, pendingUpdate = 0 WHERE localId = :localId")
    abstract fun setSent(localId: Long, serverId: Long?)
}

@Dao
interface PendingFormDao {
    /**
     * Oldest first, by timestamp.
     */
    @Query("SELECT * FROM PendingFormEntity WHERE localJobId = :localJobId ORDER BY timestamp")
    fun getAllFromJob(localJobId: Long): List<PendingFormEntity>

    @Query("SELECT * FROM PendingFormEntity WHERE localJobId = :localJobId ORDER BY timestamp")
    fun getAllFromJobAsFlow(localJobId: Long): Flow<List<PendingFormEntity>>

    /**
     * With REPLACE, a form whose id already exists overwrites that row; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(form: PendingFormEntity): Long
}

@Dao
interface HistoryEventDao {
    @Insert
    fun insert(event: HistoryEventEntity): Long

    /**
     * Setting status 3 (STATUS_ERROR) removes the job from every JOBS-based query.
     */
    @Query("UPDATE HistoryEventEntity SET status = :status WHERE id = :id")
    fun setStatus(id: Long, status: Int)
}

@Dao
interface CompletedFormDao {
    /**
     * Only rows of this form not yet linked (null historyEventId) are linked, and every such row
     * gets the same job and event.
     */
    @Query("UPDATE CompletedFormEntity SET localJobId = :localJobId, historyEventId = :historyEventId WHERE formId = :formId AND historyEventId IS NULL")
    fun setJobAndHistoryEvent(formId: Long, localJobId: Long, historyEventId: Long)

    @Query("DELETE FROM CompletedFormEntity WHERE sent = 1")
    fun deleteSent()

    @Query("SELECT * FROM CompletedFormEntity WHERE localJobId = :localJobId AND sent = 0")
    fun getUnsentOfJob(localJobId: Long): List<CompletedFormEntity>

    @Query("UPDATE CompletedFormEntity SET sent = 1 WHERE id = :id")
    fun setSent(id: Long)

    @Insert
    fun insert(form: CompletedFormEntity): Long
}

@Dao
abstract class JobStatusesDao {
    /**
     * `index` is quoted because it is an SQL keyword.
     */
    @Query("SELECT * FROM JobStatusEntity ORDER BY `index`")
    abstract fun getAll(): List<JobStatusEntity>

    @Query("SELECT * FROM JobStatusEntity ORDER BY `index`")
    abstract fun getAllAsFlow(): Flow<List<JobStatusEntity>>

    @Query("SELECT * FROM JobStatusEntity WHERE id = :id")
    abstract fun getById(id: Long): JobStatusEntity?

    @Query("DELETE FROM JobStatusEntity")
    abstract fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(statuses: List<JobStatusEntity>)

    @Transaction
    open fun replaceAll(statuses: List<JobStatusEntity>) {
        // The delete comes first so statuses no longer sent by the server disappear; in one
        // transaction a failed insertAll restores the old rows.
        deleteAll()
        insertAll(statuses)
    }
}

@Dao
abstract class JobTypeDao {
    @Query("SELECT * FROM JobTypeEntity ORDER BY name")
    abstract fun getAll(): List<JobTypeEntity>

    @Query("SELECT * FROM JobTypeEntity ORDER BY name")
    abstract fun getAllAsFlow(): Flow<List<JobTypeEntity>>

    @Query("DELETE FROM JobTypeEntity")
    abstract fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(types: List<JobTypeEntity>)

    @Transaction
    open fun replaceAll(types: List<JobTypeEntity>) {
        deleteAll()
        insertAll(types)
    }
}

@Dao
interface UsersDao {
    /**
     * Ids with no stored user are simply absent from the result.
     */
    @Query("SELECT * FROM UserEntity WHERE id IN (:ids)")
    fun getByIds(ids: List<Long>): List<UserEntity>

    @Query("SELECT * FROM UserEntity ORDER BY name")
    fun getAll(): List<UserEntity>
}

@Dao
interface FormDao

@Dao
interface VehicleTagsDao

@Dao
interface PoiDao

@Dao
interface PoiGroupDao

@Dao
interface ComposedPictureResponseDao

@Dao
interface ProductsDao
