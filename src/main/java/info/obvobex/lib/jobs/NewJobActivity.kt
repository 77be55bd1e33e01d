/*
 * Collects the details of a job, including its title, schedule, recurrence, place, contact, forms,
 * type, status, assigned users and schema-driven custom fields, and submits them to create a new
 * job or save an existing one. The activity acts as a view layer over NewJobViewModel: it observes
 * the model's LiveData to redraw each section and passes user actions and dialog callbacks back to
 * the model. onCreate checks that the application implements the required modules, builds the view
 * model, and then loads preferences in a main-thread coroutine, plus the job named by
 * EXTRA_JOB_LOCAL_ID when one is given. Location updates are registered in onResume and removed in
 * onPause, and they feed the model a position. CreateOrEditJobContract launches the screen and
 * reads back the local id of the saved job.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.ContactInfo
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.JobsJsonSchema
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.CustomRecurrenceDialog
import info.obvobex.lib.jobs.ui.RecurrenceDialog
import info.obvobex.lib.jobs.ui.SelectJobStatusDialogFragment
import info.obvobex.lib.jobs.ui.SelectJobTypeDialogFragment
import info.obvobex.lib.jobs.ui.SelectMultipleUsersDialogFragment
import info.obvobex.lib.jobs.utils.SpannableTextUtils
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.SelectPoiFragment
import info.obvobex.locationrepository.PlainLocation
import java.math.BigDecimal
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.jobs_lib_activity_new_job.*
import kotlinx.android.synthetic.main.jobs_lib_new_job_boolean_custom_field.view.*
import kotlinx.android.synthetic.main.jobs_lib_new_job_single_choice_custom_field.view.*
import kotlinx.android.synthetic.main.jobs_lib_new_job_text_custom_field.view.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.appcompat.v7.titleResource
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

/**
 * Implements one listener interface for each picker dialog it opens, so the fragments can call
 * back with a selection. Each of these callbacks hands the chosen value straight to
 * newJobViewModel.
 */
class NewJobActivity : AppCompatActivity(),
    LocationListener,
    SelectPoiFragment.PoiSelectedListener,
    DeletableFormsAdapter.RemoveFormListener,
    SelectFormsDialogFragment.FormsSelectedListener,
    RecurrenceDialog.RecurrenceDialogListener,
    CustomRecurrenceDialog.CustomRecurrenceDialogListener,
    SelectJobTypeDialogFragment.JobTypeSelectedListener,
    SelectJobStatusDialogFragment.JobStatusSelectedListener,
    SelectMultipleUsersDialogFragment.UsersSelectedListener {

    /**
     * Assigned in onCreate. determineLocation, requestLocationUpdates and removeLocationUpdates
     * all dereference it, so none of them may run before onCreate.
     */
    private lateinit var mLocationManager: LocationManager
    /**
     * The dialog that toggleProgress is currently showing, or null when there is none.
     * toggleProgress reads it so it does not stack a second dialog, and clears it after
     * dismissing.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * A copy of the view model's createEnabled value. onCreateOptionsMenu reads it each time the
     * menu is rebuilt after invalidateOptionsMenu.
     */
    private var createEnabled: Boolean = true

    /**
     * Assigned in setupViewModels, which onCreate calls before any listener that uses it can fire.
     */
    lateinit var newJobViewModel: NewJobViewModel
    /**
     * The best fix known so far. onResume seeds it from the providers' last known locations, and
     * onLocationChanged replaces it only when isBetterThan accepts the new fix.
     */
    private var mLocation: Location? = null
    /**
     * Set when the place picker opens and cleared in onDismissSelectPoiDialog. onResume checks
     * whether it is visible to decide whether to track location while no place is chosen.
     */
    private var selectPoiDialog: SelectPoiFragment? = null
    /**
     * Becomes true once a loaded job is bound for editing. onCreateOptionsMenu reads it to choose
     * between the Save and Create titles.
     */
    private var isEdit: Boolean = false
    /**
     * Set in onPoiSelected and reset by the remove button that onPoiSelected installs. It decides
     * whether onResume and onDismissSelectPoiDialog keep location updates running.
     */
    private var poiIsSelected: Boolean = false
    /**
     * Main-thread scope for the loading coroutine started in onCreate. onDestroy cancels it, so
     * the load does not outlive the activity.
     */
    private val jobScope = MainScope()
    /**
     * Passing this registers the activity as the adapter's RemoveFormListener. The selectedForms
     * observer fills its data, and showFormsDialog reads that data back as the preselection.
     */
    private val formsAdapter = DeletableFormsAdapter(this)

    private lateinit var jobsModule: JobsModule
    private lateinit var poisModule: PoisModule
    private lateinit var authApiClient: AuthApiClient
    private lateinit var formsModule: FormsModule
    private var analyticsRepo: AnalyticsRepository? = null
    /**
     * Resolved lazily, and null when the application does not implement LogModule. Every use goes
     * through ?., so in that case the warnings are simply dropped.
     */
    private val logger: Logger? by lazy { (application as? LogModule)?.logger }

    /**
     * Read from the launching intent and false by default. It decides whether the assigned-users
     * section is shown and is the flag sent along with the job.
     */
    private var showSupervisorFields: Boolean = false
    /**
     * Monitor used by bindJsonSchema, so that rebuilds of the custom-field views run one at a
     * time.
     */
    private val jsonSchemaLock = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast when the application lacks any of the four interfaces, so the casts below
        // cannot throw ClassCastException. AnalyticsModule is optional and is checked separately;
        // without it, analyticsRepo stays null and no events are logged.
        if (application !is JobsModule
            || application !is PoisModule
            || application !is FormsModule
            || application !is AuthApiClient
        ) {
            throw IllegalArgumentException(
                "Must implement " +
                    "${JobsModule::class.simpleName}, " +
                    "${PoisModule::class.simpleName} and " +
                    AuthApiClient::class.simpleName +
                    " in your application class"
            )
        }
        jobsModule = application as JobsModule
        poisModule = application as PoisModule
        formsModule = application as FormsModule
        authApiClient = application as AuthApiClient
        if (application is AnalyticsModule) {
            analyticsRepo = (application as AnalyticsModule).analyticsRepository
        }

        registerLogoutReceiver(this)
        setContentView(R.layout.jobs_lib_activity_new_job)
        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        // Cancelled is the default result, so leaving through back or home returns no job id. Only
        // the success branches in onOptionsItemSelected replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        setSupportActionBar(toolbar)

        showSupervisorFields = intent.getBooleanExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, false)
        assigned_users_layout.visibility = if (showSupervisorFields) View.VISIBLE else View.GONE

        // Observers and click listeners are attached before the coroutine below starts loading, so
        // the views reflect whatever loadJobPreferences and loadJob publish.
        setupViewModels()
        setClickListeners()

        formsRecyclerView.layoutManager = LinearLayoutManager(this)
        formsRecyclerView.adapter = formsAdapter

        // Every change to the title text is passed to evaluateTitle. The other two TextWatcher
        // callbacks are left empty.
        edtJobName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                newJobViewModel.evaluateTitle(text.toString())
            }
        })

        val extras = intent?.extras
        // Sets up the phone prefix picker with the country of the default locale (for example "US"
        // for en_US) and then calls loadJobPreferences. After that it calls loadJob only when the
        // intent carries EXTRA_JOB_LOCAL_ID with a nonzero value; a missing key or 0 leaves the
        // screen in create mode.
        jobScope.launch {
            // Turns auto-formatting off and links the number input to the prefix picker.
            // fullNumberWithPlus and setFullNumber later work on the two fields together.
            job_new_phone_prefix.enablePhoneAutoFormatter(false)
            job_new_phone_prefix.registerPhoneNumberTextView(job_new_phone_input)
            val country = Locale.getDefault().country
            job_new_phone_prefix.setDefaultCountryUsingNameCodeAndApply(country)

            newJobViewModel.loadJobPreferences()

            if (extras?.containsKey(EXTRA_JOB_LOCAL_ID) == true) {
                val localId = extras.getLong(EXTRA_JOB_LOCAL_ID, 0L)
                if (localId != 0L) {
                    newJobViewModel.loadJob(localId)
                }
            }
        }

        // Focus starts on the title. When focus leaves a blank title, the required message is
        // shown here; hiding it again is left to the showTitleRequiredError observer.
        edtJobName.requestFocus()
        edtJobName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && !isValidJobTitle()) {
                txtTitleRequired.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called by the jobToEdit observer once a job has been loaded. It switches to edit mode: the
     * toolbar title becomes edit_job, and invalidateOptionsMenu makes the menu show Save. It then
     * copies the job's text fields into the inputs. Each contact field is set in its own try
     * block, so a failure on one is logged and the others are still filled. The phone is set only
     * when the job has one.
     */
    private fun bindJobToEditBasicInfo(jobToEdit: Job) {
        isEdit = true
        invalidateOptionsMenu()

        toolbar.titleResource = R.string.edit_job
        edtJobName.setText(jobToEdit.objective)
        edtJobDescription.setText(jobToEdit.description)
        job_new_address_input.setText(jobToEdit.address)

        try {
            job_contact_name_input.setText(jobToEdit.contactName)
        } catch (ex: Exception) {
            logger?.w("Failed to set contact name ${jobToEdit.contactName}", ex)
        }

        try {
            job_contact_email_input.setText(jobToEdit.contactEmail)
        } catch (ex: Exception) {
            logger?.w("Failed to set contact email ${jobToEdit.contactEmail}", ex)
        }

        try {
            jobToEdit.contactPhone?.let { job_new_phone_prefix.setFullNumber(it) }
        } catch (ex: Exception) {
            logger?.w("Failed to set phone number ${jobToEdit.contactPhone}", ex)
        }
    }

    /**
     * True when the title holds any non-whitespace character: " a " passes and "   " fails. The
     * text is trimmed before the check.
     */
    private fun isValidJobTitle(): Boolean {
        val jobTitle = edtJobName.text?.trim().toString()
        return !jobTitle.isBlank()
    }

    /**
     * Refreshes mLocation from the last known fix. Updates are requested when a place is already
     * selected, or when none is selected but the place picker is visible; in any other case no
     * updates are requested. If a fix exists, it is then pushed to the view model.
     */
    override fun onResume() {
        super.onResume()

        mLocation = determineLocation()
        if (!poiIsSelected) {
            if (selectPoiDialog?.isVisible() == true) {
                requestLocationUpdates()
            }
        } else {
            requestLocationUpdates()
        }

        mLocation?.let {
            newJobViewModel.setLocation(it)
        }
    }

    /**
     * Removes every update registered with this listener. onResume requests them again when they
     * are needed.
     */
    override fun onPause() {
        super.onPause()
        removeLocationUpdates()
    }

    /**
     * Returns the GPS provider's last fix if there is one, otherwise the network provider's. The
     * two fixes are not compared by age or accuracy. Returns null without fine-location permission
     * or when neither provider has a fix.
     */
    private fun determineLocation(): Location? {
        if (hasLocationPermissions()) {
            val gpsLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val netLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            if (gpsLastLocation != null) {
                return gpsLastLocation
            } else if (netLastLocation != null) {
                return netLastLocation
            }
        }
        return null
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.new_job_menu, menu)
        // The title and the enabled state are read again every time invalidateOptionsMenu rebuilds
        // the menu. bindJobToEditBasicInfo triggers a rebuild, and so does the createEnabled
        // observer.
        menu?.findItem(R.id.action_create)?.title = if (isEdit) {
            getString(R.string.save)
        } else {
            getString(R.string.create)
        }
        menu?.findItem(R.id.action_create)?.isEnabled = createEnabled
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_create -> {
                // Reads the same supervisor extra that onCreate read into showSupervisorFields,
                // with false as the default.
                val assignedUsersVisible = intent?.getBooleanExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, false) ?: false
                // Keeps only '+' and digits from the picker's full number, so "+1 (555) 010-0000"
                // becomes "+15550100000". If reading the full number throws, the exception is
                // logged and the default country code with its plus sign is sent instead.
                val contactPhone = try {
                    val phoneRegex = """[^+0-9]""".toRegex()
                    val fullPhoneNumberWithPlus = job_new_phone_prefix.fullNumberWithPlus
                    phoneRegex.replace(fullPhoneNumberWithPlus, "")
                } catch (illEx: Exception) {
                    logger?.w("Failed to get phone number with prefix", illEx)
                    job_new_phone_prefix.defaultCountryCodeWithPlus
                }

                // Sends the trimmed text fields, the cleaned phone and the supervisor flag to
                // handleCreateOrEdit; the lambda receives the outcome. The two error results open
                // a dialog and keep the screen open. Both success results set RESULT_OK with the
                // job's localId and finish; only a create also shows a toast. Analytics events are
                // logged only when an AnalyticsModule is present.
                newJobViewModel.handleCreateOrEdit(
                    edtJobName.text?.trim().toString(),
                    edtJobDescription.text?.trim().toString(),
                    job_new_address_input.text?.trim().toString(),
                    job_contact_name_input.text?.trim().toString(),
                    job_contact_email_input.text?.trim().toString(),
                    contactPhone,
                    assignedUsersVisible
                ) { editOrCreateJobResult ->
                    when (editOrCreateJobResult.result) {
                        EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME -> showJobWithSameNameErrorDialog()
                        EditJobResult.Result.ERROR_JOB_INTERSECTION -> showJobIntersectionErrorDialog(editOrCreateJobResult.job)
                        EditJobResult.Result.SUCCESS_CREATE -> {
                            analyticsRepo?.logEvent(JobAnalytics.Event.JOB_CREATED)
                            Toast.makeText(this, R.string.job_created_successfully, Toast.LENGTH_LONG).show()
                            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_JOB_LOCAL_ID, editOrCreateJobResult.job?.localId))
                            finish()
                        }
                        EditJobResult.Result.SUCCESS_EDIT -> {
                            analyticsRepo?.logEvent(JobAnalytics.Event.JOB_EDITED)
                            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_JOB_LOCAL_ID, editOrCreateJobResult.job?.localId))
                            finish()
                        }
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows an error whose only button moves focus back to the title field, so the user can rename
     * the job.
     */
    private fun showJobWithSameNameErrorDialog() {
        val jobWithSameNameDialog = alert {
            titleResource = R.string.error
            messageResource = R.string.error_job_with_same_name
            positiveButton(getString(R.string.change)) {
                edtJobName.requestFocus()
            }
        }
        jobWithSameNameDialog.show()
    }

    /**
     * When the conflicting job is known, builds its objective, start date ("MMM dd, yyyy") and
     * start and end times ("hh:mm a", for example "03:30 PM") into the message and passes the
     * result through SpannableTextUtils.getSpannedText. A start or end value that is null goes
     * into the format as null. A null job gets the generic message instead.
     */
    private fun showJobIntersectionErrorDialog(job: Job?) {
        val message = if (job != null) {
            val jobStartDate = job.startDateTime?.toString("MMM dd, yyyy")
            val jobStartTime = job.startDateTime?.toString("hh:mm a")
            val jobEndTime = job.endDateTime?.toString("hh:mm a")
            val messageText = getString(R.string.error_job_intersection, job.objective, jobStartDate, jobStartTime, jobEndTime)
            SpannableTextUtils.getSpannedText(messageText)
        } else {
            getString(R.string.error_job_intersection_default)
        }
        val jobIntersectionErrorDialog = alert {
            titleResource = R.string.error
            this.message = message
            positiveButton(android.R.string.ok) { it.dismiss() }
        }
        jobIntersectionErrorDialog.show()
    }

    /**
     * The view model is obtained through ViewModelProvider with this activity as owner, so the
     * same instance survives configuration changes. Each observer below redraws one section of the
     * form, and all of them are bound to this activity's lifecycle.
     */
    private fun setupViewModels() {
        val viewModelFactory = ViewModelFactory(this.application)
        newJobViewModel = ViewModelProvider(this, viewModelFactory)[NewJobViewModel::class.java]

        // Preferences decide whether the items overview is visible and whether the place-required
        // indicator is shown.
        newJobViewModel.jobPrefs.observe(this) { prefs ->
            job_items_overview.visibility = if (prefs.itemsVisible) View.VISIBLE else View.GONE
            textView7_required_indicator.visibility = if (prefs.poiIdRequired) View.VISIBLE else View.GONE
        }

        newJobViewModel.jobToEdit.observe(this) { jobToEdit ->
            jobToEdit?.let(::bindJobToEditBasicInfo)
        }

        // Adds the item quantities with BigDecimal, counting a null quantity as zero. For example,
        // quantities 2, null and 1.5 give 3.5, which is shown through the items_overview string.
        newJobViewModel.items.observe(this) { items ->
            val count = items.fold(BigDecimal.ZERO) { acc, i ->
                acc + (i.quantity ?: BigDecimal.ZERO)
            }
            job_items_overview.findViewById<TextView>(R.id.job_items_overview_articles).text = getString(R.string.items_overview, count)
        }

        // The type row is shown only when at least one type exists. Its click listener captures
        // the list from this emission and is replaced on the next one.
        newJobViewModel.jobTypes.observe(this) {
            new_job_select_job_type_layout.visibility = if (!it.isNullOrEmpty()) View.VISIBLE else View.GONE
            new_job_select_job_type_layout.setOnClickListener { _ -> showSelectJobTypeDialog(it) }
        }

        // Looks up the selected id in the current jobTypes. If there is no match or no list, the
        // empty state is drawn: a larger gray label and the arrow. On a match, the type name
        // appears, the label shrinks to a caption, and the remove icon sets the id to null, which
        // sends this observer back to the empty state. The observer runs only when the selected id
        // changes, not when jobTypes alone does.
        newJobViewModel.selectedJobTypeId.observe(this) { selectedJobTypeId ->
            val jobType = newJobViewModel.jobTypes.value?.firstOrNull { it.id == selectedJobTypeId }
            new_job_type_text.visibility = if (jobType != null) View.VISIBLE else View.GONE

            if (jobType == null) {
                new_job_type_label.textSize = 16F
                new_job_type_label.setTextColor(ContextCompat.getColor(this, R.color.gray_text_2))
                new_job_type_arrow_icon.visibility = View.VISIBLE
                new_job_type_remove_icon.visibility = View.GONE
            } else {
                new_job_type_text.text = jobType.name
                new_job_type_label.textSize = 12F
                new_job_type_label.setTextColor(ContextCompat.getColor(this, R.color.jobs_lib_color_gray_text))
                new_job_type_arrow_icon.visibility = View.GONE
                new_job_type_remove_icon.visibility = View.VISIBLE
                new_job_type_remove_icon.setOnClickListener {
                    newJobViewModel.setSelectedJobTypeId(null)
                }
            }
        }

        // The arrow and the click handler are present only when there are at least two statuses to
        // choose from. With null, zero or one status, the listener is removed and the row cannot
        // be clicked.
        newJobViewModel.filteredJobStatuses.observe(this) {
            if (it != null && it.size > 1) {
                new_job_status_arrow_icon.visibility = View.VISIBLE
                new_job_select_job_status_layout.setOnClickListener { _ ->
                    showSelectJobStatusDialog(it)
                }
            } else {
                new_job_status_arrow_icon.visibility = View.GONE
                new_job_select_job_status_layout.setOnClickListener(null)
            }
        }

        // The whole status row is hidden while no status is selected. Otherwise the icon is tinted
        // with the status colour through parseColor, and the status name is shown.
        newJobViewModel.selectedStatus.observe(this) { status ->
            new_job_select_job_status_layout.visibility = if (status != null) View.VISIBLE else View.GONE

            status?.let {
                new_job_status_icon.setColorFilter(parseColor(status.color, this))
                new_job_status_text.text = status.name
            }
        }

        newJobViewModel.dateStr.observe(this) {
            populateStartDate(it)
        }

        newJobViewModel.startTimeStr.observe(this) {
            populateStartHour(it)
        }

        newJobViewModel.endTimeStr.observe(this) {
            populateEndHour(it)
        }

        newJobViewModel.durationStr.observe(this) {
            populateDuration(it)
        }

        newJobViewModel.poi.observe(this) { poi ->
            populatePoi(poi)
        }

        newJobViewModel.poiSubtitle.observe(this) { subtitle ->
            subtitle?.let {
                poiLayout.findViewById<AppCompatTextView>(R.id.txtDistance).text = it
            }
        }

        // A null colour tints the tack light gray. Otherwise the value goes through parseColor,
        // with R.color.poi_without_group as the third argument.
        newJobViewModel.poiColor.observe(this) { color ->
            color?.let {
                poiLayout.findViewById<AppCompatImageView>(R.id.imgTack).setColorFilter(
                    parseColor(it, this, R.color.poi_without_group)
                )
            } ?: run {
                poiLayout.findViewById<AppCompatImageView>(R.id.imgTack).setColorFilter(
                    Color.LTGRAY
                )
            }
        }

        newJobViewModel.selectedForms.observe(this) { selectedForms ->
            selectedForms?.let {
                formsAdapter.setData(selectedForms)
            }
        }

        // HIDE and SHOW set the message's visibility. SHOW_OR_SHAKE uses shakeOrShow, so a
        // repeated failed attempt shakes a message that is already visible. Any other value, null
        // included, changes nothing.
        newJobViewModel.showTitleRequiredError.observe(this) {
            when (it) {
                ShakeableErrorState.SHOW -> txtTitleRequired.visibility = View.VISIBLE
                ShakeableErrorState.HIDE -> txtTitleRequired.visibility = View.GONE
                ShakeableErrorState.SHOW_OR_SHAKE -> txtTitleRequired.shakeOrShow()
                else -> {
                    // No-op
                }
            }
        }

        newJobViewModel.showInvalidTimesMessage.observe(this) {
            when (it) {
                ShakeableErrorState.SHOW -> txtTimeError.visibility = View.VISIBLE
                ShakeableErrorState.HIDE -> txtTimeError.visibility = View.GONE
                ShakeableErrorState.SHOW_OR_SHAKE -> txtTimeError.shakeOrShow()
                else -> {
                    // No-op
                }
            }
        }

        // Creating and editing progress both go through toggleProgress. A null value counts as
        // false, and the second argument picks the "creating" or "saving" text.
        newJobViewModel.showCreatingProgress.observe(this) {
            val showCreatingProgress = it ?: false
            toggleProgress(showCreatingProgress, false)
        }

        newJobViewModel.showEditingProgress.observe(this) {
            val showEditingProgress = it ?: false
            toggleProgress(showEditingProgress, true)
        }

        // Stores the flag and rebuilds the menu, so the create or save item follows the view
        // model's validation.
        newJobViewModel.createEnabled.observe(this) { createEnabled ->
            this.createEnabled = createEnabled
            invalidateOptionsMenu()
        }

        newJobViewModel.recurrence.observe(this) {
            setRecurrenceText(it)
        }

        // Custom fields are rebuilt both when the schema changes and when the stored values
        // change, in the second case from the current schema value. Generators that write a
        // default through setCustomField can therefore trigger one more pass. On that pass the
        // value is already stored, so the defaults are not written again.
        newJobViewModel.jsonSchema.observe(this) { bindJsonSchema(it) }
        newJobViewModel.customFields.observe(this) { bindJsonSchema(newJobViewModel.jsonSchema.value) }
        // When a sum exists, it is shown in a read-only "Total" row without its required
        // indicator. stripTrailingZeros().toPlainString() turns 12.500 into "12.5" and 1E+2 into
        // "100". A null sum hides the row.
        newJobViewModel.customFieldsSum.observe(this) {
            Log.w("JOB", "custom fields sum: $it")
            if (it != null) {
                custom_fields_total.visibility = View.VISIBLE
                custom_fields_total.custom_field_title.text = getString(R.string.total)
                custom_fields_total.custom_field_value.setText(it.stripTrailingZeros().toPlainString())
                custom_fields_total.custom_field_value.isEnabled = false
                custom_fields_total.custom_field_required_indicator.visibility = View.GONE
            } else {
                custom_fields_total.visibility = View.GONE
            }
        }

        // Scrolls to the custom-fields section, 16dp past its top, and shows a short snackbar
        // asking for the required values.
        newJobViewModel.missingRequiredCustomFieldsEvent.observe(this) {
            val y = custom_fields_layout.y
            nestedScrollView.smoothScrollTo(0, y.toInt() + dip(16))
            val snackbar = Snackbar.make(nestedScrollView, R.string.jobs_lib_please_fill_required_custom_fields, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }

        // Scrolls to the place row, 16dp past its top, and shows a snackbar asking for a place.
        newJobViewModel.missingPoi.observe(this) {
            val y = selectPoiLayout.y
            nestedScrollView.smoothScrollTo(0, y.toInt() + dip(16))
            val snackbar = Snackbar.make(nestedScrollView, R.string.jobs_lib_please_select_poi, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }

        newJobViewModel.assignedUsers.observe(this) { bindAssignedUsers(it) }
    }

    /**
     * With no users, draws the empty state: a large gray label and the arrow. Otherwise the text
     * shows the names joined by ", ", and the remove icon clears the selection by passing an empty
     * list, which brings back the empty state.
     */
    private fun bindAssignedUsers(users: List<User>?) {
        assigned_users_text.visibility = if (!users.isNullOrEmpty()) View.VISIBLE else View.GONE

        if (users.isNullOrEmpty()) {
            assigned_users_label.textSize = 16F
            assigned_users_label.setTextColor(ContextCompat.getColor(this, R.color.gray_text_2))
            assigned_users_arrow_icon.visibility = View.VISIBLE
            assigned_users_remove_icon.visibility = View.GONE
        } else {
            assigned_users_text.text = users.map { it.name }.joinToString(", ")
            assigned_users_label.textSize = 12F
            assigned_users_label.setTextColor(ContextCompat.getColor(this, R.color.jobs_lib_color_gray_text))
            assigned_users_arrow_icon.visibility = View.GONE
            assigned_users_remove_icon.visibility = View.VISIBLE
            assigned_users_remove_icon.setOnClickListener {
                newJobViewModel.setAssignedUsers(listOf())
            }
        }
    }

    /**
     * Every rebuild runs inside jsonSchemaLock, so two rebuilds never interleave their removal and
     * re-adding of views.
     */
    private fun bindJsonSchema(jsonSchema: JobsJsonSchema?) {
        synchronized(jsonSchemaLock) { generateCustomFields(jsonSchema) }
    }

    /**
     * A null schema or one with no properties hides the section and leaves its children untouched.
     * Otherwise the old views are removed and one view is added per property, in the order the
     * properties map iterates. A boolean type gets a checkbox, and a string type with a non-empty
     * enum gets a spinner. Any other type gets a text input, and only that branch receives the
     * required flag. Stored values are looked up in customFields by the property key.
     */
    private fun generateCustomFields(jsonSchema: JobsJsonSchema?) {
        if (jsonSchema == null || jsonSchema.properties.isEmpty()) {
            custom_fields_layout.visibility = View.GONE
            return
        }
        val properties = jsonSchema.properties
        custom_fields_content.removeAllViews()
        properties.forEach {
            val value = newJobViewModel.customFields.value?.get(it.key)
            val customFieldView = if (it.value.type == "boolean") {
                generateBooleanCustomFieldView(
                    fieldName = it.key,
                    value = value as? Boolean
                )
            } else if (it.value.type == "string" && !it.value.enum.isNullOrEmpty()) {
                generateSingleChoiceCustomFieldView(
                    fieldName = it.key,
                    items = it.value.enum.orEmpty(),
                    value = value?.toString()
                )
            } else {
                generateTextInputCustomFieldView(
                    fieldName = it.key,
                    fieldType = it.value.type,
                    maximum = it.value.maximum,
                    maxLength = it.value.maxLength,
                    value = value?.toString(),
                    required = jsonSchema.required?.contains(it.key) ?: false
                )
            }
            custom_fields_content.addView(customFieldView)
        }
        custom_fields_layout.visibility = View.VISIBLE
    }

    /**
     * Builds a text input for one field. The required indicator starts visible for every required
     * field; after each edit it stays only while the input is blank. Edits that fail the checks
     * below are not stored, so the view model keeps its previous value. Clearing an integer field,
     * for example, leaves the last parsed number in place.
     */
    private fun generateTextInputCustomFieldView(
        fieldName: String,
        fieldType: String?,
        maximum: Long?,
        maxLength: Int?,
        value: String?,
        required: Boolean
    ): View {
        val customFieldView = View.inflate(this, R.layout.jobs_lib_new_job_text_custom_field, null)

        customFieldView.custom_field_title.text = fieldName
        customFieldView.custom_field_value.setText(value ?: "")
        customFieldView.custom_field_required_indicator.visibility = if (required) View.VISIBLE else View.GONE

        customFieldView.custom_field_value.hint = getString(R.string.jobs_custom_field_hint, fieldName)

        when (fieldType) {
            "integer" -> {
                customFieldView.custom_field_value.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                customFieldView.custom_field_value.doAfterTextChanged { text ->
                    val input = text?.toString().orEmpty()
                    customFieldView.custom_field_required_indicator.visibility =
                        if (required && input.isBlank()) View.VISIBLE else View.GONE
                    val number = input.toLongOrNull()
                    if (number != null && (maximum == null || number <= maximum)) {
                        newJobViewModel.setCustomField(fieldName, number)
                    }
                }
            }
            "number" -> {
                customFieldView.custom_field_value.inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_SIGNED or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL
                customFieldView.custom_field_value.doAfterTextChanged { text ->
                    val input = text?.toString().orEmpty()
                    customFieldView.custom_field_required_indicator.visibility =
                        if (required && input.isBlank()) View.VISIBLE else View.GONE
                    val number = input.toBigDecimalOrNull()
                    if (number != null && (maximum == null || number <= maximum.toBigDecimal())) {
                        newJobViewModel.setCustomField(fieldName, number)
                    }
                }
            }
            else -> {
                customFieldView.custom_field_value.inputType = InputType.TYPE_CLASS_TEXT
                customFieldView.custom_field_value.doAfterTextChanged { text ->
                    val input = text?.toString().orEmpty()
                    customFieldView.custom_field_required_indicator.visibility =
                        if (required && input.isBlank()) View.VISIBLE else View.GONE
                    if (maxLength == null || input.length <= maxLength) {
                        newJobViewModel.setCustomField(fieldName, input)
                    }
                }
            }
        }

        return customFieldView
    }

    /**
     * An unknown or null stored value gives index -1, which is coerced to 0, so the first item is
     * preselected. When nothing was stored, the first item is also written as the field's value.
     * The caller passes this function only non-empty lists, so items[0] exists.
     */
    private fun generateSingleChoiceCustomFieldView(fieldName: String, items: List<String>, value: String?): View {
        val selectedIndex = items.indexOf(value).coerceAtLeast(0)
        val customFieldView = View.inflate(this, R.layout.jobs_lib_new_job_single_choice_custom_field, null)
        customFieldView.custom_field_single_choice_title.text = fieldName
        customFieldView.custom_field_spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            items
        )
        customFieldView.custom_field_spinner.setSelection(selectedIndex)
        customFieldView.custom_field_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                newJobViewModel.setCustomField(fieldName, items[position])
            }
        }
        if (value == null) {
            newJobViewModel.setCustomField(fieldName, items[0])
        }
        return customFieldView
    }

    /**
     * The checkbox is checked only when the stored value is true. When nothing was stored, false
     * is written, so the field always has a value once it is shown.
     */
    private fun generateBooleanCustomFieldView(fieldName: String, value: Boolean?): View {
        val customFieldView = View.inflate(this, R.layout.jobs_lib_new_job_boolean_custom_field, null)
        customFieldView.custom_field_boolean_title.text = fieldName
        customFieldView.custom_field_checkbox.isChecked = value == true
        customFieldView.custom_field_checkbox.setOnCheckedChangeListener { _, isChecked ->
            newJobViewModel.setCustomField(fieldName, isChecked)
        }
        if (value == null) {
            newJobViewModel.setCustomField(fieldName, false)
        }
        return customFieldView
    }

    /**
     * Opens the type picker with the current selection, which is found by id and is null when
     * there is no match. An empty or null list opens nothing.
     */
    private fun showSelectJobTypeDialog(jobTypes: List<JobType>?) {
        if (!jobTypes.isNullOrEmpty()) {
            val selectedJobType = newJobViewModel.selectedJobTypeId.value
            val dialog = SelectJobTypeDialogFragment.newInstance(jobTypes, jobTypes.firstOrNull { it.id == selectedJobType })
            val fragmentManager = this.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            dialog.show(fragmentTransaction, "select_job_type")
        }
    }

    /**
     * Opens the status picker, preselecting the current status. An empty list opens nothing.
     */
    private fun showSelectJobStatusDialog(statuses: List<JobStatus>) {
        if (statuses.isNotEmpty()) {
            val dialog = SelectJobStatusDialogFragment.newInstance(statuses, newJobViewModel.selectedStatus.value)
            val fragmentManager = this.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            dialog.show(fragmentTransaction, "select_job_status")
        }
    }

    /**
     * A null recurrence text shows "do not repeat" in gray with the arrow. Any other text is shown
     * in black with a remove icon that calls removeRecurrence.
     */
    private fun setRecurrenceText(recurrence: Recurrence?) {
        val recurrenceText = getRecurrenceText(recurrence, this)
        if (recurrenceText == null) {
            new_job_recurrence_text.setText(R.string.do_not_repeat)
            new_job_recurrence_text.textColorResource = R.color.gray_text_2
            new_job_arrow_recurrence_icon.visibility = View.VISIBLE
            new_job_remove_recurrence_icon.visibility = View.GONE
        } else {
            new_job_recurrence_text.text = recurrenceText
            new_job_recurrence_text.textColorResource = android.R.color.black
            new_job_arrow_recurrence_icon.visibility = View.GONE
            new_job_remove_recurrence_icon.visibility = View.VISIBLE
            new_job_remove_recurrence_icon.setOnClickListener {
                newJobViewModel.removeRecurrence()
            }
        }
    }

    /**
     * The first call makes a hidden message visible; each later call, while it is still visible,
     * plays the shake animation instead.
     */
    private fun TextView.shakeOrShow() {
        if (this.visibility == View.VISIBLE) {
            this.startAnimation(AnimationUtils.loadAnimation(this@NewJobActivity, R.anim.shake))
        } else {
            this.visibility = View.VISIBLE
        }
    }

    /**
     * With no start time, the end-hour row and the remove button are hidden, and the label falls
     * back to the generic "hour" with a gray placeholder. Setting a start time reveals the end row
     * and the remove button.
     */
    private fun populateStartHour(startHourString: String?) {
        if (startHourString != null) {
            endHourLayout.visibility = View.VISIBLE
            labelStartHour.setText(R.string.start_hour)
            txtStartHour.setText(startHourString)
            txtStartHour.setTextColor(Color.BLACK)
            imgBtnRemoveHours.visibility = View.VISIBLE
        } else {
            endHourLayout.visibility = View.GONE
            labelStartHour.setText(R.string.hour)
            txtStartHour.setText(R.string.no_scheduled_hour)
            txtStartHour.setTextColor(ContextCompat.getColor(this, R.color.gray_text_2))
            imgBtnRemoveHours.visibility = View.GONE
        }
    }

    /**
     * A null end time leaves the previous text as it is. The row's visibility follows the start
     * time in populateStartHour.
     */
    private fun populateEndHour(endHourString: String?) {
        if (endHourString != null) {
            txtEndHour.text = endHourString
        }
    }

    private fun populateDuration(durationStr: String?) {
        if (durationStr != null) {
            txtDuration.visibility = View.VISIBLE
            txtDuration.text = getString(R.string.duration_colon, durationStr)
        } else {
            txtDuration.visibility = View.GONE
        }
    }

    /**
     * Without a date, a placeholder is shown in the accent colour; a set date is shown in black.
     */
    private fun populateStartDate(dateString: String?) {
        if (dateString == null) {
            txtDate.text = getString(R.string.no_start_date)
            txtDate.setTextColor(accentColor(this))
        } else {
            txtDate.text = dateString
            txtDate.setTextColor(Color.BLACK)
        }
    }

    /**
     * If no dialog is tracked, a request to show creates one with the "saving" or "creating" text.
     * If one is tracked and a show is requested, a new dialog replaces it only when it is no
     * longer showing; otherwise nothing changes. A hide request dismisses the tracked dialog and
     * forgets it.
     */
    private fun toggleProgress(showProgress: Boolean, isEdit: Boolean) {
        progressDialog?.let {
            if (showProgress) {
                if (!it.isShowing) progressDialog = if (isEdit) {
                    ProgressDialog.show(
                        this,
                        null,
                        getString(R.string.saving_changes),
                        true,
                        false
                    )
                } else {
                    ProgressDialog.show(
                        this,
                        null,
                        getString(R.string.creating_job),
                        true,
                        false
                    )
                }
                return
            }
            it.dismiss()
            progressDialog = null
        } ?: run {
            if (showProgress) {
                progressDialog = if (isEdit) {
                    ProgressDialog.show(
                        this,
                        null,
                        getString(R.string.saving_changes),
                        true,
                        false
                    )
                } else {
                    ProgressDialog.show(
                        this,
                        null,
                        getString(R.string.creating_job),
                        true,
                        false
                    )
                }
            }
        }
    }

    /**
     * A null place hides the card and shows the "complete in any place" text. When a place exists,
     * its name is shown and the remove button calls removePoi. onPoiSelected also sets this
     * button's listener, and whichever of the two runs last is the one that stays.
     */
    private fun populatePoi(poi: LibraryPoi?) {
        if (poi != null) {
            poiLayout.findViewById<AppCompatTextView>(R.id.txtName).text = poi.name
            val imgBtnRemovePoi = poiLayout.findViewById<AppCompatImageButton>(R.id.imgBtnRemovePoi)
            imgBtnRemovePoi.setOnClickListener {
                newJobViewModel.removePoi()
            }
            poiLayout.visibility = View.VISIBLE
            txtCompleteInAnyPlace.visibility = View.GONE
        } else {
            poiLayout.visibility = View.GONE
            txtCompleteInAnyPlace.visibility = View.VISIBLE
        }
    }

    /**
     * Wires each row of the form to its dialog or action. All of them act through newJobViewModel
     * or open a picker that reports back through one of the listener callbacks.
     */
    private fun setClickListeners() {
        startDateLayout.setOnClickListener {
            showDateDialog()
        }
        startHourLayout.setOnClickListener {
            showStartTimeDialog()
        }
        endHourLayout.setOnClickListener {
            showEndTimeDialog()
        }
        imgBtnRemoveHours.setOnClickListener {
            newJobViewModel.removeHours()
        }
        selectPoiLayout.setOnClickListener {
            showPlaceDialog()
        }
        addFormLayout.setOnClickListener {
            showFormsDialog()
        }
        job_items_overview.setOnClickListener { showItemsDialog() }
        job_phone_from_contact_button.setOnClickListener { pickContact() }
        recurrenceLayout.setOnClickListener {
            showRecurrenceDialog()
        }
        assigned_users_layout.setOnClickListener {
            showSelectUsersDialog()
        }
    }

    /**
     * Passes the ids of the currently assigned users, or null when none are known, as the dialog's
     * preselection.
     */
    private fun showSelectUsersDialog() {
        val selectedUserIds = newJobViewModel.assignedUsers.value?.map { it.id }
        val dialogFragment = SelectMultipleUsersDialogFragment.newInstance(selectedUserIds)
        val fragmentManager = this.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        dialogFragment.show(fragmentTransaction, "select_multiple_users_dialog_fragment")
    }

    /**
     * Opens the preset recurrence dialog with the current rule. Choosing "custom" there comes back
     * through the no-argument onCustomRecurrenceSelected, which opens CustomRecurrenceDialog with
     * the same rule.
     */
    private fun showRecurrenceDialog() {
        RecurrenceDialog.show(supportFragmentManager, newJobViewModel.currentRecurrence())
    }

    override fun onDefaultRecurrenceSelected(frequency: Int) {
        newJobViewModel.setDefaultRecurrence(frequency)
    }

    override fun onRemoveRecurrence() {
        newJobViewModel.removeRecurrence()
    }

    override fun onCustomRecurrenceSelected() {
        CustomRecurrenceDialog.show(supportFragmentManager, newJobViewModel.currentRecurrence())
    }

    /**
     * Receives the custom dialog's result; a null endDate is passed on unchanged.
     */
    override fun onCustomRecurrenceSelected(frequency: Int, interval: Int, endDate: LocalDateTime?) {
        newJobViewModel.setCustomRecurrence(frequency, interval, endDate)
    }

    /**
     * Maybe request runtime permissions & then launch pick contact screen
     */
    private fun pickContact() {
        // If the permission is already granted, the picker opens at once. If a rationale is due,
        // an explanation is shown and the permission is requested only when the user taps OK.
        // Otherwise the permission is requested directly. A grant comes back through
        // onRequestPermissionsResult, which then opens the picker.
        if (!hasContactsPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                val alert = alert {
                    titleResource = R.string.permission_required
                    messageResource = R.string.jobs_contacts_permission_rationale
                    positiveButton(android.R.string.ok) {
                        ActivityCompat.requestPermissions(
                            this@NewJobActivity,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            REQUEST_PERMISSION_READ_CONTACTS
                        )
                    }
                }
                alert.show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    REQUEST_PERMISSION_READ_CONTACTS
                )
            }
        } else {
            startPickContactActivity()
        }
    }

    private fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * ACTION_PICK with the phone content type lets the user choose a single phone entry. The
     * result arrives in onActivityResult under REQUEST_PICK_CONTACT.
     */
    private fun startPickContactActivity() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent, REQUEST_PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens the contact picker only when the contacts request came back granted. An empty
        // grantResults, as for a cancelled request, does nothing.
        when (requestCode) {
            REQUEST_PERMISSION_READ_CONTACTS -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startPickContactActivity()
                }
            }
        }
    }

    /**
     * The forms the adapter currently shows are passed as the dialog's preselection after show()
     * is called. The chosen forms come back through onFormsSelected.
     */
    private fun showFormsDialog() {
        val dialog = SelectFormsDialogFragment()

        val fragmentManager = this.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        dialog.show(fragmentTransaction, "SelectFormsDialogFragmentTag")
        dialog.setSelectedForms(formsAdapter.getData())
    }

    /**
     * Uses the items of the job being edited, or an empty list when creating.
     */
    private fun showItemsDialog() {
        val jobToEdit = newJobViewModel.jobToEdit.value
        val items = jobToEdit?.items ?: listOf()
        val dialog = JobItemsDialogFragment.newEditableInstance(items)
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        dialog.show(fragmentTransaction, "JobItemsDialogFragment")
    }

    /**
     * Any location may be chosen. Creating a new place is allowed only when both the account
     * preference and the manifest flag allow it. The returned fragment is kept, so onResume can
     * check whether it is visible.
     */
    private fun showPlaceDialog() {
        val createPoiEnabled = getPoiCreationEnabled()
        selectPoiDialog = SelectPoiFragment.show(
            fragmentManager = supportFragmentManager,
            anyLocation = true,
            poiCreationEnabled = authApiClient.stsaPrefs.isRefPointCreate() && createPoiEnabled
        )
    }

    /**
     * Reads the boolean from the application's manifest meta-data. A missing bundle or key yields
     * false.
     */
    private fun getPoiCreationEnabled(): Boolean {
        val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val bundle = ai.metaData
        return bundle?.getBoolean("jobs_module_poi_creation_enabled", false) ?: false
    }

    override fun onCreatePoiFABClicked(dialog: Dialog?) {
        dialog?.dismiss()
    }

    /**
     * Clears the stored dialog reference. Updates are stopped unless a place was chosen; in that
     * case they keep running, matching what onResume requests.
     */
    override fun onDismissSelectPoiDialog() {
        selectPoiDialog = null
        if (!poiIsSelected) {
            removeLocationUpdates()
        }
    }

    /**
     * Marks a place as chosen and sends both the place and its group to the view model. It then
     * installs a remove handler that also resets poiIsSelected, so location updates stop being
     * kept alive for the place.
     */
    override fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?) {
        poiIsSelected = true
        newJobViewModel.setPoi(poi)
        newJobViewModel.setPoiGroup(poiGroup)
        val imgBtnRemovePoi = poiLayout.findViewById<AppCompatImageButton>(R.id.imgBtnRemovePoi)
        imgBtnRemovePoi.setOnClickListener {
            poiIsSelected = false
            newJobViewModel.removePoi()
        }
        dialog?.dismiss()
    }

    /**
     * Only closes the picker and shows the location in a toast. Neither the location nor the
     * address is passed to the view model.
     */
    override fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?) {
        dialog?.dismiss()
        Toast.makeText(this, "Location: " + location, Toast.LENGTH_LONG).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_PICK_CONTACT -> {
                // Keeps only '+' and digits from the picked number. For example, "(555) 010-0000"
                // becomes "5550100000" and goes into the number input. A number starting with '+'
                // goes to setFullNumber instead, falling back to the plain input if that throws.
                // An empty result is ignored.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val contactPhone = ContactInfo.getContactPhone(this, data)
                    val phoneRegex = """[^+0-9]""".toRegex()
                    val phoneNumber = contactPhone.replace(phoneRegex, "")
                    if (phoneNumber.isNotEmpty()) {
                        if (phoneNumber.startsWith("+")) {
                            try {
                                job_new_phone_prefix.setFullNumber(phoneNumber)
                            } catch (e: Exception) {
                                job_new_phone_input.setText(phoneNumber)
                            }
                        } else {
                            job_new_phone_input.setText(phoneNumber)
                        }
                    }
                }
            }
        }
    }

    /**
     * The view model's months are 1-based and the picker's are 0-based, so 1 is subtracted going
     * in and added coming out: January is 1, then 0 in the picker, then 1 again in setDate.
     * minDate is the current moment, so past days cannot be picked.
     */
    private fun showDateDialog() {
        val (year, month, day) = newJobViewModel.getCalendarDate()
        val dpd = DatePickerDialog.newInstance(
            { _, y, mo, d -> newJobViewModel.setDate(y, mo + 1, d) },
            year,
            month - 1,
            day
        )
        dpd.setTitle(getString(R.string.scheduled_date))
        dpd.minDate = Calendar.getInstance()
        dpd.show(supportFragmentManager, "new_job_date_dialog")
    }

    /**
     * Caps the start time at the end time when one is set. When the scheduled day is today, the
     * minimum becomes now. If now is already past the end time, the end moves to one hour after
     * now before the dialog opens: 14:20 against an end of 13:00 gives 15:20, and any time in hour
     * 23 gives 23:59. Cancelling restores the end time captured before the dialog opened, which
     * undoes that change.
     */
    fun showStartTimeDialog() {
        val startTime = newJobViewModel.getStartTime()
        val endTime = newJobViewModel.getNullableEndTime()
        val tpd = TimePickerDialog.newInstance({ _, h, m, _ ->
            newJobViewModel.setStartTime(h, m)
        }, startTime.hourOfDay, startTime.minuteOfHour, false)
        tpd.setTitle(getString(R.string.select_start_time))
        if (endTime != null) {
            tpd.setMaxTime(Timepoint(endTime.hourOfDay, endTime.minuteOfHour))
        }

        if (newJobViewModel.localStartDay == LocalDate.now()) {
            val nowCal = Calendar.getInstance()
            val now = Timepoint(nowCal[Calendar.HOUR_OF_DAY], nowCal[Calendar.MINUTE])

            if (endTime != null) {
                if (now > Timepoint(endTime.hourOfDay, endTime.minuteOfHour)) {
                    val (hour, minute) = if (now.hour == 23) {
                        23 to 59
                    } else {
                        (now.hour + 1) to now.minute
                    }
                    newJobViewModel.setEndTime(hour, minute)
                    tpd.setMaxTime(Timepoint(hour, minute))
                }
            }
            tpd.setMinTime(now)
        }
        tpd.setOnCancelListener(DialogInterface.OnCancelListener {
            if (endTime != null) newJobViewModel.setEndTime(endTime.hourOfDay, endTime.minuteOfHour)
        })
        tpd.showNow(supportFragmentManager, "startTimePickerDialog")
    }

    /**
     * Uses the start time as the minimum when one is set. Unlike the start-time dialog, there is
     * no check against the current time.
     */
    private fun showEndTimeDialog() {
        val endTime = newJobViewModel.getEndTime()
        val startTime = newJobViewModel.getNullableStartTime()
        val tpd = TimePickerDialog.newInstance({ _, h, m, _ ->
            newJobViewModel.setEndTime(h, m)
        }, endTime.hourOfDay, endTime.minuteOfHour, false)
        tpd.setTitle(getString(R.string.select_end_time))
        if (startTime != null) {
            tpd.setMinTime(Timepoint(startTime.hourOfDay, startTime.minuteOfHour))
        }
        tpd.showNow(supportFragmentManager, "endTimePickerDialog")
    }

    override fun onFormsSelected(forms: List<FormSummaryDAO>) {
        newJobViewModel.setForms(forms)
    }

    override fun onFormRemoved(form: FormSummaryDAO) {
        newJobViewModel.removeForm(form)
    }

    /**
     * Accepts only fixes that report an accuracy radius under 100 m and that isBetterThan prefers.
     * A fix with a 150 m radius, or with no accuracy at all, is dropped.
     */
    override fun onLocationChanged(location: Location) {
        // determine whether to use the location
        if (location.hasAccuracy() && location.accuracy < 100 &&
            isBetterThan(location, mLocation)) {
            mLocation = location
            newJobViewModel.setLocation(location)
        }
    }

    /**
     * No current fix means any new fix wins. Otherwise a newer timestamp wins whatever its
     * accuracy, and an older or equally old fix wins only if its radius is no larger. For example,
     * an older 10 m fix replaces a 30 m one, but an older 40 m fix does not.
     */
    private fun isBetterThan(newLocation: Location, location: Location?): Boolean {
        if (location == null) return true

        return (newLocation.time - location.time) > 0 ||
            (newLocation.accuracy - location.accuracy) <= 0
    }

    /**
     * The provider status callbacks are not used; the overrides stay empty.
     */
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    /**
     * Checks only fine location. Without it, determineLocation returns null even when coarse
     * location has been granted.
     */
    private fun hasLocationPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Without fine location, this asks for it and returns without registering. When a rationale is
     * due, the request is made only after OK, and "no" just closes the alert. With the permission,
     * it registers on the GPS, network and passive providers, each with a minimum interval of 30 s
     * and a minimum distance of 20 m.
     */
    private fun requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                val alert = alert {
                    titleResource = R.string.permission_not_granted
                    messageResource = R.string.jobs_location_permission_rationale_not_required
                    positiveButton(android.R.string.ok) {
                        ActivityCompat.requestPermissions(
                            this@NewJobActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_PERMISSION_LOCATION
                        )
                    }
                    negativeButton(android.R.string.no) { }
                }
                alert.show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_LOCATION)
            }
        } else {
            val minTime: Long = 30 * 1000 // 30 seconds
            val distance = 20f // 20 meters

            // Request updates from the gps, network and passive providers;
            // onLocationChanged keeps the better fix.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, distance, this)
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, distance, this)
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, distance, this)
        }
    }

    private fun removeLocationUpdates() {
        // Skips the call only when neither fine nor coarse location is granted. Otherwise
        // removeUpdates unregisters this listener from every provider at once.
        if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return
        } else {
            mLocationManager.removeUpdates(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the loading coroutine if it is still running, so loadJob cannot keep working on
        // a destroyed screen.
        jobScope.cancel()
    }

    override fun onJobTypeSelected(jobType: JobType) {
        newJobViewModel.setSelectedJobTypeId(jobType.id)
    }

    override fun onJobStatusSelected(jobStatus: JobStatus) {
        newJobViewModel.setSelectedJobStatus(jobStatus)
    }

    override fun onUsersSelected(list: List<User>) {
        newJobViewModel.setAssignedUsers(list)
    }

    /**
     * Create sends no job id and Edit sends the id to load; both carry the supervisor flag.
     * parseResult returns null for any result other than RESULT_OK. On success it returns the
     * job's local id from the result intent, or 0 when that extra is missing.
     */
    class CreateOrEditJobContract : ActivityResultContract<CreateOrEditJobContract.Input, Long?>() {
        sealed class Input(
            val jobLocalId: Long?,
            val showSupervisorFields: Boolean = false
        ) {
            class Create(showSupervisorFields: Boolean) : Input(null, showSupervisorFields)
            class Edit(jobLocalId: Long, showSupervisorFields: Boolean) : Input(jobLocalId, showSupervisorFields)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Long? {
            if (resultCode != Activity.RESULT_OK) return null
            return intent?.getLongExtra(EXTRA_JOB_LOCAL_ID, 0)
        }

        /**
         * A null input puts null for both extras. onCreate then finds no nonzero id and treats the
         * launch as a create, with the supervisor flag defaulting to false.
         */
        override fun createIntent(context: Context, input: Input?): Intent {
            return Intent(context, NewJobActivity::class.java)
                .putExtra(EXTRA_JOB_LOCAL_ID, input?.jobLocalId)
                .putExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, input?.showSupervisorFields)
        }
    }

    companion object {
        /**
         * Shared by the launching intent and the result intent, so callers can read the saved
         * job's id under the same key.
         */
        const val EXTRA_JOB_LOCAL_ID = "extra_job_local_id"
        private const val EXTRA_SHOW_SUPERVISOR_FIELDS = "extra_show_supervisor_fields"

        /**
         * The permission codes are matched in onRequestPermissionsResult, and REQUEST_PICK_CONTACT
         * is matched in onActivityResult.
         */
        private const val REQUEST_PERMISSION_LOCATION = 1
        private const val REQUEST_PERMISSION_READ_CONTACTS = 2
        private const val REQUEST_PICK_CONTACT = 2
    }
}
