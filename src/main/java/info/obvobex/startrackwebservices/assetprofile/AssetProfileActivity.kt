/*
 * Shows one asset's profile screen: a header with its name, last report time and state, a four-tab
 * pager of fragments, an alert-count badge in the menu, and a floating button that leads to
 * sending commands, command history or problem reports. The asset arrives in the launching intent
 * under "asset"; without it the screen closes at once. While resumed, it listens for two in-app
 * broadcasts and binds two update services; a fleet update replaces the asset but keeps its loaded
 * status, and an alert update rebuilds the menu badge. Network calls run on the IO dispatcher
 * inside coroutines, each tied to its own Job, and share one progress dialog.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.features.registerImagePicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import info.obvobex.startrackwebservices.AlertsListActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.CommandsListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.commands.CommandListActivity
import info.obvobex.startrackwebservices.createticket.ReportProblemActivity
import info.obvobex.startrackwebservices.hasPermissions
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.AssetStatus
import info.obvobex.startrackwebservices.models.Command
import info.obvobex.startrackwebservices.models.CommandParameter
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection
import info.obvobex.startrackwebservices.util.DateTool
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.asset_profile_layout.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

/**
 * Implements the info fragment's callbacks so that fragment can hand the loaded asset status back
 * through onStatusLoaded.
 */
class AssetProfileActivity : AppCompatActivity(), AssetInfoFragment.InfoFragmentCallbacks {

    /**
     * Request codes that onActivityResult matches against; they only need to differ from one
     * another.
     */
    companion object {
        const val REQUEST_DRIVER_ACTIVITY = 1
        const val REQUEST_SELECT_PICTURE = 3
        const val REQUEST_ALERTS_LIST_ACTIVITY = 4
    }

    /**
     * Set in onCreate from the intent and later replaced by updateAsset; the receivers, menu,
     * dialogs and pager adapter all read it.
     */
    lateinit var asset: AssetModel
    /**
     * Each task starts as a fresh Job so onDestroy can cancel it even if it was never used. The
     * fetch and send methods cancel the old Job and create a new one per request, so only the
     * latest request's result reaches the UI.
     */
    private var fetchCommandsTask = Job()
    private var fetchCommandParametersTask = Job()
    private var sendCommandTask = Job()
    private var uploadPhotoTask = Job()


    /**
     * The dialog that the command list is written into; showCommandListResults does nothing while
     * this is null.
     */
    private var commandListDialog: AlertDialog? = null

    /**
     * Bound in onResume and unbound in onPause, so each pair of calls stays balanced.
     */
    private val fleetStatusUpdateConnection = MyServiceConnection()
    private val alertsUpdateConnection = MyServiceConnection()

    /**
     * Shared by every coroutine below; each one closes the previous dialog before showing its own,
     * so at most one stays on screen.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Cached command list; null means it has not been fetched yet. A null fetch result is stored
     * too, so the next open fetches again, while an empty list is kept and reused.
     */
    private var commandList: ArrayList<Command>? = null

    private val galleryPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    private val cameraPermissions: Array<String>

    private lateinit var galleryPermissionsLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var cameraPermissionsLauncher: ActivityResultLauncher<Array<String>>

    /**
     * True once the server reports a photo id or an upload succeeds; setImageClick uses it to
     * choose which photo options to offer.
     */
    internal var hasAssetPhoto = false

    /**
     * From Android Q onward, write access to external storage is not requested for the camera;
     * older versions ask for it along with read and camera.
     */
    init {
        cameraPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        }
    }

    /**
     * Looks up this asset's id in the app's latest fleet-status list; if the asset is not in it,
     * the screen is left unchanged.
     */
    private val assetsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app = context.applicationContext as StartrackApp
            val fsUpdateList = app.getFSUpdateList()
            val updatedAsset = fsUpdateList.firstOrNull { it.id == asset.id }
            Log.v("AssetProfileActivity", "assetsUpdateReceiver: $fsUpdateList")
            if (updatedAsset != null) {
                updateAsset(updatedAsset)
            }
        }
    }
    /**
     * Any alerts broadcast simply rebuilds the options menu, whose preparation recounts this
     * asset's alerts.
     */
    private val alertsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.v("AssetProfileActivity", "alertsUpdateReceiver: $asset")
            updateAlerts()
        }
    }

    /**
     * Only the first returned image is uploaded; an empty result or a missing URI does nothing.
     */
    private val imagePicker = registerImagePicker {images->
        images.firstOrNull()?.uri?.apply {
            launchUploadAssetPhoto(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.asset_profile_layout)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Null extras or a missing "asset" entry both give null here, which makes the activity
        // finish below.
        val parcelable = intent.extras?.getParcelable<AssetModel>("asset")

        // Permission launchers must be registered before the activity is started, which is why
        // they are created here. The picker or chooser opens only if every requested permission
        // was granted; any refusal ends the flow without a message.
        cameraPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions->
            if (permissions.all { it.value }) {
                imagePicker.launch(CameraOnlyConfig())
            }
        }
        galleryPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions->
            if (permissions.all { it.value }) {
                selectPicture()
            }
        }

        if (parcelable != null) {
            asset = parcelable

            // The header is filled before the tabs are built; both read asset, which is only valid
            // after the assignment above.
            populateBasicInfo()

            initTabs()
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Both receivers are not exported, so only broadcasts from this app reach them.
        ContextCompat.registerReceiver(this, assetsUpdateReceiver, IntentFilter(getString(R.string.UPDATE_VIEWS)), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, alertsUpdateReceiver, IntentFilter(getString(R.string.REQUEST_ALERTS_UPDATE)), ContextCompat.RECEIVER_NOT_EXPORTED)

        val intentFleetStatus = Intent(this, FSUpdateService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intentFleetStatus, fleetStatusUpdateConnection, Context.BIND_AUTO_CREATE)

        val intentAlerts = Intent(this, AlertsUpdateService::class.java)
        bindService(intentAlerts, alertsUpdateConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // Each call here undoes one registration or binding made in onResume.
        unregisterReceiver(assetsUpdateReceiver)
        unregisterReceiver(alertsUpdateReceiver)
        unbindService(fleetStatusUpdateConnection)
        unbindService(alertsUpdateConnection)
    }

    /**
     * Each task is cancelled so no coroutine resumes into a destroyed activity, and a progress
     * dialog they left showing is closed with it.
     */
    override fun onDestroy() {
        uploadPhotoTask.cancel()
        fetchCommandsTask.cancel()
        fetchCommandParametersTask.cancel()
        sendCommandTask.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.asset_profile_menu, menu)
        return true
    }

    /**
     * Rebuilds the alert badge each time the menu is invalidated. Example: if three of the app's
     * current alerts have this asset's vehicle id, both views show and the text reads "3". If
     * there are none, both are hidden. If the app holds no alert list, the badge is left as
     * inflated. Tapping opens the alerts list with a copy of the filtered alerts and the asset;
     * its result comes back as REQUEST_ALERTS_LIST_ACTIVITY.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val app = applicationContext as StartrackApp
        val currentAlertList = app.getCurrentAlertList()
        if (currentAlertList != null && menu != null) {
            val list = currentAlertList.filter { it.vehicleId() == asset.id }
            val assetAlertsList = ArrayList(list)
            val menuItem = menu.findItem(R.id.viewAlertsMenuButton)
            val actionView = menuItem.actionView

            val btnAssetAlerts = actionView?.findViewById<ImageButton?>(R.id.btnAssetAlerts)
            val txtAssetsAlerts = actionView?.findViewById<TextView?>(R.id.txtAssetsAlerts)
            if (list.isEmpty()) {
                btnAssetAlerts?.visibility = View.GONE
                txtAssetsAlerts?.visibility = View.GONE
            } else {
                btnAssetAlerts?.visibility = View.VISIBLE
                txtAssetsAlerts?.visibility = View.VISIBLE
                txtAssetsAlerts?.text = list.size.toString()
                btnAssetAlerts?.setOnClickListener {
                    startActivityForResult<AlertsListActivity>(REQUEST_ALERTS_LIST_ACTIVITY, "alerts_list" to assetAlertsList, "asset" to asset)
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SetTextI18n")
    private fun populateBasicInfo() {
        supportActionBar?.title = asset.description
        asset.date?.apply {
            val timeOfDay = DateTool.prettyTimeOfDay(this.toLong())
            val date = DateTool.prettyDateTimeNoHour(this, this@AssetProfileActivity)
            val sdf = SimpleDateFormat("d MMM", Locale.getDefault())
            // The date string holds seconds; appending "000" turns it into milliseconds for Date,
            // so "12" becomes 12000.
            val dateStr = sdf.format(Date("${this}000".toLong()))
            supportActionBar?.subtitle = "$date ${getString(R.string.at)} $timeOfDay"
            txtAssetDateAndTime.text = getString(R.string.time_dot_date, timeOfDay, dateStr)
        }

        collapsing_toolbar.title = asset.description
        fabAssetCommands.isEnabled = true
        fabAssetCommands.setOnClickListener {
            showActionsBottomSheet()
        }
        txtAssetState.text = TripPoint.getReasonLabel(asset)
    }

    /**
     * Each option closes the sheet before it opens the next screen or dialog.
     */
    private fun showActionsBottomSheet() {
        val view = View.inflate(this, R.layout.asset_actions_bottom_sheet, null)
        val dialog = BottomSheetDialog(this, R.style.StsaBottomSheetDialogTheme)
        view.findViewById<LinearLayout>(R.id.send_command_button).setOnClickListener {
            dialog.dismiss()
            showCommandListDialog()
        }
        view.findViewById<LinearLayout>(R.id.command_history_button).setOnClickListener {
            dialog.dismiss()
            startActivity<CommandListActivity>("asset" to asset)
        }
        view.findViewById<LinearLayout>(R.id.report_a_problem_button).setOnClickListener {
            dialog.dismiss()
            startActivity<ReportProblemActivity>("asset" to asset)
        }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun showCommandListDialog() {
        val view = View.inflate(this, R.layout.commands_list_dialog_layout, null)
        // Any earlier command dialog is closed so only one is open. The new dialog must be
        // assigned before the results are shown, because showCommandListResults returns early
        // while commandListDialog is null.
        commandListDialog?.dismiss()
        commandListDialog = AlertDialog.Builder(this)
                .setView(view)
                .show()
        if (commandList == null)
            fetchCommandList()
        else
            showCommandListResults(commandList!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result other than OK skips all handling and goes straight to the superclass.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        when (requestCode) {
            REQUEST_DRIVER_ACTIVITY -> {
                // The driver is cleared on the current status; because updateAsset carries this
                // status over, it stays cleared after the refresh below.
                asset.status?.driver = null
                val app = applicationContext as StartrackApp
                val fsUpdateList = app.getFSUpdateList()
                val updatedAsset = fsUpdateList.firstOrNull { it.id == asset.id }
                if (updatedAsset != null) {
                    updateAsset(updatedAsset)
                }
            }
            REQUEST_SELECT_PICTURE -> {
                setPicFromGallery(data)
            }
            REQUEST_ALERTS_LIST_ACTIVITY -> {
                updateAlerts()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setPicFromGallery(data: Intent?) {
        // A result with no data URI starts no upload.
        val selectedImage = data?.data ?: return
        launchUploadAssetPhoto(selectedImage)
    }

    private fun launchUploadAssetPhoto(selectedImage: Uri) {
        // The upload runs in uploadPhotoTask, which onDestroy cancels, so its result is not handled
        // after the activity has gone.
        CoroutineScope(Dispatchers.Main + uploadPhotoTask).launch {
            // The progress dialog is indeterminate and cannot be cancelled by the user, so it
            // stays up until the result arrives.
            progressDialog?.cancel()
            progressDialog = ProgressDialog.show(this@AssetProfileActivity, null, getString(R.string.updating_photo), true, false)
            val result = withContext(Dispatchers.IO) {
                updateAssetPhoto(selectedImage)
            }
            assetPhotoUploadResult(result, selectedImage)
        }
    }

    /**
     * Success requires result.result to be exactly true. On success, the picked local image is
     * shown straight away. On failure, an "errorMsg" field in the response JSON is added to the
     * toast on a new line; if the JSON cannot be parsed, the error is printed and the generic
     * message is shown alone.
     */
    private fun assetPhotoUploadResult(result: UpdateDriverResponse?, selectedImage: Uri) {
        progressDialog?.dismiss()
        if (result != null && result.result == true) {
            Picasso.get().load(selectedImage).fit()
                    .centerCrop().into(imgAsset)
            hasAssetPhoto = true
        } else {
            var errorMsg = ""
            if (result != null) {
                try {
                    val root = JSONObject(result.jsonResponse)
                    if (!root.isNull("errorMsg")) {
                        errorMsg = "\nMsg: ${root.getString("errorMsg")}"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val toast = Toast.makeText(this, getString(R.string.error_setting_photo) + errorMsg,
                    Toast.LENGTH_LONG)
            toast.show()
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu recount this asset's alerts.
     */
    fun updateAlerts() {
        invalidateOptionsMenu()
    }

    /**
     * The status of the current asset is copied onto the new model, so the status loaded by the
     * info fragment, and any cleared driver, survive a fleet update.
     */
    fun updateAsset(asset: AssetModel) {
        val status = this.asset.status
        this.asset = asset
        this.asset.status = status
        populateBasicInfo()
    }

    private fun fetchCommandList() {
        // Cancelling the old Job means a slower earlier fetch cannot overwrite the newer result.
        fetchCommandsTask.cancel()
        fetchCommandsTask = Job()
        CoroutineScope(Dispatchers.Main + fetchCommandsTask).launch {
            val result = withContext(Dispatchers.IO) {
                fetchCommands()
            }
            commandList = result
            showCommandListResults(result)
        }
    }

    /**
     * Hides the spinner, then shows either the "no commands" text, for a null or empty result, or
     * the list. Picking an item closes the list dialog. The four named commands need their
     * parameters fetched first; any other command goes straight to a confirmation.
     */
    private fun showCommandListResults(result: ArrayList<Command>?) {
        val dialog = commandListDialog ?: return
        dialog.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
        if (result.isNullOrEmpty()) {
            dialog.findViewById<TextView>(R.id.txtNoCommands)!!.visibility = View.VISIBLE
        } else {
            val listView = dialog.findViewById<ListView>(R.id.lstDialog)!!
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            listView.adapter = CommandsListAdapter(this, result)
            listView.setOnItemClickListener { _, _, position, _ ->
                val command = result[position]
                dialog.dismiss()
                when (command.commandName) {
                    "IgnitionOnRtc", "IgnitionOffRtc", "SetSpeedLimit", "SetRpmLimit" -> {
                        fetchCommandParametersAndShowDialog(asset.id, command)
                    }
                    else -> {
                        showConfirmDialog(command)
                    }
                }
            }
        }
    }

    /**
     * Fetches the command's parameters behind a non-cancellable progress dialog. If the result is
     * null, the progress dialog closes and nothing else is shown.
     */
    private fun fetchCommandParametersAndShowDialog(id: Long, command: Command) {
        fetchCommandParametersTask.cancel()
        fetchCommandParametersTask = Job()
        CoroutineScope(Dispatchers.Main + fetchCommandParametersTask).launch {
            progressDialog?.dismiss()
            progressDialog = ProgressDialog.show(this@AssetProfileActivity, null, getString(R.string.verifying), true, false)
            val params = withContext(Dispatchers.IO) {
                fetchCommandParameters(id, command)
            }
            progressDialog?.dismiss()
            if (params != null) {
                when (command.commandName) {
                    "IgnitionOnRtc", "IgnitionOffRtc" -> showDialogForCommandWithHourInput(command)
                    "SetSpeedLimit", "SetRpmLimit" -> showDialogForCommandWithLimits(command, params)
                }
            }
        }

    }

    /**
     * Server parameters fill two slots: slot one from "rpm" or "kmph", slot two from "grace" or
     * "speedExcessSecs"; if both names for a slot appear, the later one wins. A value of -1 marks
     * a field that was not sent, and that field's text box is left empty.
     */
    private fun showDialogForCommandWithLimits(command: Command, params: java.util.ArrayList<CommandParameter>?) {
        val units = if (command.commandName == "SetRpmLimit") "RPM" else "km/h"
        val view = View.inflate(this, R.layout.limit_params_command_layout, null)
        view.findViewById<TextView>(R.id.title).text = command.description
        view.findViewById<TextView>(R.id.txtUnits).text = units

        var param1Min = -1L
        var param1Max = -1L
        var param2Min = -1L
        var param2Max = -1L
        var param1: String? = null
        var param2: String? = null
        var param1Value = -1L
        var param2Value = -1L
        params?.forEach {
            when (it.name) {
                "rpm" -> {
                    param1 = "rpm"
                    param1Value = it.value
                    param1Min = it.minv
                    param1Max = it.maxv
                }
                "kmph" -> {
                    param1 = "kmph"
                    param1Value = it.value
                    param1Min = it.minv
                    param1Max = it.maxv
                }
                "grace" -> {
                    param2 = "grace"
                    param2Value = it.value
                    param2Min = it.minv
                    param2Max = it.maxv
                }
                "speedExcessSecs" -> {
                    param2 = "speedExcessSecs"
                    param2Value = it.value
                    param2Min = it.minv
                    param2Max = it.maxv
                }
            }
        }
        val edtExceeds = view.findViewById<EditText>(R.id.edtExceeds)
        val edtExcessSeconds = view.findViewById<EditText>(R.id.edtExcessSeconds)
        if (param1Value != -1L)
            edtExceeds.setText(param1Value.toString())
        if (param2Value != -1L)
            edtExcessSeconds.setText(param2Value.toString())

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.enter_parameters)
        builder.setView(view)
        // The OK listener is attached after show() because the button exists only then. Replacing
        // its listener stops the default auto-dismiss, so the dialog stays open while input is
        // invalid.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Empty or non-numeric text becomes Long.MIN_VALUE, which fails the range check below.
            val newParam1Value = edtExceeds.text.toString().toLongOrNull() ?: Long.MIN_VALUE
            val newParam2Value = edtExcessSeconds.text.toString().toLongOrNull() ?: Long.MIN_VALUE

            // Both bounds are inclusive, and only the first failing field is reported. Example:
            // with min 0 and max 120, entering 130 shows a toast naming the parameter with 0 and
            // 120, and the dialog stays open.
            if (!(param1Min <= newParam1Value && newParam1Value <= param1Max)) {
                val string = String.format(getString(R.string.value_not_valid), param1, param1Min, param1Max)
                longToast(string)
            } else if (!(param2Min <= newParam2Value && newParam2Value <= param2Max)) {
                val string = String.format(getString(R.string.value_not_valid), getString(R.string.seconds), param2Min, param2Max)
                longToast(string)
            } else {
                dialog.dismiss()
                // With kmph 90 and grace 10, this sends "&kmph=90&grace=10".
                sendCommand(command, "&$param1=$newParam1Value&$param2=$newParam2Value")
            }
        }
    }

    /**
     * Tapping the time field opens a 24-hour picker. It starts at the time stored in the field's
     * tag when that is above -1, and otherwise at the current time. The chosen hour and minute are
     * set on today's date with seconds and milliseconds zeroed; the result is stored in the tag as
     * milliseconds and shown as HH:mm.
     */
    private fun showDialogForCommandWithHourInput(command: Command) {
        val view = View.inflate(this, R.layout.hour_params_command_layout, null)
        view.findViewById<TextView>(R.id.title).text = command.description
        val textView = view.findViewById<EditText>(R.id.edtStartTime)
        textView.setOnClickListener {
            val c = Calendar.getInstance()
            val timeInMillis = textView.tag as Long
            if (timeInMillis > -1L) {
                c.timeInMillis = timeInMillis
            }
            val tpd = TimePickerDialog(this@AssetProfileActivity, { _, hourOfDay, minute ->
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                textView.tag = calendar.timeInMillis
                val df = SimpleDateFormat("HH:mm", Locale.getDefault())
                val date = Date(calendar.timeInMillis)
                textView.setText(df.format(date))
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true)
            tpd.setOnDismissListener {
                textView.clearFocus()
            }
            tpd.show()

        }
        // The field whose tag holds the picked time is passed to hourInputAlert together with the
        // layout.
        alert(hourInputAlert(view, textView, this@AssetProfileActivity, command)).show()

    }

    /**
     * Sends nothing itself; what OK and Cancel do is decided by confirmCommandListener and
     * cancelCommandListener.
     */
    private fun showConfirmDialog(command: Command) {
        alert {
            titleResource = R.string.confirm
            message = getString(R.string.commandConfirmation, command.description)
            positiveButton(android.R.string.ok, confirmCommandListener(this@AssetProfileActivity, command))
            negativeButton(android.R.string.cancel, cancelCommandListener())
        }.show()
    }

    /**
     * Extra parameters default to empty, so a confirmed command is sent with none. Any non-null
     * response counts as success. After a "RequestPosition" command, the app's fleet-status
     * service, if it exists, is asked for an update.
     */
    internal fun sendCommand(command: Command, params: String = "") {
        sendCommandTask.cancel()
        sendCommandTask = Job()
        CoroutineScope(Dispatchers.Main + sendCommandTask).launch {
            progressDialog?.dismiss()
            progressDialog = ProgressDialog.show(this@AssetProfileActivity, null, getString(R.string.sendingCommand), true)
            val result = withContext(Dispatchers.IO) {
                sendCommandRequest(command, params)
            }
            if (result != null) {
                longToast(R.string.command_success)
                if (command.commandName == "RequestPosition") {
                    val app = applicationContext as StartrackApp
                    app.getFSUpdateService()?.requestUpdate()
                }

            } else longToast(R.string.errorSendingCommand)
            progressDialog?.dismiss()
        }
    }



    private fun initTabs() {
        /*Tabs*/
        viewpager.adapter = AssetViewPagerAdapter(supportFragmentManager)
        // With four pages, a limit of 3 keeps every tab's fragment alive when moving between tabs.
        viewpager.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(viewpager)

        tabLayout?.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        tab?.apply {
                            // Selecting a tab collapses the app bar, leaving more room for the
                            // tab's content.
                            appbar?.setExpanded(false)
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }

                })
    }

    override fun onStatusLoaded(status: AssetStatus) {
        populateStatusFields(status)
    }

    private fun populateStatusFields(status: AssetStatus) {
        loadAssetPhoto(status.imageID)
    }

    /**
     * A null id skips loading; hasAssetPhoto is then unchanged and no click handler is attached.
     * Otherwise the flag is set before loading, and the click handler is attached only after
     * Picasso reports success or error. An error passes success=false, so the options that need an
     * existing photo are left out.
     */
    private fun loadAssetPhoto(imageID: String?) {
        val app = application as StartrackApp
        imageID?.apply {
            val url = app.getApi().assetImageUrl(this, false)
            hasAssetPhoto = true
            Picasso.get().load(url).into(imgAsset, object : Callback {
                override fun onSuccess() {
                    setImageClick(imageID)
                }

                override fun onError(e: Exception?) {
                    setImageClick(imageID, false)
                }

            })

        }
    }

    private fun setImageClick(imageID: String?, success: Boolean = true) {
        // The id array is picked to match the label array, so each label lines up with its option
        // id by position.
        imgAsset.setOnClickListener {
            val res = if (hasAssetPhoto && success) {
                R.array.photo_options
            } else {
                R.array.photo_options_no_remove
            }
            val list = resources.getStringArray(res).toList()
            val ids = resources.getIntArray(if (res == R.array.photo_options) R.array.photo_options_ids else R.array.photo_options_no_remove_ids)
            alert(imageOptionsAlert(list, ids, imageID, this@AssetProfileActivity)).show()
        }
    }

    /**
     * Opens the gallery chooser directly if read permission is already held; otherwise it asks
     * first, and the launcher's callback opens the chooser.
     */
    internal fun tryToSelectPhoto() {
        if (hasPermissions(galleryPermissions,this)) {
            selectPicture()
        } else {
            galleryPermissionsLauncher.launch(galleryPermissions)
        }
    }

    /**
     * The picked image returns through onActivityResult as REQUEST_SELECT_PICTURE, then goes
     * through setPicFromGallery into the upload.
     */
    private fun selectPicture() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        val str = resources.getString(R.string.add_photo_title)
        startActivityForResult(Intent.createChooser(intent, str), REQUEST_SELECT_PICTURE)
    }

    /**
     * Opens the camera-only picker directly if all camera permissions are held; otherwise it
     * requests them, and the launcher's callback opens the picker.
     */
    internal fun tryToTakePhoto() {
        if (hasPermissions(cameraPermissions,this)) {
            imagePicker.launch(CameraOnlyConfig())
        } else {
            cameraPermissionsLauncher.launch(cameraPermissions)
        }
    }

    /**
     * Four fixed pages, each built from the asset held at the time the fragment is created; any
     * position of 3 or more maps to stops, and getCount keeps the positions between 0 and 3.
     */
    inner class AssetViewPagerAdapter(manager: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return when (position) {
                0 -> AssetInfoFragment.newInstance(asset)
                1 -> AssetEventListFragment.newInstance(asset)
                2 -> TripsListFragment.newInstance(asset)
                else -> StopsFragment.newInstance(asset)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getText(R.string.info)
                1 -> getText(R.string.events)
                2 -> getText(R.string.trips)
                else -> getText(R.string.stops)
            }
        }

        override fun getCount(): Int {
            return 4
        }

    }
}
