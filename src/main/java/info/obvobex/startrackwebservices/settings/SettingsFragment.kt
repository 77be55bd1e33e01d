/*
 * Builds the settings screen: a fragment that hosts a Compose tree and connects it to
 * SettingsViewModel and to the platform's permission, image-picker, chooser and dialog screens.
 * Data flows one way, from viewModel.uiState through SettingsView into the stateless cards, and
 * user actions flow back as lambdas into view-model setters or into the fragment's
 * SettingsCallbacks. A photo change runs as a chain: the bottom sheet, then a permission check or
 * request, then the camera picker or a content chooser, and finally launchUploadUserPhoto with the
 * chosen Uri. The view model is created in onCreateView and the permission launchers in
 * onViewCreated, so both exist before any click can use them.
 */
package info.obvobex.startrackwebservices.settings

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.core.text.util.LinkifyCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.features.registerImagePicker
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomsheet.BottomSheetDialog
import info.obvobex.startrackwebservices.LoginActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.createticket.ReportProblemActivity
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.hasPermissions
import info.obvobex.startrackwebservices.models.User
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme
import info.obvobex.startrackwebservices.ui.theme.iconGray
import info.obvobex.startrackwebservices.ui.theme.textDarkGray
import info.obvobex.startrackwebservices.ui.theme.themeBlue
import info.obvobex.startrackwebservices.ui.theme.themePink
import org.jetbrains.anko.clearTop
import org.jetbrains.anko.newTask
import org.jetbrains.anko.support.v4.intentFor

/**
 * Hosts the settings UI and handles the actions that need a Fragment: dialogs, permission requests
 * and activity results.
 */
class SettingsFragment : Fragment() {
    /**
     * Assigned in onCreateView, so any use before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SettingsViewModel
    /**
     * Gallery picking only needs read access, while the camera set below also asks for CAMERA.
     */
    private val galleryPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * From API level Q upward the write permission is left out of the request, so on those devices
     * only read and camera access must be granted before takePhoto runs.
     */
    private val cameraPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    else
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    /**
     * Both launchers are lateinit and assigned in onViewCreated, so tryToTakePhoto and
     * tryToSelectPhoto must not run before the view exists.
     */
    private lateinit var cameraPermissionsLauncher : ActivityResultLauncher<Array<String>>
    private lateinit var galleryPermissionsLauncher : ActivityResultLauncher<Array<String>>
    /**
     * Passed down to SettingsView, and this is how Compose clicks reach fragment-only code: logout
     * opens the confirm dialog and the photo click opens the source bottom sheet.
     */
    val callbacks = object : SettingsCallbacks {
        override fun onLogoutClick() {
            showLogoutDialog()
        }

        override fun onPhotoClick() {
            showPictureBottomSheet()
        }
    }
    /**
     * Receives the camera picker's result: only the first image is uploaded, and an empty result
     * does nothing.
     */
    private val imagePicker  = registerImagePicker { images ->
        images.firstOrNull()?.let {
            viewModel.launchUploadUserPhoto(it.uri)
        }
    }

    /**
     * Each callback starts the capture or picking step only when every requested permission was
     * granted; if even one is denied, nothing happens and no message is shown.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cameraPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (it.all { (_, v) -> v }) takePhoto()
        }
        galleryPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (it.all { (_, v) -> v }) selectPicture()
        }
        // The launchers are registered before the super call, so they exist by the time the
        // fragment reaches STARTED.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Creates the fragment-scoped view model, sets up the one-off error toast and returns a
     * ComposeView that draws the whole screen.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Scoped to this fragment, so the same SettingsViewModel instance is returned after a
        // configuration change; throws IllegalArgumentException if the fragment has no activity.
        viewModel = ViewModelProvider(
            this,
            ViewModelFactory.getInstance(
                activity?.application
                    ?: throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")
            )
        )[SettingsViewModel::class.java]

        // Runs on every uiState emission, but only acts on the upload-error flag.
        viewModel.uiState.observe(viewLifecycleOwner) {
            if (it.showErrorUploadingPhoto) {
                Toast.makeText(requireActivity(), R.string.error_uploading_photo, Toast.LENGTH_LONG).show()
                // Clearing the flag right after the toast keeps later emissions and re-observation
                // after view recreation from showing the same error again.
                viewModel.resetErrorState()
            }
        }

        // The composition is tied to viewLifecycleOwner, so it is disposed when the fragment's
        // view is destroyed, even if the fragment itself stays on the back stack.
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                SupervisorTheme {
                    // A surface container using the 'background' color from the theme
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colors.background
                    ) {
                        // The same callbacks object is passed on every recomposition.
                        SettingsView(viewModel, callbacks)
                    }
                }
            }
        }
    }

    /**
     * Logout only happens after the user confirms; the neutral button just closes the dialog.
     */
    internal fun showLogoutDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.sure_to_logout))
            .setPositiveButton(R.string.ok) { _, _ ->
                viewModel.logout()
                // The login screen is started with the clear-top and new-task flags, and the
                // current activity is then finished so that Back cannot return to the settings
                // screen.
                startActivity(
                    intentFor<LoginActivity>().clearTop().newTask()
                )
                requireActivity().finish()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->}
            .show()
    }

    /**
     * The sheet is inflated fresh on each call, and each button dismisses it before starting its
     * flow, so the sheet is gone when a permission prompt or picker appears.
     */
    internal fun showPictureBottomSheet() {
        val bottomSheetView: View = View.inflate(requireContext(), R.layout.select_photo_source_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.StsaBottomSheetDialogTheme)
        bottomSheetView.findViewById<LinearLayout>(R.id.camera_button).setOnClickListener {
            dialog.dismiss()
            tryToTakePhoto()
        }
        bottomSheetView.findViewById<LinearLayout>(R.id.gallery_button).setOnClickListener {
            dialog.dismiss()
            tryToSelectPhoto()
        }
        dialog.setContentView(bottomSheetView)
        dialog.show()
    }

    /**
     * If hasPermissions accepts the camera set, the picker opens at once; otherwise the request
     * goes through cameraPermissionsLauncher, whose callback calls takePhoto only when everything
     * was granted.
     */
    private fun tryToTakePhoto() {
        if (hasPermissions(cameraPermissions, requireContext())) {
            takePhoto()
        }
        else {
            cameraPermissionsLauncher.launch(cameraPermissions)
        }
    }

    /**
     * Opens the camera-only picker, and its result comes back through imagePicker above.
     */
    private fun takePhoto() {
        imagePicker.launch(CameraOnlyConfig())
    }

    /**
     * Same check-then-request pattern as tryToTakePhoto, but for the gallery set, ending in
     * selectPicture.
     */
    private fun tryToSelectPhoto() {
        if (hasPermissions(galleryPermissions, requireContext())) {
            selectPicture()
        }
        else {
            galleryPermissionsLauncher.launch(galleryPermissions)
        }
    }

    /**
     * Asks for any image through a system chooser rather than the image picker library, so its
     * result comes back through onActivityResult.
     */
    private fun selectPicture() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The request code 3 must stay equal to the one checked in onActivityResult, or the chosen
        // image is silently ignored.
        startActivityForResult(
            Intent.createChooser(intent, resources.getString(R.string.add_photo_title)),
            3
        )
    }

    /**
     * Only handles the chooser started by selectPicture; every other result is passed to super
     * untouched.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled chooser, a null intent or an intent without a data Uri all end without an
        // upload.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            data?.data?.let {
                viewModel.launchUploadUserPhoto(it)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}

/**
 * Returns false instead of throwing when no installed activity can handle the intent, so callers
 * can either fall back or ignore the failure.
 */
private fun Context.launchActivityWithIntent(intent: Intent): Boolean {
    return try {
        startActivity(intent)
        true
    } catch (ignored: ActivityNotFoundException) {
        false
    }
}

/**
 * A missing browser is swallowed, so the tap simply does nothing.
 */
private fun Context.openTutorialVideos(url: String) {
    launchActivityWithIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Uses an explicit intent to the app's own activity, so it does not go through the not-found
 * guard.
 */
private fun Context.openReportProblem() {
    // opened without an asset
    startActivity(Intent(this, ReportProblemActivity::class.java))
}

/**
 * Opens the policy URL held in string resources; as with the other links, a failure to open it is
 * ignored.
 */
private fun Context.openPrivacyPolicy() {
    launchActivityWithIntent(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))))
}

/** The app's page in the store app, else on the store's web site. */
private fun Context.rateTheApp() {
    // The web URL is only tried when no app handles the market: scheme; if both fail, nothing is
    // shown.
    if (!launchActivityWithIntent(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))))
        launchActivityWithIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
}

/** Closes the menu, then reports the chosen entry. */
private fun selectDropDownItem(request: (Boolean) -> Unit, selected: (Int) -> Unit, index: Int) {
    request(false)
    selected(index)
}

/**
 * observeAsState starts as null until the LiveData holds a value, so nothing is drawn until the
 * first state arrives; with null callbacks the photo and logout clicks do nothing.
 */
@Composable
fun SettingsView(viewModel: SettingsViewModel, callbacks: SettingsCallbacks?) {
    val uiState by viewModel.uiState.observeAsState()
    uiState?.let { state ->
        SettingsColumn(
            uiState = state,
            changeMapType = { viewModel.setMapType(it) },
            toggleTraffic = { viewModel.setTrafficEnabled( it) },
            changeBranchAnalyticsEnabled = { viewModel.setBranchAnalyticsEnabled( it) },
            onClickChangePhoto = { callbacks?.onPhotoClick() },
            logout = { callbacks?.onLogoutClick() }
        )
    }
}

@Composable
fun SettingsColumn(
    uiState: SettingsViewModel.UiState,
    changeMapType: (Int) -> Unit,
    toggleTraffic: (Boolean) -> Unit,
    changeBranchAnalyticsEnabled: (Boolean) -> Unit,
    onClickChangePhoto: () -> Unit,
    logout: () -> Unit
) {
    // Sections are stacked in a fixed order with 16dp gaps, and the whole column scrolls because
    // the content can be taller than the screen.
    Column(modifier = Modifier
        .verticalScroll(rememberScrollState())) {
        // Without a user the profile card is skipped, but the spacer after it is still drawn.
        if (uiState.user != null)
            UserCard(
                user = uiState.user,
                showPhotoUploadProgress = uiState.showPhotoUploadProgress,
                onClickChangePhoto = onClickChangePhoto
            )
        Spacer(Modifier.size(16.dp))
        // The jobs card only appears when jobsEnabled is true, while the map, support and feedback
        // cards are always shown.
        if (uiState.jobsEnabled)
            JobsCard()
        Spacer(Modifier.size(16.dp))
        MapCard(
            mapType = uiState.mapType,
            trafficEnabled = uiState.trafficEnabled,
            mapSelectedCallback = changeMapType,
            trafficToggleCallback = toggleTraffic
        )

        Spacer(Modifier.size(16.dp))
        CustomerSupportCard(uiState.tutorialsUrl)

        Spacer(Modifier.size(16.dp))
        FeedbackCard(branchAnalyticsEnabled = uiState.branchAnalyticsEnabled, changeBranchAnalyticsEnabled = changeBranchAnalyticsEnabled)

        Spacer(Modifier.size(16.dp))
        Button(onClick = logout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(backgroundColor = themePink, contentColor = Color.White),
        ) {
            Text(stringResource(id = R.string.logout))
        }

        Spacer(Modifier.size(16.dp))
        LinkifyText(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            text = stringResource(id = R.string.help_contact),
            lineHeight = 1.2.em,
            color = textDarkGray
        )

        Spacer(Modifier.size(16.dp))
        // Both serverName and versionName are formatted into R.string.version_name, so that
        // string's placeholders must match these two arguments in order.
        Text(
            text = stringResource(R.string.version_name, uiState.serverName, uiState.versionName),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            color = textDarkGray,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // The player-id line and its 4dp spacer are only drawn when oneSignalState is not null.
        uiState.oneSignalState?.let { state ->
            Spacer(Modifier.size(4.dp))
            Text(
                text = "OneSignal PlayerId: ${state.userId}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = textDarkGray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.size(16.dp))
    }
}

/**
 * Wraps a classic TextView, because Linkify and LinkMovementMethod work on Views and make emails,
 * URLs and phone numbers in the text tappable.
 */
@Composable
fun LinkifyText(
    modifier: Modifier = Modifier,
    text: String?,
    lineHeight: TextUnit = 1.0.em,
    color: Color = textDarkGray,
    ) {
    val localContext = LocalContext.current
    // The TextView is remembered, so the same instance serves as the AndroidView factory across
    // recompositions, and update then restyles it in place.
    val textView = remember {
        TextView(localContext)
    }
    AndroidView(
        factory = {
            textView
        },
        modifier = modifier,
        update = { tv ->
            with(tv) {
                // The text is set before the links are added, because addLinks scans the text
                // currently in the view; a null text becomes an empty string.
                this.text = text ?: ""
                this.gravity = Gravity.CENTER
                this.setTextColor(color.toArgb())
                // The em value is used as a raw multiplier with no extra spacing: 1.2.em gives
                // value 1.2, which spaces lines at 1.2 times normal height.
                this.setLineSpacing(0f, lineHeight.value)
                // The first pass links every kind Linkify knows, and the second pass adds phone
                // numbers through Patterns.PHONE with the tel: scheme, so tapping a number opens
                // the dialer.
                LinkifyCompat.addLinks(this, Linkify.ALL)
                // Linkify's phone match and transform filters drop short digit runs and strip
                // separators before the tel: link is built.
                Linkify.addLinks(this, Patterns.PHONE, "tel:",
                    Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter)
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    )
}

/**
 * Draws the profile card with square corners; the change-photo click and the upload-progress flag
 * are passed straight into the constraint content.
 */
@Composable
fun UserCard(
    user: User,
    showPhotoUploadProgress: Boolean,
    onClickChangePhoto: () -> Unit
) {
    Card(shape = RoundedCornerShape(0.dp)) {
        ConstraintLayout(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
            UserCardConstraintContent(this, 0, {}, onClickChangePhoto, 0, user, showPhotoUploadProgress)()
        }
    }
}

/**
 * Preview with sample user data and the upload progress turned on.
 */
@Preview
@Composable
fun UserCardPreview() {
    UserCard(
        user =
            User(1, 2, "Alex", "Sample", "asample", "asample@mail.example", "55555555", "4444-4444", "Alex Sample", ""),
        showPhotoUploadProgress = true,
        onClickChangePhoto = {},
    )
}

/**
 * Stateless: the selected map type and the traffic switch only change when the caller passes new
 * values after the callbacks run.
 */
@Composable
fun MapCard(
    mapType: Int,
    trafficEnabled: Boolean,
    mapSelectedCallback: (Int) -> Unit,
    trafficToggleCallback: (Boolean) -> Unit
) {
    Card(shape = RoundedCornerShape(0.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {

            SectionTitle(text = stringResource(R.string.map_settings))

            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(painter = painterResource(id = R.drawable.ic_map_24dp), contentDescription = stringResource(id = R.string.map_type),
                    modifier = Modifier.padding(end = 16.dp), tint = iconGray)
                MapSelector(currentMapType = mapType, mapSelectedCallback)
            }

            Spacer(Modifier.height(16.dp))

            // No modifier is passed, so the toggle relies on the column's 16dp padding, unlike the
            // one in FeedbackCard.
            SettingsToggle(
                iconRes = R.drawable.ic_traffic_24,
                textRes = R.string.traffic,
                checked = trafficEnabled,
                onCheckedChange = trafficToggleCallback
            )
        }
    }
}

/**
 * Takes no parameters, so it works both as a preview and as the card SettingsColumn shows when
 * jobsEnabled is true.
 */
@Preview
@Composable
fun JobsCard() {
    Card(shape = RoundedCornerShape(0.dp)) {
        ConstraintLayout(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
            ComposableSingletonsSettingsFragmentKt.jobsSection()
        }
    }
}

/**
 * The tutorials button is only offered for a non-blank URL, while the report and privacy buttons
 * are always present.
 */
@Composable
fun CustomerSupportCard(tutorialsUrl: String?) {

    Card(shape = RoundedCornerShape(0.dp)) {
        Column {
            SectionTitle(text = stringResource(R.string.customer_support), modifier = Modifier.padding(start = 16.dp, top = 16.dp))

            Spacer(Modifier.height(4.dp))

            // The context is read during composition and captured by the click lambdas, because
            // onClick is not a composable scope.
            val context = LocalContext.current

            // The isNullOrBlank check smart-casts tutorialsUrl to a non-null String for
            // openTutorialVideos.
            if (!tutorialsUrl.isNullOrBlank())
                SettingsButton(
                    iconRes = R.drawable.ic_baseline_slow_motion_video_24,
                    stringRes = R.string.tutorial_videos,
                    showArrow = true,
                    onClick = { context.openTutorialVideos(tutorialsUrl) }
                )

            SettingsButton(
                iconRes = R.drawable.ic_help_24dp,
                stringRes = R.string.report_a_problem,
                onClick = { context.openReportProblem() }
            )

            SettingsButton(
                iconRes = R.drawable.ic_baseline_policy_24,
                stringRes = R.string.privacy_policy,
                onClick = { context.openPrivacyPolicy() }
            )

            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Groups rating, feedback email and the analytics switch, and the switch's value comes only from
 * branchAnalyticsEnabled.
 */
@Composable
fun FeedbackCard(branchAnalyticsEnabled: Boolean, changeBranchAnalyticsEnabled: (Boolean) -> Unit) {
    Card(shape = RoundedCornerShape(0.dp)) {
        Column(modifier = Modifier.padding(vertical = 16.dp)) {
            SectionTitle(text = stringResource(R.string.rating_feedback), modifier = Modifier.padding(start = 16.dp))

            Spacer(Modifier.height(4.dp))

            val context = LocalContext.current

            SettingsButton(
                iconRes = R.drawable.ic_favorite_24dp,
                stringRes = R.string.rate_the_app,
                onClick = { context.rateTheApp() }
            )

            SettingsButton(
                iconRes = R.drawable.ic_rate_review_24dp,
                stringRes = R.string.send_feedback,
                onClick = { FeedbackEmailAction(context)() }
            )

            // Gets its own horizontal and vertical padding because this column only pads
            // vertically, so it lines up with the padded buttons above it.
            SettingsToggle(
                iconRes = R.drawable.ic_data_usage_24dp,
                textRes = R.string.send_analytics_data,
                checked = branchAnalyticsEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                onCheckedChange = changeBranchAnalyticsEnabled
            )
        }
    }
}

/**
 * A transparent, flat Button laid out as a full-width row, so it reads as a list entry while
 * keeping the button's click and ripple behavior.
 */
@Composable
fun SettingsButton(
    @DrawableRes iconRes: Int,
    @StringRes stringRes: Int,
    showArrow: Boolean = false,
    onClick: () -> Unit
) {
    // Zero elevation in both states and a transparent background keep the button from looking
    // raised or filled.
    Button(
        onClick = onClick,
        elevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp
        ),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = Color.Transparent
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(painter = painterResource(id = iconRes), contentDescription = stringResource(id = stringRes),
                modifier = Modifier.padding(end = 16.dp), tint = iconGray)
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(id = stringRes),
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.sp
            )
            // The trailing arrow is optional, and only the tutorials entry turns it on.
            if (showArrow) {
                Icon(Icons.Default.KeyboardArrowRight, contentDescription = stringResource(id = stringRes))
            }
        }
    }
}

/**
 * The Switch is controlled: it shows only the checked value it is given, so if onCheckedChange
 * does not lead to a new value, the switch falls back to its old position.
 */
@Composable
fun SettingsToggle(@DrawableRes iconRes: Int, @StringRes textRes: Int, checked: Boolean, modifier: Modifier = Modifier, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = modifier,
        verticalAlignment = Alignment.CenterVertically) {
        Icon(painter = painterResource(id = iconRes), contentDescription = stringResource(id = textRes),
            modifier = Modifier.padding(end = 16.dp), tint = iconGray)
        Text(
            modifier = Modifier.weight(1f),
            text = stringResource(id = textRes),
            fontSize = 14.sp
        )
        // Only the checked thumb color is overridden; all other switch colors keep their defaults.
        Switch(checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = themeBlue,
            ))
    }
}

/**
 * Shared header style for the map, support and feedback cards.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * Shows the current map type as text and opens a dropdown of map_type_array entries; the array
 * needs at least four entries, or indexing below fails.
 */
@Composable
fun MapSelector(currentMapType: Int, mapTypeSelected: (Int) -> Unit) {
    // Entries of map_type_array: normal, hybrid, satellite, terrain
    val mapArr = stringArrayResource(id = R.array.map_type_array)
    // Maps a map-type constant to a label; for example MAP_TYPE_TERRAIN shows mapArr[3], and any
    // unlisted value, including MAP_TYPE_NORMAL, falls back to mapArr[0].
    val selectedType = when (currentMapType) {
        GoogleMap.MAP_TYPE_SATELLITE -> mapArr[2]
        GoogleMap.MAP_TYPE_TERRAIN -> mapArr[3]
        GoogleMap.MAP_TYPE_HYBRID -> mapArr[1]
        else -> mapArr[0]
    }
    // Remembered open flag shared by the overlay, which sets it to true, and the dropdown, which
    // clears it.
    val isOpen =  remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(modifier = Modifier.weight(1f), text = selectedType, fontSize = 14.sp)
                Icon(
                    painter = painterResource(id = R.drawable.ic_baseline_arrow_drop_down_24),
                    contentDescription = stringResource(id = R.string.map_type),
                    tint = iconGray
                )
            }
            // The selected index is turned back into a map-type constant, so index 2 sends
            // MAP_TYPE_SATELLITE; this mapping and the one above must both follow the array's
            // order.
            DropDownList(
                requestToOpen = isOpen.value,
                list = mapArr,
                request = { isOpen.value = it },
                selected = {
                    mapTypeSelected(
                        when (it) {
                            1 -> GoogleMap.MAP_TYPE_HYBRID
                            2 -> GoogleMap.MAP_TYPE_SATELLITE
                            3 -> GoogleMap.MAP_TYPE_TERRAIN
                            else -> GoogleMap.MAP_TYPE_NORMAL
                        }
                    )
                }
            )
        }
        // Transparent overlay that opens the dropdown when the selector is tapped
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Transparent)
                .padding(0.dp)
                .clickable(onClick = { isOpen.value = true })
        )
    }
}

/**
 * Holds no state of its own: whether it is open comes from requestToOpen, and both dismissal and
 * selection ask the caller to close it through request(false).
 */
@Composable
fun DropDownList(
    requestToOpen: Boolean = false,
    list: Array<String>,
    request: (state: Boolean) -> Unit,
    selected: (index: Int) -> Unit,
) {
    // IntrinsicSize.Max makes the menu as wide as its widest item, and the items then fill that
    // width so the whole row can be tapped.
    DropdownMenu(
        expanded = requestToOpen,
        onDismissRequest = {
            request(false)
        },
        modifier = Modifier.width(IntrinsicSize.Max)
    ) {
        // Each item reports its position in list, not its text, so the caller maps indexes back to
        // values.
        list.forEachIndexed { index, s ->
            DropdownMenuItem(onClick = {
                selectDropDownItem(request, selected, index)
            }, modifier = Modifier.fillMaxWidth()) {
                DropDownListItemText(s)(this)
            }
        }
    }
}

/**
 * Preview of the whole column with no-op callbacks, so toggles and buttons do nothing here.
 */
@Preview
@Composable
fun SettingsScreenPreview() {
    // Fields not named here take UiState's own defaults; a null tutorialsUrl hides the tutorials
    // button, and jobsEnabled makes the jobs card appear.
    val uiState = SettingsViewModel.UiState(
        serverName = "Staging (staging.example)",
        tutorialsUrl = null,
        jobsEnabled = true,
        user = User(1, 2, "Alex", "Sample", "asample", "asample@mail.example", "55555555", "4444-4444", "Alex Sample", ""))
    SupervisorTheme {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
        ) {
            SettingsColumn(
                uiState = uiState,
                changeMapType = {},
                toggleTraffic = {},
                changeBranchAnalyticsEnabled = {},
                onClickChangePhoto = {},
                logout = {}
            )
        }
    }
}
