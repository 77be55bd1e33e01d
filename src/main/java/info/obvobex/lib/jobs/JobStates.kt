package info.obvobex.lib.jobs

import android.location.Location
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult
import info.obvobex.lib.pois.models.Poi
import org.joda.time.LocalDateTime

/** What the job screen shows; it starts loading, before any job is there. */
data class JobState(
    val loading: Boolean = true,
    val job: Job? = null,
    val error: String? = null,
    val assignedUsers: String? = null,
    val poi: Poi? = null,
    val poiColor: String? = null,
    val forms: List<FormPair> = emptyList(),
    val location: Location? = null,
)

/**
 * The status picker's state. Completion starts blocked as GettingLocation, so no completing status
 * can be chosen before a location is known.
 */
data class JobStatusState(
    val loading: Boolean = false,
    val status: Long? = null,
    val lastStatusChangeDate: LocalDateTime? = null,
    val jobStatuses: List<JobStatus> = emptyList(),
    val isPresetStatusesDisabled: Boolean = false,
    val completionStatusesState: CompletionStatusesState = CompletionStatusesState.GettingLocation,
)

/** Whether a status that completes the job may be chosen now, and if not, why. */
sealed class CompletionStatusesState {
    object Enabled : CompletionStatusesState()
    object GettingLocation : CompletionStatusesState()
    class OutsidePoi(val poiName: String) : CompletionStatusesState()
    /**
     * count is the number of the job's forms still to fill, shown in the blocked row's text.
     */
    class FormsNotFilled(val count: Int) : CompletionStatusesState()
}

/**
 * A status change that was tried, with the status the job had before it (null when it had none).
 */
data class UpdateEvent(
    val updateJobStatusResult: UpdateJobStatusResult,
    val job: Job,
    val jobStatus: JobStatus,
    val previousJobStatusId: Long?,
)

/** A form of the job and its draft or filled copy on the device, if any. */
class FormPair(val formSummary: FormSummaryDAO?, val pendingForm: PendingFormOfJob?)

enum class ShakeableErrorState { SHOW, HIDE, SHOW_OR_SHAKE }
