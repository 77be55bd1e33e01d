/*
 * Shows one job's details and lets the user change its status, fill its forms, contact its contact
 * person, open directions and edit the job, then reports the outcome to the caller. onCreate takes
 * the modules from the application, sets up the view model and loads the job by local id or server
 * id from the intent extras. The view model's LiveData then drives the binding: the state stream
 * fills the job fields and the status stream fills the status bottom sheet. A status tap goes to
 * the view model, and its update events come back through completeJobResult, which sets the
 * activity result and may finish the screen. Location updates run from onResume to onPause and
 * feed the view model's location, which is used for the distance label and for starting forms.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.SphericalUtil
import com.squareup.picasso.Picasso

import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.lib.jobs.adapters.FormsAdapter
import info.obvobex.lib.jobs.adapters.isCurrentYear
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult
import info.obvobex.lib.jobs.ui.JobsContactBottomSheet
import info.obvobex.lib.jobs.utils.DateStringFormatUtils
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.jobs.utils.formatDistance
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.models.Poi

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Locale

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.jobs_lib_activity_job.*
import kotlinx.android.synthetic.main.jobs_lib_job_item_layout.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.longToast
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.Seconds

/**
 * Acts as its own location listener, status list callback, contact sheet click listener and forms
 * list click listener, so the adapters and the sheet call straight back into this screen.
 */
class JobActivity : AppCompatActivity(), LocationListener,
    JobStatusAdapter.JobStatusAdapterCallbacks,
    JobsContactBottomSheet.JobContactClickListener,
    FormsAdapter.OnFormClickedListener {
    /**
     * Set in initModules from the application object; any use before onCreate has called
     * initModules throws because the field is uninitialized.
     */
    private lateinit var poisModule: PoisModule
    private lateinit var jobsModule: JobsModule
    internal lateinit var authApiClient: AuthApiClient
    internal lateinit var formsModule: FormsModule
    /**
     * Stays null when the application does not implement AnalyticsModule; every logEvent call goes
     * through ?. so that analytics is optional.
     */
    private var analyticsRepo: AnalyticsRepository? = null
    private lateinit var viewModel: JobViewModel
    /**
     * Owned by this screen and cancelled in onDestroy, so a form launch still running when the
     * screen is destroyed is dropped.
     */
    private val fetchFormSummaryScope = MainScope()
    /**
     * Built at construction with this screen as its click listener; onCreate attaches it to the
     * forms list.
     */
    private val formsAdapter: FormsAdapter = FormsAdapter(this)
    private lateinit var locationManager: LocationManager
    private lateinit var jobStatusAdapter: JobStatusAdapter
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<RelativeLayout>
    /**
     * Read from the auth prefs in initModules; each job load passes it with !!, so loading throws
     * if no user id is stored.
     */
    private var userId: Long? = null

    // misc
    private var showEditOption = true //Condition to show edit option

    /**
     * Casts the application to each module interface and fails fast with IllegalArgumentException
     * if any of the four is missing; it must run before any field it assigns is read.
     */
    private fun initModules() {
        if (application !is JobsModule
            || application !is PoisModule
            || application !is FormsModule
            || application !is AuthApiClient) {
            throw IllegalArgumentException(
                "Must implement ${JobsModule::class.simpleName}, " +
                        "${PoisModule::class.simpleName} and " +
                        "${AuthApiClient::class.simpleName} in your application class")
        }
        jobsModule = application as JobsModule
        poisModule = application as PoisModule
        formsModule = application as FormsModule
        authApiClient = application as AuthApiClient
        userId = authApiClient.stsaPrefs.userId
        // Analytics is taken only when the application also implements AnalyticsModule.
        if (application is AnalyticsModule) {
            analyticsRepo = (application as AnalyticsModule).analyticsRepository
        }
    }

    /**
     * Modules come first because the view model and the loads depend on them, and setContentView
     * must come before any synthetic view access below. When the extras are present, the local id
     * is checked before the server id, and a bundle with neither id finishes the screen at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initModules()
        registerLogoutReceiver(this)
        setContentView(R.layout.jobs_lib_activity_job)
        setSupportActionBar(toolbar)
        job_forms_list.adapter = formsAdapter
        job_forms_list.layoutManager = LinearLayoutManager(this)
        jobStatusAdapter = JobStatusAdapter(this, this)
        statusRecyclerView.adapter = jobStatusAdapter
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        setUpBottomSheet()
        viewModel = setUpViewModel()
        viewModel.loadJobPreferences()
        intent?.extras?.let { bundle ->
            when {
                bundle.get(EXTRA_JOB_LOCAL_ID) != null -> {
                    // The extra is cast straight to Long, so a value of another type throws here.
                    val jobLocalId = bundle.get(EXTRA_JOB_LOCAL_ID) as Long
                    // A local id loads from storage; the resulting state arrives through the state
                    // observer set up in setUpViewModel.
                    viewModel.loadJobFromLocalStorage(jobLocalId, userId!!)
                }
                bundle.get(EXTRA_JOB_SERVER_ID) != null -> {
                    val jobServerId = bundle.get(EXTRA_JOB_SERVER_ID) as Long
                    // A server id loads from the network instead, and that result reaches the
                    // screen through the same state observer.
                    viewModel.loadJobFromNetwork(jobServerId, userId!!)
                }
                else -> finish()
            }
        }
        job_items_overview.setOnClickListener {
            showItemsDialog()
        }
        // Logged once per onCreate, so a recreated screen logs the event again.
        analyticsRepo?.logEvent(JobAnalytics.Event.JOB_OPENED)
    }

    /**
     * Runs on every non-loading state that carries a job, so the forms title, every bindJob step
     * and loadPrefs all run again on each such emission.
     */
    private fun initJob(job: Job) {
        // A cancelled result carrying the job id and objective is set up front, so leaving the
        // screen without completing or cancelling still reports which job was open.
        // completeJobResult overwrites it on success; a state bound after that, while the screen
        // is finishing (a reload still running when the status was chosen), keeps that result.
        if (!isFinishing) setResult(
            Activity.RESULT_CANCELED,
            Intent()
                .putExtra(RESULT_EXTRA_JOB_LOCAL_ID, job.localId)
                .putExtra(RESULT_EXTRA_JOB_OBJECTIVE, job.objective)
        )
        if (job.formIds.isNotEmpty()) {
            // The count is the number of form ids; for example three ids fill the job_forms string
            // with 3.
            job_forms_title.text = getString(R.string.job_forms, job.formIds.size)
        } else {
            job_forms.visibility = View.GONE
        }
        bindJob(job)
        loadPrefs()
    }

    /**
     * Configures the status chooser sheet and, once the first layout has run, sizes its peek
     * height, the content padding and the maximum height of the status list from measured view
     * positions.
     */
    private fun setUpBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from<RelativeLayout>(
            status_bottom_sheet_chooser
        ).apply {
            // The sheet opens 120dp below the top of the screen when expanded and starts
            // collapsed; the half-expanded ratio is set to a value just above zero.
            isFitToContents = true
            expandedOffset = dip(120)
            halfExpandedRatio = 0.000000001f
            state = BottomSheetBehavior.STATE_COLLAPSED
        }
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset goes from 0 when collapsed to 1 when expanded, so the two views
                // cross-fade; at 0.25, for example, the collapsed view is at alpha 0.75 and the
                // expanded view at 0.25.
                collapsed_view.alpha = (1 - slideOffset)
                expanded_view.alpha = slideOffset
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The current status row is hidden only in the fully expanded state; every other
                // state shows it again.
                current_status_layout.visibility = if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    View.GONE
                else
                    View.VISIBLE
            }
        })

        status_bottom_sheet_chooser.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the measurements below are taken once,
                // after the first layout, when positions and heights are known.
                status_bottom_sheet_chooser.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // After bottom sheet initial measurement, set peek height
                val peekHeight = collapsed_view.y + collapsed_view.height + dip(24)
                // Example at 3x density: collapsed_view at y 40px with height 100px plus 24dp
                // (72px) gives a peek height of 212px.
                bottomSheetBehavior.peekHeight = peekHeight.toInt()

                //adding bottom sheet peekHeight as padding to scrollView to prevent content from being behind
                //bottomSheet when on not full expanded state
                job_content.setPadding(0, 0, 0, peekHeight.toInt())


                // toolbar bottom + objective text bottom + expanded view offset + margin
                val heightAbove = toolbar.y +
                        toolbar.height +
                        job_objective.y +
                        job_objective.height +
                        expanded_view.y +
                        dip(16).toFloat()

                // The space left for the status list is the root height minus everything above it;
                // for a 2000px root and 600px above, the list is capped at 1400px and scrolls
                // inside the sheet.
                val desiredHeight = jobs_lib_job_activity_layout.height - heightAbove
                // The constraint set is cloned from expanded_view and applied back to it, so only
                // the maximum height of statusRecyclerView changes.
                val constraintSet = ConstraintSet()
                constraintSet.clone(expanded_view)
                constraintSet.constrainMaxHeight(R.id.statusRecyclerView, desiredHeight.toInt())
                constraintSet.applyTo(expanded_view)
            }
        })
    }

    private fun showItemsDialog() {
        // Before any state has been loaded, the dialog opens with an empty list instead of
        // failing.
        val items = viewModel.state.value?.job?.items ?: emptyList()

        JobItemsDialogFragment.newInstance(items).also { dialog ->
            with(supportFragmentManager.beginTransaction()) {
                // This show overload takes the transaction and commits it itself.
                dialog.show(this, "JobItemsDialogFragment")
            }
        }
    }

    /**
     * Switches the sheet to the chooser for a pending-workflow status, and a tap on the current
     * status row expands the sheet only from the collapsed state. A null status leaves the
     * previous name and colour in place.
     */
    private fun setActiveStatusLayout(status: JobStatus?) {
        status_bottom_sheet_chooser.visibility = View.VISIBLE
        completed_status_bottom_sheet.visibility = View.GONE
        current_status_layout.setOnClickListener {
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        status?.apply {
            current_status.text = name
            square_icon.setColorFilter(parseColor(color, this@JobActivity))
        }
    }

    /**
     * Runs the repository lookup on the IO dispatcher; the result is null when jobsModule has no
     * usersRepository.
     */
    private suspend fun getUser(createdBy: Long): User? {
        return withContext(Dispatchers.IO) {
            jobsModule.usersRepository?.getUser(createdBy)
        }
    }

    private fun loadPrefs() {
        // Starts on a fresh MainScope and moves the work to the IO dispatcher.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                loadPrefsOnIo(this@JobActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Location updates are registered only while the screen is in the foreground; onPause
        // removes them.
        requestLocationUpdates()
    }

    override fun onPause() {
        // Updates are removed before super.onPause so that the listener is detached while the
        // screen is still valid.
        removeLocationUpdates()
        super.onPause()
    }

    /**
     * Shows the straight-line distance from the last known device location to the job's point of
     * interest, and hides the label when either one is missing. bindJob calls it only when the job
     * has no address.
     */
    private fun populateDistance() {
        val currentState = viewModel.state.value
        val poi = currentState?.poi
        val currentLocation = currentState?.location

        if (poi != null && currentLocation != null) {
            val userLatLng = LatLng(currentLocation.latitude, currentLocation.longitude)
            val poiLatLng = LatLng(poi.latitude, poi.longitude)
            // computeDistanceBetween returns meters on a sphere; formatDistance turns that number
            // into the displayed text, which is appended after the distance label and a colon.
            val distance = SphericalUtil.computeDistanceBetween(userLatLng, poiLatLng)
            val formattedDistance = formatDistance(distance)
            job_location_address.visibility = View.VISIBLE
            job_location_address.text = getString(R.string.distance)
            job_location_address.append(": $formattedDistance")
        } else {
            job_location_address.visibility = View.GONE
        }
    }

    /**
     * With permission granted, tracking starts at once. When the system says a rationale is due,
     * the explanation dialog is shown. Otherwise the system permission prompt is shown, and its
     * answer comes back in onRequestPermissionsResult.
     */
    private fun requestLocationUpdates() {
        if (hasLocationPermission()) {
            initLocationStuff()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionRequiredDialog()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_LOCATION)
            }
        }
    }

    /**
     * Opens this app's system settings page; the REQUEST_APP_SETTINGS result is handled in
     * onActivityResult, which finishes the screen if location permission is still missing.
     */
    internal fun goToSettings() {
        with(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        {
            addCategory(Intent.CATEGORY_DEFAULT)

            startActivityForResult(this, REQUEST_APP_SETTINGS)
        }
    }

    /**
     * Callers reach this only after a permission check or a grant. It seeds the view model with
     * the last known GPS fix, or the network fix if there is no GPS fix, and then subscribes to
     * three providers with a 15 second minimum interval and a 20 meter minimum distance.
     */
    @SuppressLint("MissingPermission")
    private fun initLocationStuff() {
        var lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if(lastKnown == null) {
            lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
        if(lastKnown != null) {
            lastKnown.let {
                viewModel.setLocation(it)
            }
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15_000, 20f, this)
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000, 20f, this)
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 15_000, 20f, this)
    }

    /**
     * An empty grantResults array, as when the prompt is interrupted, is handled like a denial and
     * shows the rationale dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocationStuff()
            } else {
                showPermissionRequiredDialog()
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must choose OK or Cancel,
     * and each button hands off to its own handler with this screen.
     */
    private fun showPermissionRequiredDialog() {
        alert {
            titleResource = R.string.permission_required
            messageResource = R.string.jobs_location_permission_rationale
            isCancelable = false
            positiveButton(android.R.string.ok) {
                it.onPermissionDialogOk(this@JobActivity)
            }
            negativeButton(android.R.string.cancel) {
                it.onPermissionDialogCancel(this@JobActivity)
            }
        }.show()
    }

    /**
     * Removes the listener when fine or coarse permission is granted; when neither is granted,
     * nothing is done.
     */
    @SuppressLint("MissingPermission")
    private fun removeLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else locationManager.removeUpdates(this)
    }

    /**
     * Each fix from any of the three providers replaces the view model's location.
     */
    override fun onLocationChanged(location: Location) {
        viewModel.setLocation(location)
    }

    /**
     * An address takes precedence over the distance label, which is shown only for jobs without an
     * address. The creator is looked up in a coroutine and bound when the lookup returns.
     */
    private fun bindJob(job: Job) {
        job_objective.text = job.objective
        job_description_value.text = job.description
        job_description.visibility = if (job.description.isNullOrEmpty()) View.GONE else View.VISIBLE

        val hasNoAddress = job.address.isNullOrEmpty()
        if(hasNoAddress) {
            populateDistance()
        } else { // If has address set it
            job_location_address.visibility = View.VISIBLE
            job_location_address.text = job.address
        }

        bindContact(job.contactName, job.contactEmail, job.contactPhone)

        bindJobType(job.jobTypeId)

        bindDates(job.startDay, job.startDateTime, job.endDateTime)

        MainScope().launch {
            val user = getUser(job.createdBy)
            bindCreatedBy(user)
        }
    }

    /**
     * Builds one row per custom field. removeAllViews runs first, so binding again replaces the
     * rows instead of adding duplicates.
     */
    private fun bindCustomFields(customFields: Map<String, String>?) {
        if(customFields.isNullOrEmpty()) {
            job_custom_fields.visibility = View.GONE
        } else {
            job_custom_fields.visibility = View.VISIBLE
            job_custom_fields.removeAllViews()
            for ((k, value) in customFields) {
                val itemView = View.inflate(this, R.layout.jobs_lib_job_item_layout, null)
                // Keys are shown with their first letter upper-cased in the default locale, for
                // example "color" becomes "Color".
                itemView.job_field_title.text = k.capitalize(Locale.getDefault())
                itemView.job_field_value.text = value
                job_custom_fields.addView(itemView)
            }
        }
    }

    /**
     * Chooses between the active chooser layout and the closed layout, then fills the status list
     * and enables forms only while the status is a pending-workflow one.
     */
    private fun bindStatus(
        jobStatusSelectedId: Long,
        lastStatusChangeDate: LocalDateTime?,
        completionStatusesState: CompletionStatusesState,
        statuses: List<JobStatus>
    ) {
        val selectedJobStatus = statuses.find { it.id == jobStatusSelectedId }
        // A selected id that is not in the list gives a null status, which takes the closed branch
        // and shows the not-available text.
        if (selectedJobStatus?.isPendingWorkFlow == true) {
            setActiveStatusLayout(selectedJobStatus)
        } else {
            showEditOption = false
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, which now hides the edit
            // action.
            invalidateOptionsMenu()
            setCompletedOrCancelledStatusLayout(selectedJobStatus, lastStatusChangeDate)
        }

        val finalList = mutableListOf<JobStatus>()
        // Keeps selectable statuses plus the current one even if it is not selectable, so the
        // adapter can still mark the current status.
        statuses.forEach { status ->
            if (status.isSelectable || status.id == jobStatusSelectedId) {
                finalList.add(status)
            }
        }

        jobStatusAdapter.setData(finalList)
        jobStatusAdapter.setCurrentStatus(jobStatusSelectedId)
        jobStatusAdapter.enableCompletionStatuses(completionStatusesState)

        //Updating availability of forms
        formsAdapter.setFormsEnabled(selectedJobStatus?.isPendingWorkFlow == true)
    }

    /**
     * Shows the closed-status sheet with the status name, its colour and a date relative to today;
     * it falls back to the not-available text and the cancelled grey when the status is null.
     */
    private fun setCompletedOrCancelledStatusLayout(status: JobStatus?, closedDateTime: LocalDateTime?) {
        completed_status_bottom_sheet.visibility = View.VISIBLE
        status_bottom_sheet_chooser.visibility = View.GONE

        val statusText: String?
        val statusColor: Int

        if (status != null) {
            statusText = status.name
            // parseColor gets the cancelled grey as its fallback colour.
            statusColor = parseColor(status.color, this, R.color.cancelled_gray)
        } else {
            statusText = getString(R.string.not_available)
            statusColor = ContextCompat.getColor(this, R.color.cancelled_gray)
        }

        completed_status.text = statusText
        completed_square_icon.setColorFilter(statusColor)

        if (closedDateTime != null) {
            completed_status_datetime.visibility = View.VISIBLE
            // Without a last status change date, the date line is hidden.
            completed_status_datetime.text = DateStringFormatUtils.relativeToToday(this, closedDateTime.toDate())
        } else {
            completed_status_datetime.visibility = View.GONE
        }
    }

    /**
     * Looks up the job type name in a coroutine; a null id or an id with no match hides the job
     * type row.
     */
    private fun bindJobType(jobTypeId: Long?) {
        MainScope().launch {
            val jobTypes = viewModel.getJobTypes()
            val jobType = jobTypes.find { it.id == jobTypeId }
            job_type_layout.visibility = if(jobType == null) View.GONE else View.VISIBLE
            job_type_layout.findViewById<TextView>(R.id.job_field_value).text = jobType?.name
        }
    }

    /**
     * Every observer is tied to this activity's lifecycle, so a binding call runs only while the
     * screen is at least started.
     */
    private fun setUpViewModel(): JobViewModel {
        val factory = JobViewModelFactory(application)
        val viewModel = ViewModelProvider(this, factory).get(JobViewModel::class.java)
        viewModel.state.observe(this) { state ->
            state?.let {
                bindState(it)
            }
        }
        viewModel.statusesState.observe(this) { state ->
            statusProgressLayout.visibility = if (state.loading) View.VISIBLE else View.GONE
            // Status binding waits until the statuses state carries a selected status id; a null
            // id binds nothing.
            state.status?.let {
                bindStatus(it, state.lastStatusChangeDate, state.completionStatusesState, state.jobStatuses)
            }
        }
        viewModel.showFormErrorToast.observe(this) {
            // The toast is shown only when contentIfNotHandled yields a value.
            it.contentIfNotHandled?.let {
                Toast.makeText(this, R.string.form_could_not_be_stored, Toast.LENGTH_LONG).show()
            }
        }
        viewModel.customFields.observe(this) {
            bindCustomFields(it)
        }
        viewModel.customFieldsSum.observe(this) { sum ->
            Log.w("JOB", "custom fields sum: $sum")
            sum?.let {
                job_custom_fields_sum.job_field_title.text = getString(R.string.total)
                // stripTrailingZeros followed by toPlainString turns 12.50 into "12.5" and 100.00
                // into "100" rather than "1E+2".
                job_custom_fields_sum.job_field_value.text = sum.stripTrailingZeros().toPlainString()
                job_custom_fields_sum.visibility = View.VISIBLE
            } ?: run {
                job_custom_fields_sum.visibility = View.GONE
            }
        }
        // Status update results are collected until this screen is destroyed; a recreated screen
        // collects them from then on. They are handled on plain Main, after the view model has
        // cleared its statuses loading, so that update does not bind the old status over the new.
        viewModel.updateEvent.onEach {
            completeJobResult(it)
        }.launchIn(lifecycleScope + Dispatchers.Main)

        return viewModel
    }

    /**
     * A loading state shows the overlay; an error, or a finished load without a job, shows a toast
     * and closes the screen; anything else hides the overlay and binds every section.
     */
    private fun bindState(state: JobState) {
        val job = state.job
        if (state.loading) {
            loading_layout.visibility = View.VISIBLE
        } else if (state.error != null || job == null) {
            longToast(R.string.error_loading_job)
            finish()
        } else {
            loading_layout.visibility = View.GONE
            initJob(job)

            bindAssignedUsers(state.assignedUsers)
            bindPoi(state.poi, state.poiColor)

            // The parsed fields come back through the customFields and customFieldsSum observers.
            viewModel.loadCustomFields(this, job.customFields)

            // Null quantities count as zero; for example quantities 2, null and 1.5 give a total
            // of 3.5.
            val totalItems = job.items.map { it.quantity ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, item -> acc + item }
            // The overview icon is hidden on every bind, and the overview itself is shown only
            // when the job has items.
            job_items_overview.findViewById<ImageView>(R.id.job_items_overview_icon).isGone = true
            job_items_overview.isVisible = job.items.isNotEmpty()
            job_items_overview.findViewById<TextView>(R.id.job_items_overview_articles).text = getString(R.string.items_overview, totalItems)

            // An empty forms list hides the section even when initJob has set a forms title.
            if (state.forms.isNotEmpty()) {
                formsAdapter.setForms(state.forms)
                job_forms.visibility = View.VISIBLE
            } else {
                job_forms.visibility = View.GONE
            }
        }
    }

    /**
     * The assigned users row is shown only when the intent asked for supervisor fields and the
     * text is not blank.
     */
    private fun bindAssignedUsers(assignedUsersText: String?) {
        val showSupervisorFields = intent.getBooleanExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, false)
        if (!showSupervisorFields || assignedUsersText.isNullOrBlank()) {
            assignedToLayout.visibility = View.GONE
            return
        }
        assignedToLayout.visibility = View.VISIBLE
        job_assigned_to_value.text = assignedUsersText
    }

    /**
     * Shows the job creator's name, photo and a dial button; the mobile number is preferred over
     * the phone number. ACTION_DIAL only opens the dialer with the number filled in.
     */
    private fun bindCreatedBy(user: User?) {
        if (user != null) {
            job_created_by_user.visibility = View.VISIBLE
            job_created_by_name.text = user.name
            if (user.pictureUrl != null) {
                // The photo is loaded only when a URL exists, shown as a circle with a placeholder
                // while it loads.
                Picasso.get()
                    .load(user.pictureUrl)
                    .placeholder(R.drawable.ic_user_placeholder_24)
                    .transform(CropCircleTransformation())
                    .into(job_created_by_photo)
            }
            val phone = user.mobile ?: user.phone
            if (phone != null) {
                job_created_by_phone_btn.visibility = View.VISIBLE
                job_created_by_phone_btn.setOnClickListener {
                    startActivity(
                        Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$phone"))
                    )
                }
            } else {
                job_created_by_phone_btn.visibility = View.GONE
            }
        } else {
            job_created_by_user.visibility = View.GONE
        }
    }

    /**
     * The contact block is shown if the name or email is not blank or the phone number passes
     * validatePhoneNumber. The click listener is set even when the phone row is hidden.
     */
    private fun bindContact(contactName: String?, contactEmail: String?, contactPhone: String?) {
        val showPhone = validatePhoneNumber(this, contactPhone)

        job_phone.visibility = if (showPhone) View.VISIBLE else View.GONE
        job_phone.setOnClickListener {
            if(contactPhone != null) {
                showPhoneBottomSheet(contactPhone)
            }
        }

        contactLayout.isVisible = !(contactName.isNullOrBlank() && contactEmail.isNullOrBlank()) || showPhone

        job_contact_name.isVisible = !contactName.isNullOrBlank()
        job_contact_name.text = contactName

        job_contact_email.isVisible = !contactEmail.isNullOrBlank()
        job_contact_email.text = contactEmail

        job_contact_phone.isVisible = showPhone
        job_contact_phone.text = contactPhone
    }

    private fun showPhoneBottomSheet(phoneNumber: String) {
        JobsContactBottomSheet.newInstance(phoneNumber)
            .show(supportFragmentManager, "jobs_lib_contact_bottom_sheet_dialog_fragment")
    }

    /**
     * Opens the dialer with the number from the contact sheet; no call is placed without the user.
     */
    override fun onCallOptionSelected(dialog: Dialog?, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")

        startActivity(intent)
    }

    /**
     * Opens a WhatsApp chat with a message naming the job objective; the objective is null when no
     * job is loaded.
     */
    override fun onWhatsAppOptionSelected(dialog: Dialog?, phoneNumber: String) {
        //Keeping only digits
        val pattern = "\\D".toRegex()
        // Every non-digit is removed, for example "+1 (555) 010-2030" becomes "15550102030".
        val processedNumber = phoneNumber.replace(pattern, "")

        val currentState = viewModel.state.value
        val job = currentState?.job

        val message = getString(R.string.jobs_lib_whatsapp_default_message, job?.objective)
        // If UTF-8 encoding throws, the raw message goes into the link unencoded.
        val encodedMessage = try {
            URLEncoder.encode(message, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            message
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://wa.me/$processedNumber?text=$encodedMessage")

        startActivity(intent)
    }

    /**
     * Shows the point of interest name tinted with its group colour, with
     * R.color.poi_without_group as the fallback, and wires the directions button. A null point of
     * interest hides both.
     */
    private fun bindPoi(poi: Poi?, poiGroupColor: String?) {
        if(poi != null) {
            job_location_poi_name.visibility = View.VISIBLE
            job_location_poi_name.text = poi.name

            val colorTintStateList = ColorStateList.valueOf(
                parseColor(poiGroupColor, this, R.color.poi_without_group)
            )
            TextViewCompat.setCompoundDrawableTintList(job_location_poi_name, colorTintStateList)
            job_location_poi_name.setTextColor(colorTintStateList)

            job_location_directions.visibility = View.VISIBLE
            job_location_directions.setOnClickListener {
                analyticsRepo?.logEvent(JobAnalytics.Event.JOB_GET_DIRECTIONS_PRESSED)
                showDirectionsSelector(poi)
            }
        } else {
            job_location_poi_name.visibility = View.GONE
            job_location_directions.visibility = View.GONE
        }
    }

    /**
     * The geo URI repeats the coordinates in q with the name in parentheses as the label; the
     * chooser asks which app to use every time.
     */
    private fun showDirectionsSelector(poi: LibraryPoi) {
        val gmmIntent = Intent(Intent.ACTION_VIEW)
            .setData(
                Uri.parse(
                    "geo:${poi.latitude},${poi.longitude}?q=" +
                            "${poi.latitude},${poi.longitude}(${poi.name})"
                )
            )
        startActivity(
            Intent.createChooser(gmmIntent, getString(R.string.navigate_to_destination))
        )
    }

    /**
     * The dates block is hidden without a start day. The year is left out for dates in the current
     * year.
     */
    private fun bindDates(startDay: LocalDate?, startDateTime: LocalDateTime?, endDateTime: LocalDateTime?) {
        datesLayout.isVisible = startDay != null
        if (startDay != null) {
            val datePattern = if (startDay.isCurrentYear()) "dd MMMM" else "dd MMM yyyy"

            // Only with both start and end times is the day taken from startDateTime and the range
            // and duration shown; for example 09:00 to 10:30 passes 5400 seconds to
            // generateDurationStr.
            if (startDateTime != null && endDateTime != null) {
                job_day.text = startDateTime.toString(datePattern)
                job_time_range.isVisible = true
                job_time_duration.isVisible = true
                job_time_range.text = getString(
                    R.string.jobs_lib_job_date_range,
                    startDateTime.toString("hh:mm a"),
                    endDateTime.toString("hh:mm a")
                )
                job_time_duration.text = getString(
                    R.string.jobs_lib_job_duration,
                    TimeUtils.generateDurationStr(Seconds.secondsBetween(startDateTime, endDateTime).seconds)
                )
            } else {
                job_day.text = startDay.toString(datePattern)
                job_time_range.isVisible = false
                job_time_duration.isVisible = false
            }
        }
    }

    /**
     * The edit action needs both the edit permission and an open job; bindStatus clears
     * showEditOption and rebuilds the menu when the job is closed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.job_menu, menu)

        //Updating menu items visibility
        menu.findItem(R.id.action_edit_job).isVisible = hasJobsEditPermission && showEditOption

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // The toolbar's up button behaves like the back button.
            onBackPressed()
            true
        }
        R.id.action_edit_job -> {
            val showSupervisorFields = intent.getBooleanExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, false)
            val currentState = viewModel.state.value
            // Nothing is launched until a job has been loaded into the state.
            currentState?.job?.let { job ->
                editJobRequest.launch(
                    NewJobActivity.CreateOrEditJobContract.Input.Edit(
                        jobLocalId = job.localId,
                        showSupervisorFields = showSupervisorFields,
                    )
                )
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // JOB EDIT
    internal var hasJobsEditPermission = false

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts. A null id means nothing was saved; otherwise the job is reloaded from local storage.
     */
    private val editJobRequest = registerForActivityResult(NewJobActivity.CreateOrEditJobContract()) { jobLocalId ->
        if(jobLocalId != null) {
            viewModel.loadJobFromLocalStorage(jobLocalId, userId!!)
            analyticsRepo?.logEvent(JobAnalytics.Event.JOB_EDITED)
        }
    }

    override fun onDestroy() {
        // Cancels any pending form launch before the activity goes away.
        fetchFormSummaryScope.cancel()
        super.onDestroy()
    }

    /**
     * Forms need a device location; without one, an indefinite snackbar is shown and its OK action
     * goes to onFormClickedAction.
     */
    override fun onFormClicked(formId: Long, pendingForm: PendingFormOfJob?) {
        val currentLocation = viewModel.state.value?.location
        if (currentLocation != null) {
            launchFormClient(formId, currentLocation, pendingForm)
        } else {
            Snackbar.make(toolbar, R.string.waiting_for_gps, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) { onFormClickedAction(it) }
                .show()
        }
    }

    private fun launchFormClient(formServerId: Long, location: Location, pendingForm: PendingFormOfJob?) {
        // The launch runs in fetchFormSummaryScope, so onDestroy cancels it.
        fetchFormSummaryScope.launch {
            launchFormClientCoroutine(pendingForm, this@JobActivity, location, formServerId)
        }
    }

    /**
     * Opens the form wizard with the job's contact phone, email and local id filled in; a pending
     * form also passes its saved responses, current page and id.
     */
    internal fun startFormClientActivity(form: FormDef, pendingForm: PendingFormOfJob?, location: Location) {
        val job = viewModel.state.value?.job
        val jobContactPhone = job?.contactPhone?.let {
            ExternalPhone(getString(R.string.jobs_lib_add_jobs_contact_number), it)
        }

        startActivityForResult(
            FormActivity2.intent(
                context = this@JobActivity,
                form = form,
                deviceLocation = location,
                preFilledPhone = jobContactPhone,
                preFilledEmail = job?.contactEmail,
                preFilledJobId = job?.localId,
                overridingPageResponses = pendingForm?.responses,
                overridingCurrentPage = pendingForm?.currentPage,
                pendingFormId = pendingForm?.id,
            ),
            REQUEST_FILL_FORM
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A filled form is stored only when its id, name, responses and timestamp are all
            // present; -1 marks a missing id or timestamp, and the pending form id defaults to 0.
            REQUEST_FILL_FORM -> {
                if (resultCode == RESULT_OK && data != null && data.hasExtra("extra_form")) {
                    //============================================================= forms stuff
                    val formServerId = data.getLongExtra("id", -1)
                    val formResponses = data.getStringExtra("extra_responses")
                    val formName = data.getStringExtra("name")
                    val formLastUpdated = data.getLongExtra("timestamp", -1)
                    val pendingFormId = data.getLongExtra("extra_pending_form_id", 0)

                    if (formServerId != -1L && formName != null && formResponses != null && formLastUpdated != -1L) {
                        viewModel.storeForm(pendingFormId, formServerId, formName, formResponses, formLastUpdated)
                        analyticsRepo?.logEvent(JobAnalytics.Event.JOB_FORM_FILLED)
                    }
                    //============================================================= forms stuff
                }
            }
            // Reloads the job from local storage when the result carries its local id.
            REQUEST_EDIT_JOB -> {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(RESULT_EXTRA_JOB_LOCAL_ID)) {
                    val jobLocalId = data.getLongExtra(RESULT_EXTRA_JOB_LOCAL_ID, 0)
                    viewModel.loadJobFromLocalStorage(jobLocalId, userId!!)
                    analyticsRepo?.logEvent(JobAnalytics.Event.JOB_EDITED)
                }
            }
            // Back from the app settings page without location permission, the screen closes.
            REQUEST_APP_SETTINGS -> {
                if (!hasLocationPermission()) {
                    finish()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only the fine location permission counts as having location permission.
     */
    private fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    // STATUS STUFF
    override fun onProviderDisabled(provider: String) { }

    override fun onProviderEnabled(provider: String) { }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

    /**
     * The current status is passed along so that the update event can report the previous status
     * id.
     */
    override fun onJobStatusClicked(jobStatus: JobStatus) {
        val currentStatus = viewModel.state.value?.job?.status
        viewModel.updateJobStatus(jobStatus, currentStatus) //Starting workflow and update
    }

    /**
     * Keeps the status chosen by the adapter in view.
     */
    override fun onJobStatusAutoSelected(jobStatus: JobStatus, position: Int) {
        statusRecyclerView.scrollToPosition(position)
    }

    /**
     * Handles one status update result from the view model. Completion and cancellation set their
     * own result code and finish the screen; other successful changes only move the adapter's
     * selection. Failed and JobNotFound results show a dialog and move the selection back to the
     * previous status; any other result is ignored.
     */
    private fun completeJobResult(updateEvent: UpdateEvent) {
        val jobStatus = updateEvent.jobStatus
        val localId = updateEvent.job.localId
        val jobObjective = updateEvent.job.objective
        val previousStatusId = updateEvent.previousJobStatusId
        val updateResult = updateEvent.updateJobStatusResult

        val success = updateResult == UpdateJobStatusResult.Success
        if (success) {
            if (jobStatus.isCompletionWorkFlow) { //Completing job
                analyticsRepo?.logEvent(JobAnalytics.Event.JOB_STATUS_COMPLETED)
                setResult(
                    Activity.RESULT_OK,
                    Intent()
                        .putExtra(RESULT_EXTRA_JOB_LOCAL_ID, localId)
                        .putExtra(RESULT_EXTRA_JOB_OBJECTIVE, jobObjective)
                )
                finish()
            } else if (jobStatus.isCancellationWorkFlow) {
                analyticsRepo?.logEvent(JobAnalytics.Event.JOB_STATUS_CANCELLED)
                setResult(
                    RESULT_JOB_CANCELLED,
                    Intent()
                        .putExtra(RESULT_EXTRA_JOB_LOCAL_ID, localId)
                        .putExtra(RESULT_EXTRA_JOB_OBJECTIVE, jobObjective)
                )
                finish()
            } else { //Status changed without completing or cancelling the job
                analyticsRepo?.logEvent(JobAnalytics.Event.JOB_STATUS_CHANGED)
                jobStatusAdapter.setCurrentStatus(jobStatus.id)
            }
            // This runs even after finish(), so the sheet is collapsed and shows the new status
            // while the screen closes.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            setActiveStatusLayout(jobStatus)
        } else if (updateResult == UpdateJobStatusResult.Failed) {
            alert(completeJobFailedDialog).show()
            if (previousStatusId != null) {
                jobStatusAdapter.setCurrentStatus(previousStatusId)
            }
        } else if (updateResult == UpdateJobStatusResult.JobNotFound) {
            alert(completeJobNotFoundDialog).show()
            if (previousStatusId != null) {
                jobStatusAdapter.setCurrentStatus(previousStatusId)
            }
        }
    }

    /**
     * Wraps the intent extras and result codes of this screen for callers that use the Activity
     * Result API.
     */
    class Contract : ActivityResultContract<Contract.Input, Contract.Output>() {
        data class Input(
            val jobLocalId: Long? = null,
            val jobServerId: Long? = null,
            val showSupervisorFields: Boolean = false
        )

        enum class Action {
            Completed,
            Cancelled,
            Default
        }

        data class Output(
            val actionTaken: Action,
            val jobLocalId: Long,
            val jobObjective: String?,
        )

        /**
         * Null ids are put as null extras; onCreate loads by the first id that is not null.
         */
        override fun createIntent(context: Context, input: Input?): Intent {
            /**
             * A null input also puts a null supervisor flag; getBooleanExtra then reads it as
             * false.
             */
            return Intent(context, JobActivity::class.java)
                .putExtra(EXTRA_JOB_LOCAL_ID, input?.jobLocalId)
                .putExtra(EXTRA_JOB_SERVER_ID, input?.jobServerId)
                .putExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, input?.showSupervisorFields)
        }

        /**
         * RESULT_OK maps to Completed and RESULT_JOB_CANCELLED to Cancelled; anything else,
         * including the RESULT_CANCELED set in initJob, maps to Default. A null intent gives job
         * id 0 and a null objective.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Output {
            val actionTaken = when (resultCode) {
                Activity.RESULT_OK -> Action.Completed
                RESULT_JOB_CANCELLED -> Action.Cancelled
                else -> Action.Default
            }
            return Output(
                actionTaken = actionTaken,
                jobLocalId = intent?.getLongExtra(RESULT_EXTRA_JOB_LOCAL_ID, 0) ?: 0,
                jobObjective = intent?.getStringExtra(RESULT_EXTRA_JOB_OBJECTIVE)
            )
        }
    }

    companion object {
        const val EXTRA_JOB_LOCAL_ID = "extra_job"
        const val EXTRA_SHOW_SUPERVISOR_FIELDS = "extra_show_supervisor_fields"
        const val EXTRA_JOB_SERVER_ID = "extra_job_server_id"
        /**
         * This code and REQUEST_PERMISSION_LOCATION are both 0, but one comes back through
         * onActivityResult and the other through onRequestPermissionsResult.
         */
        private const val REQUEST_FILL_FORM = 0
        private const val REQUEST_EDIT_JOB = 1
        private const val REQUEST_PERMISSION_LOCATION = 0
        private const val REQUEST_APP_SETTINGS = 2
        const val RESULT_EXTRA_JOB_LOCAL_ID = "extra_job_local_id"
        const val RESULT_EXTRA_JOB_OBJECTIVE = "extra_job_objective"
        /**
         * RESULT_FIRST_USER is 1, so this is 2, which is distinct from RESULT_OK (-1) and
         * RESULT_CANCELED (0).
         */
        const val RESULT_JOB_CANCELLED = Activity.RESULT_FIRST_USER + 1
    }
}
