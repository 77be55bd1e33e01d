/*
 * Holds the state of a job form, for a new job or an edit of a stored one, and exposes each part
 * as LiveData for the screen. Setters for the date and times redraw their text, and the end-time
 * path recomputes the duration and checks that the end is not before the start. loadJob switches
 * to edit mode and fills the state from the stored job, starting separate coroutines for users,
 * POI, forms and status that can finish in any order. handleCreateOrEdit validates the title,
 * required custom fields, a required POI and the times. It then runs createJob or editJob on IO
 * and hands the EditJobResult to the caller's callback.
 */
package info.obvobex.lib.jobs

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.ShakeableErrorState.HIDE
import info.obvobex.lib.jobs.ShakeableErrorState.SHOW
import info.obvobex.lib.jobs.ShakeableErrorState.SHOW_OR_SHAKE
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobsJsonSchema
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsJsonSchemaRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.ProductsRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.jobs.utils.formatDistance
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.Seconds

import timber.log.Timber

/**
 * authApiClient and usersRepository may be null. In that case a non-supervisor submit sends an
 * empty user id list, and a loaded job's assigned users stay null.
 */
class NewJobViewModel(
    private val jobsRepository: JobsRepository,
    private val jobStatusRepository: JobStatusesRepository,
    private val formsRepository: FormsRepository,
    jobTypesRepository: JobTypesRepository,
    private val poiRepository: PoiRepository,
    private val poiGroupRepository: PoiGroupRepository,
    private val jobsJsonSchemaRepository: JobsJsonSchemaRepository,
    private val authApiClient: AuthApiClient?,
    private val usersRepository: UsersRepository?,
    productsRepository: ProductsRepository,
) : ViewModel() {
    /**
     * Set only by loadJob when a stored job is found, and never reset. It makes handleCreateOrEdit
     * call editJob instead of createJob, and it stops initStatus from overwriting the status.
     */
    private var isEdit = false

    /**
     * One-shot signal sent through the two channels below; ALERT is its only value.
     */
    enum class Event {
        ALERT
    }

    private val _jobToEdit = MutableLiveData<Job>()
    val jobToEdit: LiveData<Job> = _jobToEdit

    /**
     * The initializer sets today without going through the setter. Every later assignment redraws
     * dateStr.
     */
    var localStartDay: LocalDate? = LocalDate.now()
        private set(value) {
            field = value
            bindDateText()
        }
    /**
     * Read as a plain value at submit time. It is changed only through the recurrence setters
     * below or by the screen directly.
     */
    val recurrence = MutableLiveData<Recurrence>()

    private val _dateStr = MutableLiveData<String>()
    val dateStr: LiveData<String> = _dateStr
    /**
     * Null means the job has no hours. The setter redraws the start text, and redraws the duration
     * only when an end time already exists.
     */
    private var localStartTime: LocalTime? = null
        set(value) {
            field = value
            bindStartTimeText()
        }
    private val _startTimeStr = MutableLiveData<String>()
    val startTimeStr: LiveData<String> = _startTimeStr
    /**
     * Unlike the start setter, this one always redraws the duration, which also runs validateTime.
     */
    private var localEndTime: LocalTime? = null
        set(value) {
            field = value
            bindEndTimeText()
        }
    private val _endTimeStr = MutableLiveData<String>()
    val endTimeStr: LiveData<String> = _endTimeStr
    private val _durationStr = MutableLiveData<String>()
    val durationStr: LiveData<String> = _durationStr
    private val _showInvalidTimesMessage = MutableLiveData<ShakeableErrorState>()
    val showInvalidTimesMessage: LiveData<ShakeableErrorState> = _showInvalidTimesMessage
    private val _jobPrefs = MutableLiveData<JobPrefs>()
    val jobPrefs: LiveData<JobPrefs> = _jobPrefs

    /**
     * Last known device location, used only to add the distance to the POI subtitle.
     */
    private var mLocation: Location? = null
    private val _poi = MutableLiveData<Poi?>()
    val poi: LiveData<Poi?> = _poi
    private val _poiSubtitle = MutableLiveData<String?>()
    val poiSubtitle: LiveData<String?> = _poiSubtitle
    private val _poiColor = MutableLiveData<String?>()
    val poiColor: LiveData<String?> = _poiColor
    /**
     * Supplies the group name for the subtitle and is passed to editJob; the create path does not
     * send it.
     */
    private var poiGroup: PoiGroup? = null

    /**
     * The repositories receive this LiveData object itself, not a snapshot of its list.
     */
    private val _selectedForms = MutableLiveData<ArrayList<FormSummaryDAO>?>()
    val selectedForms: LiveData<ArrayList<FormSummaryDAO>?> = _selectedForms

    private val _showTitleRequiredError = MutableLiveData<ShakeableErrorState>()
    val showTitleRequiredError: LiveData<ShakeableErrorState> = _showTitleRequiredError

    private val _showCreatingProgress = MutableLiveData<Boolean>()
    val showCreatingProgress: LiveData<Boolean> = _showCreatingProgress

    private val _showEditingProgress = MutableLiveData<Boolean>()
    val showEditingProgress: LiveData<Boolean> = _showEditingProgress

    /**
     * Set false when a submit starts. It becomes true again only when validation fails or the
     * result is an error, so a successful submit leaves it false.
     */
    private val _createEnabled = MutableLiveData<Boolean>()
    val createEnabled: LiveData<Boolean> = _createEnabled

    private val _selectedStatus = MutableLiveData<JobStatus?>()
    val selectedStatus: LiveData<JobStatus?> = _selectedStatus

    private val _assignedUsers = MutableLiveData<List<User>?>()
    val assignedUsers: LiveData<List<User>?> = _assignedUsers

    val jobTypes = jobTypesRepository.jobTypesAsFlow.asLiveData()
    val selectedJobTypeId = MutableLiveData<Long?>(null)
    /**
     * Each new job type id switches to a fresh status flow. That flow keeps statuses listed for
     * this type or with an empty jobTypeIds list, drops presets when the server disables them, and
     * sorts the rest.
     */
    val filteredJobStatuses: LiveData<List<JobStatus>> = selectedJobTypeId.switchMap { jobTypeId ->
        jobStatusRepository.jobStatuses
            .mapJobStatusesByType(jobTypeId)
            .mapJobStatusesFilter()
            .mapJobStatusesSorted()
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

    /**
     * setCustomField changes this map in place with put, without reassigning the LiveData, so that
     * alone does not notify its observers.
     */
    private val _customFields = MutableLiveData<MutableMap<String, Any?>>(mutableMapOf())
    val customFields: LiveData<MutableMap<String, Any?>> = _customFields

    /**
     * Recomputed after the schema loads, after a job loads and after each field change. It uses
     * the schema's properties and its sumNumericProperties setting, and stays null-based until the
     * schema arrives.
     */
    private val _customFieldsSum = MutableLiveData<BigDecimal?>(null)
    val customFieldsSum: LiveData<BigDecimal?> = _customFieldsSum

    private val _jsonSchema = MutableLiveData<JobsJsonSchema?>()
    val jsonSchema: LiveData<JobsJsonSchema?> = _jsonSchema

    /**
     * A default Channel has no buffer, so send suspends until the screen collects. That is why
     * each send is launched in its own coroutine. receiveAsFlow hands every ALERT to one collector
     * only once.
     */
    private val _missingRequiredCustomFieldsEvent = Channel<Event>()
    val missingRequiredCustomFieldsEvent = _missingRequiredCustomFieldsEvent.receiveAsFlow().asLiveData(Dispatchers.Main)

    private val _missingPoi = Channel<Event>()
    val missingPoi = _missingPoi.receiveAsFlow().asLiveData(Dispatchers.Main)

    /**
     * Each change builds a new list and reassigns it, so observers see a new value.
     */
    private val _items = MutableLiveData<List<Item>>(emptyList())
    val items: LiveData<List<Item>> = _items

    val products = productsRepository.productsAsFlow.asLiveData()

    /**
     * Runs after every field above is initialized, so the bind calls in the setters find their
     * LiveData ready. setDate assigns the same day again through the setter. The status default
     * and the schema are then loaded in the background.
     */
    init {
        _poiSubtitle.value = "N/A"
        bindDateText()
        bindStartTimeText()
        bindEndTimeText()
        _selectedForms.value = arrayListOf()
        _showCreatingProgress.value = false
        _showEditingProgress.value = false
        _showTitleRequiredError.value = ShakeableErrorState.HIDE
        _showInvalidTimesMessage.value = ShakeableErrorState.HIDE

        val calendarDate = getCalendarDate()
        setDate(calendarDate.first, calendarDate.second, calendarDate.third)
        initStatus()
        loadJsonSchema()
    }
    /**
     * The month is Joda's 1-based monthOfYear, the same form setDate takes back.
     */
    fun getCalendarDate(): Triple<Int, Int, Int> {
        val date = localStartDay ?: LocalDate.now()
        return Triple(date.year, date.monthOfYear, date.dayOfMonth)
    }

    /**
     * These picker fallbacks are not stored. Joda LocalTime wraps past midnight, so at 23:30 the
     * end fallback is 00:30.
     */
    fun getStartTime() = localStartTime ?: LocalTime.now()
    fun getEndTime() = localEndTime ?: LocalTime.now().plusHours(1)
    fun getNullableStartTime() = localStartTime
    fun getNullableEndTime() = localEndTime
    fun currentRecurrence() = recurrence.value

    /**
     * A null list is treated as empty, and the copy is reassigned so LiveData emits.
     */
    fun addItem(newItem: Item) {
        val currentItems = _items.value?.toMutableList() ?: mutableListOf()
        currentItems.add(newItem)
        _items.value = currentItems
    }

    /**
     * An index outside the list, or a null list, leaves the items unchanged.
     */
    fun updateItem(index: Int, updatedItem: Item) {
        val currentItems = _items.value?.toMutableList() ?: return
        if (index in currentItems.indices) {
            currentItems[index] = updatedItem
            _items.value = currentItems
        }
    }

    /**
     * An out-of-range index is ignored; the later items shift down one place after removal.
     */
    fun deleteItem(index: Int) {
        val currentItems = _items.value?.toMutableList() ?: return
        if (index in currentItems.indices) {
            currentItems.removeAt(index)
            _items.value = currentItems
        }
    }

    /**
     * The sum uses whatever schema is present. Before loadJsonSchema finishes it is computed with
     * a null schema, and it is recomputed once the schema arrives.
     */
    fun setCustomField(key: String, value: Any?) {
        _customFields.value?.put(key, value)
        _customFieldsSum.value = sumNumericProperties(_jsonSchema.value?.properties, _customFields.value, _jsonSchema.value?.sumNumericProperties)
    }

    /**
     * Fetched on IO and assigned on the main thread. The sum is recomputed because fields may have
     * been set or loaded before the schema arrived.
     */
    private fun loadJsonSchema() {
        viewModelScope.launch {

            val schema = withContext(Dispatchers.IO) {
                jobsJsonSchemaRepository.getJsonSchema()
            }

            _jsonSchema.value = schema
            _customFieldsSum.value = sumNumericProperties(_jsonSchema.value?.properties, _customFields.value, _jsonSchema.value?.sumNumericProperties)
        }
    }

    /**
     * Missing preferences become a default JobPrefs. Until this completes _jobPrefs is null, so
     * handleCreateOrEdit does not require a POI.
     */
    fun loadJobPreferences() {
        viewModelScope.launch {
            val prefs = withContext(Dispatchers.IO) {
                jobsRepository.fetchJobPreferences()
            }
            _jobPrefs.value = prefs?.toJobPrefs() ?: JobPrefs()
        }
    }

    /**
     * An unknown id changes nothing, and the form stays in create mode.
     */
    fun loadJob(localJobId: Long) {
        viewModelScope.launch {
            val job = withContext(Dispatchers.IO) {
                jobsRepository.getJobByLocalId(localJobId)
            }

            job?.let {
                Timber.i("Loaded by localId job=$it")
                isEdit = true
                _jobToEdit.value = it
                _items.value = it.items
                // toMutableMap builds a new map, so later setCustomField calls do not change the
                // loaded Job's own map.
                _customFields.value = (it.customFields ?: mutableMapOf()).toMutableMap()
                _customFieldsSum.value = sumNumericProperties(_jsonSchema.value?.properties, _customFields.value, _jsonSchema.value?.sumNumericProperties)
                loadAssignedUsers(it)
                fillDates(it)
                loadPoiAndPoiGroup(it)

                if (it.formIds.isNotEmpty()) {
                    loadAndSetForms(it.formIds)
                }

                // Changing the type id makes filteredJobStatuses switch to that type's statuses.
                this@NewJobViewModel.setSelectedJobTypeId(it.jobTypeId)
                // The job's own status replaces the default chosen by initStatus, which leaves an
                // edited job's status alone however late it finishes.
                setSelectedJobStatusById(it.status)
            }
        }
    }

    private fun loadAssignedUsers(job: Job) {
        viewModelScope.launch {
            _assignedUsers.value = withContext(Dispatchers.IO) {
                usersRepository?.getAssignedUsers(job)
            }
        }
    }

    /**
     * The start day prefers the date of startDateTime. The times are assigned directly, so
     * setStartTime's automatic end time is not applied, and a missing datetime gives null times
     * and null text.
     */
    private fun fillDates(job: Job) {
        localStartDay = job.startDateTime?.toLocalDate() ?: job.startDay
        localStartTime = job.startDateTime?.toLocalTime()
        localEndTime = job.endDateTime?.toLocalTime()
    }

    private fun initStatus() {
        viewModelScope.launch {
            val status = withContext(Dispatchers.IO) {
                jobStatusRepository.getDefaultJobStatus()
            }

            // A loaded job's own status is kept: the default is only for a new job.
            if (!isEdit) _selectedStatus.postValue(status)

        }
    }

    /**
     * Full month name, two-digit day and four-digit year; a null day gives null text.
     */
    private fun bindDateText() {
        _dateStr.value = localStartDay?.toString("MMMM dd, yyyy")
    }
    /**
     * 12-hour clock with an AM/PM marker; for example 14:05 gives "02:05 PM".
     */
    private fun bindStartTimeText() {
        _startTimeStr.value = localStartTime?.toString("hh:mm a")
        if (getNullableEndTime() != null) bindDurationText()
    }
    private fun bindEndTimeText() {
        _endTimeStr.value = localEndTime?.toString("hh:mm a")
        bindDurationText()
    }
    /**
     * Example: 09:00 to 10:30 gives 5400 seconds for TimeUtils. An end before the start gives a
     * negative count, and validateTime then clears the duration text.
     */
    private fun bindDurationText() {
        val start = getNullableStartTime()
        val end = getNullableEndTime()
        val duration = if (start != null && end != null) TimeUtils.generateDurationStr(
            Seconds.secondsBetween(start, end).seconds) else null
        _durationStr.value = duration
        validateTime()
    }
    /**
     * The month is 1-based. An impossible day, such as day 31 in month 4, makes the Joda LocalDate
     * constructor throw.
     */
    fun setDate(year: Int, month: Int, dayOfMonth: Int) { localStartDay = LocalDate(year, month, dayOfMonth) }
    /**
     * Only when no end exists is one derived: start plus one hour, or 23:59 once the start is past
     * 22:59 so the end stays on the same day. For example, 22:30 gives 23:30 and 23:15 gives
     * 23:59. An existing end is kept even if it is now earlier, and validateTime flags that.
     */
    fun setStartTime(hourOfDay: Int, minute: Int) {
        localStartTime = LocalTime(hourOfDay, minute)
        if (getNullableEndTime() == null) {
            val start = getStartTime()
            localEndTime = if (start.isAfter(LocalTime(22,59)))
                LocalTime(23,59) else start.plusHours(1)
        }
    }
    fun setEndTime(hourOfDay: Int, minute: Int) { localEndTime = LocalTime(hourOfDay, minute) }
    /**
     * The POI group and color are left as they were.
     */
    fun removePoi() {
        _poi.value = null
        _poiSubtitle.value = null
    }
    /**
     * Does not redraw the subtitle; a following setPoiGroup or setLocation does, as in
     * loadPoiAndPoiGroup.
     */
    fun setPoi(poi: Poi?) { _poi.value = poi }
    /**
     * A null group gives the fixed fallback color string.
     */
    fun setPoiGroup(poiGroup: PoiGroup?) {
        this.poiGroup = poiGroup
        poiGroup?.let { _poiColor.value = it.color} ?: run { _poiColor.value = "#737f7f" }
        setPoiSubtitleText()
    }
    fun setLocation(location: Location?) {
        mLocation = location
        setPoiSubtitleText()
    }
    /**
     * With no POI the subtitle is an empty string. Otherwise it is the group name or "N/A", plus "
     * • " and the distance when a location is known.
     */
    private fun setPoiSubtitleText() {
        val poi = _poi.value
        _poiSubtitle.value = buildString {
            poi?.let { currentPoi ->
                poiGroup?.let { append(it.name) } ?: append("N/A")
                mLocation?.let {
                    val location = LatLng(it.latitude, it.longitude)
                    // Distance is only shown when the user is outside the POI geofence
                    if (!MapUtils.isInsideGeofence(location, currentPoi)) {
                        val distance = MapUtils.shortestDistanceToGeofence(location, currentPoi)
                        append(" • ${formatDistance(distance)}")
                    }
                }
            }
        }
    }

    fun setForms(forms: List<FormSummaryDAO>) { _selectedForms.value = ArrayList(forms)  }

    /**
     * Matches by serverID rather than by identity. minus then removes the first list element equal
     * to the match.
     */
    fun removeForm(form: FormSummaryDAO) {
        val existingForm = _selectedForms.value?.firstOrNull { it.serverID == form.serverID }
        existingForm?.let { _selectedForms.value = _selectedForms.value?.let { forms -> ArrayList(forms - it) } }
    }

    /**
     * A non-blank title hides the error. A blank one shows it, or shows or shakes it when shake is
     * true.
     */
    fun evaluateTitle(title: String, shake: Boolean = false) {
        _showTitleRequiredError.value = title.isBlank().let {
            if (!it) HIDE else if (shake) SHOW_OR_SHAKE else SHOW }
    }

    /**
     * The form state is read inside the IO block, at the time the request is built. The first
     * assigned id becomes the single assignee, and status 0 is sent when none is selected.
     */
    private fun handleCreateNewJob(
        jobObjective: String,
        jobDescription: String,
        address: String,
        contactName: String,
        contactEmail: String,
        phoneNumber: String,
        customFields: Map<String, Any?>?,
        items: List<Item>?,
        showSupervisorFields: Boolean = false,
        poi: Poi?,
        resultFun: (EditJobResult) -> Unit
    ) {
        _showInvalidTimesMessage.value = HIDE
        _showCreatingProgress.value = true
        viewModelScope.launch {

            val newJobResult = withContext(Dispatchers.IO) {
                val users = getAssignedUserIds(showSupervisorFields)
                jobsRepository.createJob(
                    assignedUserId = users?.firstOrNull(),
                    assignedUserIds = users,
                    jobObjective = jobObjective,
                    jobDescription = jobDescription,
                    address = address,
                    contactName = contactName,
                    contactEmail = contactEmail,
                    phoneNumber = phoneNumber,
                    localStartDay = localStartDay,
                    localStartTime = localStartTime,
                    localEndTime = localEndTime,
                    poi = poi,
                    selectedForms = selectedForms,
                    recurrence = recurrence.value,
                    status = _selectedStatus.value?.id ?: 0L,
                    jobTypeId = selectedJobTypeId.value,
                    customFields = customFields,
                    items = items
                )
            }

            _showCreatingProgress.value = false
            creationResult(newJobResult, resultFun)
        }
    }

    /**
     * The callback runs first. Only an error re-enables the button.
     */
    private fun creationResult(
        newJobResult: EditJobResult,
        resultFun: (EditJobResult) -> Unit
    ) {
        resultFun(newJobResult)
        if (newJobResult.isError) {
            _createEnabled.value = true
        }
    }

    /**
     * Mirrors handleCreateNewJob, but also passes the edited job and the current POI group.
     */
    private fun handleEditJob(
        job: Job,
        jobObjective: String,
        jobDescription: String,
        address: String,
        contactName: String,
        contactEmail: String,
        contactPhone: String,
        customFields: Map<String, Any?>?,
        items: List<Item>?,
        showSupervisorFields: Boolean,
        poi: Poi?,
        resultFun: (EditJobResult) -> Unit
    ) {
        _showInvalidTimesMessage.value = HIDE
        _showEditingProgress.value = true
        viewModelScope.launch {

            val editJobResult = withContext(Dispatchers.IO) {
                val userIds = getAssignedUserIds(showSupervisorFields)
                return@withContext jobsRepository.editJob(
                    assignedUserId = userIds?.firstOrNull(),
                    assignedUserIds = userIds,
                    job = job,
                    jobObjective = jobObjective,
                    jobDescription = jobDescription,
                    address = address,
                    contactName = contactName,
                    contactEmail = contactEmail,
                    phoneNumber = contactPhone,
                    localStartDay = localStartDay,
                    localStartTime = localStartTime,
                    localEndTime = localEndTime,
                    poi = poi,
                    poiGroup = poiGroup,
                    selectedForms = selectedForms,
                    recurrence = recurrence.value,
                    status = _selectedStatus.value?.id ?: 0L,
                    jobTypeId = selectedJobTypeId.value,
                    customFields = customFields,
                    items = items
                )
            }
            _showEditingProgress.value = false
            editResult(editJobResult, resultFun)
        }
    }

    /**
     * Supervisors send the ids of the chosen users, which is null if none were set or loaded.
     * Everyone else sends only the signed-in user's id. The inner return exits the whole function
     * with an empty list when the client or its user id is missing.
     */
    private fun getAssignedUserIds(showSupervisorFields: Boolean): List<Long>? {
        return if (showSupervisorFields) {
            _assignedUsers.value?.map { it.id }
        } else {
            listOf(authApiClient?.stsaPrefs?.userId ?: return emptyList())
        }
    }

    private fun editResult(
        editJobResult: EditJobResult,
        resultFun: (EditJobResult) -> Unit
    ) {
        resultFun(editJobResult)
        if (editJobResult.isError) {
            _createEnabled.value = true
        }
    }

    /**
     * An empty result keeps the current form selection.
     */
    private fun loadAndSetForms(formIds: List<Long>) {
        viewModelScope.launch {
            val forms = withContext(Dispatchers.IO) {
                formsRepository.getFormsByServerIds(formIds)
            }
            if (forms.isNotEmpty()) setForms(forms)
        }
    }

    /**
     * The group is looked up only when the POI exists. A missing POI leaves the POI state
     * untouched.
     */
    private fun loadPoiAndPoiGroup(job: Job) {
        viewModelScope.launch {
            val (poi, poiGroup) = withContext(Dispatchers.IO) {
                val jobPoi = poiRepository.getPoiById(job.poiId)
                Pair(jobPoi, jobPoi?.let { poiGroupRepository.getPoiGroupById(it.groupId) })
            }

            if (poi != null) {
                setPoi(poi)
                setPoiGroup(poiGroup)
            }
        }
    }

    /**
     * Each setter redraws its own text and the duration. Both become null and the invalid-times
     * message hides.
     */
    fun removeHours() {
        localStartTime = null
        localEndTime = null
    }

    /**
     * A blank title or bad times mark the form invalid but let checking continue. Missing required
     * custom fields, and then a missing required POI, re-enable the button, send an alert and
     * return at once. Only a fully valid form reaches edit or create.
     */
    fun handleCreateOrEdit(
        title: String,
        description: String,
        address: String,
        contactName: String,
        contactEmail: String,
        contactPhone: String,
        showSupervisorFields: Boolean,
        block: (EditJobResult) -> Unit
    ) {
        _createEnabled.value = false
        var valid = true
        if (title.isBlank()) {
            valid = false
            evaluateTitle(title, true)
        }

        val jsonSchema = _jsonSchema.value
        val customFields = _customFields.value?.toMap()
        // The "== true" makes a missing schema or an absent required list count as nothing
        // missing.
        val missingRequiredCustomFields = jsonSchema?.required?.let {
            hasMissingRequiredCustomFields(it, customFields)
        } == true
        if (missingRequiredCustomFields) {
            _createEnabled.value = true
            viewModelScope.launch {
                _missingRequiredCustomFieldsEvent.send(Event.ALERT)
            }
            return
        }

        val poi = poi.value
        val missingPoi = _jobPrefs.value?.poiIdRequired == true && poi == null
        if (missingPoi) {
            _createEnabled.value = true
            viewModelScope.launch {
                _missingPoi.send(Event.ALERT)
            }
            return
        }

        // Convert custom field values to the types declared in the JSON schema
        val fixedCustomFields = customFields?.mapValues { (key, value) ->
            val type = jsonSchema?.properties?.get(key)?.type
            // For example, "integer" turns "3.7" into 3, "number" turns "2" into 2.0, and
            // unparsable text such as "abc" becomes null.
            when (type) {
                "integer" -> value?.toString()?.toDoubleOrNull()?.toInt()
                "number" -> value?.toString()?.toDoubleOrNull()
                else -> value
            }
        }

        if (!isTimeValid()) {
            valid = false
            validateTime(true)
        }

        val items = _items.value

        if (!valid) _createEnabled.value = true
        else if (isEdit) jobToEdit.value?.let {
            handleEditJob(
                job = it,
                jobObjective =  title,
                jobDescription = description,
                address = address,
                contactName = contactName,
                contactEmail = contactEmail,
                contactPhone = contactPhone,
                customFields = fixedCustomFields,
                items = items,
                showSupervisorFields = showSupervisorFields,
                poi = poi,
                resultFun = block
            )
        }
        else handleCreateNewJob(
            jobObjective =  title,
            jobDescription = description,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            phoneNumber = contactPhone,
            customFields = fixedCustomFields,
            items = items,
            showSupervisorFields = showSupervisorFields,
            poi = poi,
            resultFun = block
        )
    }

    /**
     * A field counts as missing when it is absent, null, or its text is blank. For example, "  "
     * is missing but 0 is present.
     */
    private fun hasMissingRequiredCustomFields(requiredFields: List<String>, customFieldsData: Map<String, Any?>?): Boolean {
        return requiredFields.any { customFieldsData?.get(it)?.toString().isNullOrBlank() }
    }

    /**
     * Times are invalid only when both exist and the end is strictly earlier. Equal times, or a
     * missing time, pass.
     */
    private fun isTimeValid(): Boolean {
        val startTime = localStartTime
        val endTime = localEndTime
        return !(startTime != null && endTime != null && endTime.isBefore(startTime))
    }
    /**
     * An invalid time also clears the duration text. shake chooses SHOW_OR_SHAKE over SHOW.
     */
    private fun validateTime(shake: Boolean = false) {
        var valid = true
        if (!isTimeValid()) {
            valid = false
            _durationStr.value = null
        }
        _showInvalidTimesMessage.value = if (valid) HIDE else if (shake) SHOW_OR_SHAKE else SHOW
    }

    /**
     * A null frequency keeps the current recurrence. Otherwise the recurrence uses interval 1 and
     * no end date.
     */
    fun setDefaultRecurrence(frequency: Int?) {
        frequency?.let {
            recurrence.value = Recurrence(it, 1, null, null)
        }}

    /**
     * Both frequency and interval are needed; if either is null the current recurrence is kept.
     */
    fun setCustomRecurrence(frequency: Int?, interval: Int?, endDate: LocalDateTime?) {
        frequency?.let { freq ->
            interval?.let { intr ->
                recurrence.value = Recurrence(freq, intr, endDate, null)
            }}}

    fun removeRecurrence() { recurrence.value = null }

    fun setSelectedJobTypeId(jobTypeId: Long?) {
        selectedJobTypeId.value = jobTypeId
    }
    fun setSelectedJobStatus(jobStatus: JobStatus) {
        _selectedStatus.value = jobStatus
    }
    /**
     * Posted from the coroutine. A status id not found posts its null result and clears the
     * selection.
     */
    private fun setSelectedJobStatusById(jobStatusId: Long) {
        viewModelScope.launch {
            val status = withContext(Dispatchers.IO) {
                jobStatusRepository.getJobStatusById(jobStatusId)
            }
            _selectedStatus.postValue(status)
        }
    }

    fun setAssignedUsers(users: List<User>) {
        _assignedUsers.value = users
    }

    /**
     * A status whose jobTypeIds list is empty is kept for every type.
     */
    private fun Flow<List<JobStatus>>.mapJobStatusesByType(jobTypeId: Long?) =
        map { statuses -> statuses.filter { it.jobTypeIds.isEmpty() || jobTypeId in it.jobTypeIds } }

    /** Preset statuses (ids up to 1023) are left out while the server disables them. */
    private fun Flow<List<JobStatus>>.mapJobStatusesFilter() =
        map { statuses -> statuses.filter { !(it.id <= 1023L && jobStatusRepository.isDisablePresetJobStatuses()) } }

    /**
     * Uses JobStatus's own natural ordering.
     */
    private fun Flow<List<JobStatus>>.mapJobStatusesSorted() = map { it.sorted() }
}
