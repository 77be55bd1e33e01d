/*
 * Loads one job, from local storage or the network, into LiveData state for a job screen, along
 * with its selectable statuses, assigned user names, POI, form pairs and custom fields. Each load
 * method fetches on Dispatchers.IO and then writes to LiveData on the caller's coroutine context
 * through small copy-based update helpers. Once a job is loaded, a combined forms flow, and
 * location updates while a POI is set, re-run the completion check. That check decides whether
 * completion statuses are enabled, and updateJobStatus enforces it before storing the job and
 * announcing the result on updateEvent.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.apirepository.model.JobsPreferences
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.models.Event
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobJsonSchemaItem
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.utils.PoiUtils
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 2^30 is the largest power of two an Int holds, and mapCapacity uses it as the limit below which
 * dividing by 0.75 cannot overflow.
 */
private const val INT_MAX_POWER_OF_TWO = 1 shl 30

/**
 * Convenience method to get the most important prefs
 */
fun JobsPreferences.toJobPrefs() = JobPrefs (
    poiIdRequired = poiId?.preferences?.isRequired?.value ?: false,
    itemsVisible = items?.preferences?.isEnabled?.value ?: true,
    itemVolumeVisible = items?.subfields?.volume?.preferences?.isEnabled?.value ?: true,
    itemUnitPriceVisible = items?.subfields?.unitPrice?.preferences?.isEnabled?.value ?: true,
    itemWeightVisible = items?.subfields?.weight?.preferences?.isEnabled?.value ?: true,
)

/**
 * Maps every property key of the schema to its value in [customFields],
 * converted to a String. Boolean fields become [yesString] or [noString]
 * (a missing value counts as no); other fields without a value are left out.
 */
fun JobCustomFieldSchema.generateCustomFieldsWithDefaults(
    customFields: Map<String, Any?>,
    yesString: String,
    noString: String,
): Map<String, String> {
    // Dropping null results means the key is absent from the output rather than mapped to null,
    // and the LinkedHashMap keeps the schema's property order.
    return this.properties.mapValuesNotNull { (key, property) ->
        val value = customFields[key]
        if (property.type == "boolean") {
            // Only a real Boolean true counts as yes, so a value of the string "true" or the
            // number 1 becomes noString.
            if (value == true) yesString else noString
        } else {
            // A missing or null non-boolean value yields null, so that key is left out of the
            // result.
            value?.toString()
        }
    }
}

/**
 * Runs transform on every entry and puts each non-null result into destination under the same key,
 * replacing any value already stored there. It returns destination so the caller can use it
 * directly.
 */
inline fun <K, V : Any, R : Any, M : MutableMap<in K, in R>> Map<out K, V?>.mapValuesNotNullTo(
    destination: M,
    transform: (Map.Entry<K, V>) -> R?
): M {
    for (element in this) {
        transform(element as Map.Entry<K, V>)?.let { destination.put(element.key, it) }
    }
    return destination
}

inline fun <K, V : Any, R : Any> Map<out K, V>.mapValuesNotNull(
    transform: (Map.Entry<K, V>) -> R?
): Map<K, R> {
    // Sizing the map with mapCapacity(size) lets it take every entry without rehashing, even when
    // no transform result is dropped.
    return mapValuesNotNullTo(LinkedHashMap<K, R>(mapCapacity(size)), transform)
}

/**
 * Initial hash map capacity that holds [expectedSize] entries without resizing.
 */
fun mapCapacity(expectedSize: Int): Int = when {
    // Negative sizes are returned unchanged.
    expectedSize < 0 -> expectedSize
    // Sizes 0, 1 and 2 get one extra slot; for example 2 gives 3.
    expectedSize < 3 -> expectedSize + 1
    // Divides by the 0.75 default load factor and adds one; for example 6 gives 6 / 0.75 + 1 = 9.
    expectedSize < INT_MAX_POWER_OF_TWO -> ((expectedSize / 0.75F) + 1.0F).toInt()
    else -> Int.MAX_VALUE
}

/**
 * Every update helper copies the current LiveData value. The LiveData fields start with non-null
 * defaults, so those copies never hit null.
 */
class JobViewModel(
    private val jobsRepository: JobsRepository,
    private val apiJobsRepository: ApiJobsRepository,
    private val formsRepository: FormsRepository,
    private val jobTypesRepository: JobTypesRepository,
    private val poiRepository: PoiRepository,
    private val apiPoiRepository: ApiPoiRepository,
    private val poiGroupRepository: PoiGroupRepository,
    private val jobStatusesRepository: JobStatusesRepository,
    private val usersRepository: UsersRepository?,
    private val authApiClient: AuthApiClient?
) : ViewModel() {

    /**
     * Set to Event(true) only when storeFormResponse returns -1.
     */
    private val _showFormErrorToast: MutableLiveData<Event<Boolean>> = MutableLiveData()

    val showFormErrorToast: LiveData<Event<Boolean>> = _showFormErrorToast

    private val _customFieldsSum = MutableLiveData<BigDecimal?>()
    val customFieldsSum: LiveData<BigDecimal?> =_customFieldsSum

    private val _customFields = MutableLiveData<Map<String, String>>()
    val customFields: LiveData<Map<String, String>> =_customFields

    private val _state: MutableLiveData<JobState> = MutableLiveData(JobState())
    val state: LiveData<JobState> = _state

    private val _jobPrefs: MutableLiveData<JobPrefs> = MutableLiveData(JobPrefs())
    val jobPrefs: LiveData<JobPrefs> = _jobPrefs

    private val _statusesState: MutableLiveData<JobStatusState> = MutableLiveData(JobStatusState())
    val statusesState: LiveData<JobStatusState> = _statusesState

    /**
     * A Channel() with no capacity argument is a rendezvous channel, so send in updateJobStatus
     * suspends until a collector of updateEvent takes the event.
     */
    private val _updateEvent = Channel<UpdateEvent>()
    val updateEvent: Flow<UpdateEvent> = _updateEvent.receiveAsFlow()

    fun loadJobPreferences() {
        viewModelScope.launch {
            val jobPreferences = withContext(Dispatchers.IO) {
                apiJobsRepository.fetchJobPreferences()
            }
            // A null preferences response falls back to JobPrefs defaults, with poiIdRequired
            // false and every visibility flag true.
            val jobPrefs = jobPreferences?.toJobPrefs() ?: JobPrefs()

            _jobPrefs.value = jobPrefs
        }
    }

    fun loadJobFromNetwork(serverJobId: Long, userId: Long) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any exception in fetchJobFromNetwork becomes null, which loadJobResult turns
                // into the "Error loading job" state.
                fetchJobFromNetwork(serverJobId)
            }
            loadJobResult(result, userId)
        }
    }

    private suspend fun fetchStatusesAndPresetDisabledFlag(userId: Long): Pair<List<JobStatus>, Boolean> =
        withContext(Dispatchers.IO) {
            // Both reads run in one IO block, and the statuses list is sorted before the
            // selectability rules are applied.
            val statuses = jobStatusesRepository.getJobStatusesList().sorted()
            val preset = jobStatusesRepository.isDisablePresetJobStatuses()
            Pair(statuses, preset)
        }

    fun loadJobFromLocalStorage(localJobId: Long, userId: Long) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                fetchLocalJob(localJobId)
            }
            loadJobResult(result, userId)
        }
    }

    /**
     * Loads job, statuses and assigned users into view model local state. Calls [initFlows] with job
     * and fetches poi and poi group.
     */
    private suspend fun loadJobResult(result: Job?, userId: Long) {
        // Stopping here leaves forms, POI and statuses untouched, and no forms flow is started.
        if (result == null) {
            setToError(_state, "Error loading job")
            return
        }

        val (statuses, isPresetStatusesDisabled) =
            fetchStatusesAndPresetDisabledFlag(userId)

        val assignedUsers = resolveAssignedUsers(result)
        // User names are joined with ", ", and users without a name are skipped. With no resolved
        // users, the text is null.
        val assignedUsersText = if (assignedUsers.isNotEmpty()) {
            assignedUsers
                .mapNotNull { it.name }
                .joinToString(", ")
        } else null

        // fetchUserGroupIds returns null, so updateStatuses does not filter statuses by user
        // group.
        val userGroupIds = withContext(Dispatchers.IO) {
            fetchUserGroupIds(userId)
        }

        // The job is stored in _state before initFlows runs, because checkCompletion and
        // storeFormResponse read it from there. The POI is fetched last, so completion checks see
        // it only on a later form change or location update.
        updateJobAndAssignedUsers(_state, result, assignedUsersText)
        updateStatuses(_statusesState, result, statuses, isPresetStatusesDisabled, userGroupIds)
        initFlows(result)
        fetchPoiAndPoiGroup(result)
    }

    private suspend fun resolveAssignedUsers(result: Job): List<User> {
        val assignedUserIds = result.assignedUserIds.let {
            // Prefers the assignedUserIds list. If the list is null or empty it falls back to the
            // single assignedUserId; for example, an empty list with assignedUserId 7 gives [7].
            if (it.isNullOrEmpty())
                if (result.assignedUserId != null) {
                    listOf(result.assignedUserId)
                } else {
                    emptyList()
                }
            else
                it
        }
        return withContext(Dispatchers.IO) {
            // Without a usersRepository no users resolve, and the assigned-users text stays null.
            usersRepository?.getUsersByIds(assignedUserIds) ?: emptyList()
        }
    }

    private suspend fun fetchPoiAndPoiGroup(job: Job) {
        val (poi, poiGroup) = withContext(Dispatchers.IO) {
            fetchPoiAndGroup(job)
        }

        // updatePoi ignores a null POI, so a job without a POI keeps whatever POI the state
        // already had.
        updatePoi(_state, poi, poiGroup)
    }

    /**
     * Watches forms of job.
     */
    private fun initFlows(job: Job) {
        // combine emits only after both flows have produced a value, and then again on each change
        // of either. flowOn moves the upstream work to IO, while onEach runs in viewModelScope
        // until the view model is cleared.
        formsRepository.getSimplifiedFormsDefinitionsByIds(job.formIds)
            .combine(jobsRepository.getPendingFormsOfJobAsFlow(job.localId),
                pairFormsWithPendingForms()
            )
            .flowOn(Dispatchers.IO)
            .onEach {
                updateForms(_state, it)
                checkCompletion()
            }
            .launchIn(viewModelScope)
    }

    /**
     * Get job types.
     */
    suspend fun getJobTypes(): List<JobType> {
        // Suspends the caller while the job types are read on IO.
        return withContext(Dispatchers.IO) {
            jobTypesRepository.getJobTypes()
        }
    }

    fun storeForm(
        pendingFormId: Long,
        formId: Long,
        formName: String,
        responses: String,
        timestamp: Long,
    ) {
        viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                storeFormResponse(responses, formId, formName, timestamp, pendingFormId)
            }
            // -1 means either no job was in _state or the repository itself returned -1.
            if (response == -1L) {
                _showFormErrorToast.value = Event(true)
            }

        }
    }

    fun loadCustomFields(context: Context, customFields: Map<String, Any?>?) {
        // A null map does nothing, so the earlier customFields and customFieldsSum values stay as
        // they were.
        customFields?.let {
            viewModelScope.launch {
                // Fetch failures yield an empty schema, which leads to an empty processed map and
                // a null sum.
                val schema = withContext(Dispatchers.IO) {
                    fetchJobCustomFieldSchema()
                }

                val processedFields = withContext(Dispatchers.IO) {
                    applyCustomFieldDefaults(schema, it, context)
                }

                _customFields.value = processedFields

                val sum = if (processedFields.isNotEmpty()) {
                    // Only each property's type is passed on, and the other three
                    // JobJsonSchemaItem fields are null.
                    val propertyTypes = schema.properties.mapValues { entry ->
                        JobJsonSchemaItem(entry.value.type, null, null, null)
                    }
                    sumNumericProperties(
                        propertyTypes,
                        processedFields,
                        schema.sumNumericProperties
                    )
                } else {
                    null
                }

                _customFieldsSum.value = sum
            }
        }
    }

    fun setLocation(location: Location) {
        val loc = _state.value?.location

        // The first fix is always taken. A later fix must have accuracy under 50 metres and pass
        // isBetterLocation: against a 20 m fix, a 30 m fix 30 s later is rejected, while the same
        // fix 2 minutes later is accepted.
        if (loc == null || (location.accuracy < 50.0f && isBetterLocation(location, loc))) {
            updateLocation(_state, location)
            // Location only matters for completion when a POI is set, and without one the forms
            // flow drives the check.
            if (_state.value?.poi != null) {
                checkCompletion()
            }
        }
    }

    // Determines whether **location** is better than **currentBestLocation**
    private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            return true
        }

        // Location.time is in milliseconds, which matches ONE_MINUTE.
        val isSignificantlyNewer = location.time - currentBestLocation.time > ONE_MINUTE
        val isLessAccurate = location.accuracy - currentBestLocation.accuracy > 0

        // Rejects only a fix that is less accurate and no more than a minute newer. An equally
        // accurate fix counts as better.
        return !(isLessAccurate && !isSignificantlyNewer)
    }

    /**
     *  If POI set, checks if [JobState::location] in range of POI, else
     *  checks [JobState::forms].
     */
    private fun checkCompletion() {
        val loc = _state.value?.location
        val poi = _state.value?.poi

        // The checks run in order: POI presence, then a known location, then being in range, then
        // the forms. The first check that fails decides the state.
        if (poi == null) {
            checkFormsCompletion()
            return
        }

        if (loc == null) {
            updateCompletionStatusesState(_statusesState, CompletionStatusesState.GettingLocation)
            return
        }

        val latLng = LatLng(loc.latitude, loc.longitude)

        if (! PoiUtils.isInRangeOfPoi(latLng, poi)) {
            updateCompletionStatusesState(_statusesState, CompletionStatusesState.OutsidePoi(poi.name))
            return
        }

        checkFormsCompletion()
    }
    private fun checkFormsCompletion() {
        val formPairs = _state.value?.forms
        // A null forms list counts as filled. Forms without a summary are ignored, and the rest
        // need a pending form marked completed.
        val filled = formPairs == null || formPairs
            .filter { it.formSummary != null }
            .all { it.pendingForm?.completed == true }

        val newState = if (filled) {
            CompletionStatusesState.Enabled
        } else {
            // For example, three forms where one lacks a summary, one is completed and one has no
            // pending form give FormsNotFilled(1).
            CompletionStatusesState.FormsNotFilled(
                _state.value
                    ?.forms
                    ?.count { it.formSummary != null && it.pendingForm?.completed != true } ?: 0
            )
        }
        updateCompletionStatusesState(_statusesState, newState)
    }

    private fun updateJobAndAssignedUsers(
        liveData: MutableLiveData<JobState>,
        job: Job,
        assignedUsers: String?
    ) {
        // Clears any earlier error and the loading flag along with setting the job.
        liveData.value = liveData.value
            ?.copy(loading = false, job = job, error = null, assignedUsers = assignedUsers)
    }

    private fun setToError(liveData: MutableLiveData<JobState>, error: String) {
        liveData.value = liveData.value?.copy(loading = false, job = null, error = error)
    }

    private fun updatePoi(
        liveData: MutableLiveData<JobState>,
        poi: Poi?,
        poiGroup: PoiGroup?,
    ) {
        // A null POI changes nothing, including the loading flag.
        if (poi != null) {
            liveData.value = liveData.value?.copy(loading = false, poi = poi, poiColor = poiGroup?.color)
        }
    }

    private fun updateForms(liveData: MutableLiveData<JobState>, forms: List<FormPair>) {
        liveData.value = liveData.value?.copy(loading = false, forms = forms)
    }

    private fun updateLocation(liveData: MutableLiveData<JobState>, location: Location) {
        liveData.value = liveData.value?.copy(location = location)
    }

    private fun updateStatuses(
        liveData: MutableLiveData<JobStatusState>,
        job: Job,
        statuses: List<JobStatus>,
        isPresetStatusesDisabled: Boolean,
        userGroups: List<Long>?
    ) {
        // The copy arguments are positional, so they must follow the constructor order of
        // JobStatusState.
        liveData.value = liveData.value?.copy(
            false,
            job.status,
            job.lastStatusChangeDate,
            statuses.map { status ->
                val matchesJobType = status.jobTypeIds.isEmpty() || job.jobTypeId in status.jobTypeIds
                // preset statuses have ids up to 1023
                val presetAllowed = !(isPresetStatusesDisabled && status.id <= 1023L)
                // A null userGroups or a status without groups passes. Otherwise at least one
                // shared group id is needed; for example, user groups [2, 5] against status groups
                // [5] pass.
                val matchesUserGroups = userGroups == null ||
                        status.userGroupIds.isNullOrEmpty() ||
                        userGroups.intersect(status.userGroupIds!!).isNotEmpty()
                // Sets isSelectable on the same status objects that map returns, rather than on
                // copies.
                status.isSelectable = matchesJobType && presetAllowed && matchesUserGroups
                status
            },
            isPresetStatusesDisabled
        )
    }

    private fun updateCompletionStatusesState(
        liveData: MutableLiveData<JobStatusState>,
        completionStatusesState: CompletionStatusesState
    ) {
        liveData.value = liveData.value?.copy(completionStatusesState = completionStatusesState)
    }


    fun updateJobStatus(jobStatus: JobStatus, previousJobStatusId: Long?) {

        viewModelScope.launch {

            _statusesState.value = _statusesState.value?.copy(loading = true)

            val job = _state.value?.job

            // Continues only when a job is loaded and the status is either a completion workflow
            // while completion is Enabled, or a cancellation or pending workflow. A completion
            // status during FormsNotFilled therefore aborts.
            if (job == null || (
                        (!jobStatus.isCompletionWorkFlow || statusesState.value?.completionStatusesState != CompletionStatusesState.Enabled)
                        && (!jobStatus.isCancellationWorkFlow && !jobStatus.isPendingWorkFlow)
                    )
            ) {
                _statusesState.value = _statusesState.value?.copy(loading = false)
                return@launch
            }


            // Only completed pending forms are sent, and drafts are dropped.
            val forms: List<FormResult> =
                _state.value?.forms?.mapNotNull { formData ->
                    formData.pendingForm?.let {
                        if (it.completed)
                            FormResult(it.responseId, it.formTitle, it.timestamp, it.formId)
                        else
                            null
                    }
                } ?: emptyList()


            val location = _state.value?.location
            val operationResult = jobsRepository.storeJob(job, jobStatus, forms, location)

            // Because the channel is rendezvous, loading stays true until a collector has received
            // this event.
            _updateEvent.send(UpdateEvent(operationResult, job, jobStatus, previousJobStatusId))

            _statusesState.value = _statusesState.value?.copy(loading = false)

        }
    }

    private fun fetchJobFromNetwork(serverJobId: Long): Job? =
        try {
            // Checks the local copy by server id first, and calls the API only when none is found.
            jobsRepository.getJobByServerId(serverJobId) ?: apiJobsRepository.fetchById(serverJobId)?.toJob()
        } catch (e: Exception) {
            null
        }

    private fun fetchLocalJob(localJobId: Long): Job? = jobsRepository.getJobByLocalId(localJobId)

    /** The signed-in user's groups are not known to the app, so statuses are not filtered by group. */
    private fun fetchUserGroupIds(userId: Long): List<Long>? = null

    private fun fetchPoiAndGroup(job: Job): Pair<Poi?, PoiGroup?> {
        val poi = job.poiId?.let { poiRepository.getPoiById(it) }
        // The POI group is looked up only when a POI was found.
        return Pair(poi, poi?.let { poiGroupRepository.getPoiGroupById(it.groupId) })
    }

    /** Each form of the job with its latest draft or filled copy. */
    private fun pairFormsWithPendingForms(): suspend (List<FormSummaryDAO>, List<PendingFormOfJob>) -> List<FormPair> =
        { summaries, pendingForms ->
            summaries.map { summary -> FormPair(summary, pendingForms.lastOrNull { it.formId == summary.serverID }) }
        }

    private fun storeFormResponse(responses: String, formId: Long, formName: String, timestamp: Long, pendingFormId: Long): Long {
        // Without a loaded job nothing is stored, and -1 is returned.
        val job = _state.value?.job ?: return -1
        return formsRepository.storeResponse(pendingFormId, formId, formName, responses, timestamp, job.localId)
    }

    private suspend fun fetchJobCustomFieldSchema(): JobCustomFieldSchema =
        try {
            jobsRepository.getJobCustomFieldSchema()
        } catch (e: Exception) {
            // Any failure is replaced by an empty schema, so loadCustomFields still completes.
            JobCustomFieldSchema.emptyInstance()
        }

    /**
     * The yes and no labels are read from resources through the given context.
     */
    private fun applyCustomFieldDefaults(schema: JobCustomFieldSchema, values: Map<String, Any?>, ctx: Context): Map<String, String> =
        schema.generateCustomFieldsWithDefaults(values, ctx.getString(R.string.yes), ctx.getString(R.string.no))

    companion object {
        // 1000 * 60 = 60000 ms.
        private const val ONE_MINUTE = 1000 * 60 // in millis
    }
}
