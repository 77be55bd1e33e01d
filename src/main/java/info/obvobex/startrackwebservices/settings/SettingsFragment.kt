package info.obvobex.startrackwebservices.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.features.registerImagePicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import info.obvobex.startrackwebservices.LoginActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.hasPermissions
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme
import org.jetbrains.anko.clearTop
import org.jetbrains.anko.newTask
import org.jetbrains.anko.support.v4.intentFor

class SettingsFragment : Fragment() {
    lateinit var viewModel: SettingsViewModel
    private val galleryPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * From Android Q on, the camera flow does not ask for WRITE_EXTERNAL_STORAGE; older versions
     * need it alongside read and camera access.
     */
    private val cameraPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    else
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    private lateinit var cameraPermissionsLauncher : ActivityResultLauncher<Array<String>>
    private lateinit var galleryPermissionsLauncher : ActivityResultLauncher<Array<String>>
    val callbacks = object : SettingsCallbacks {
        override fun onLogoutClick() {
            showLogoutDialog()
        }

        override fun onPhotoClick() {
            showPictureBottomSheet()
        }
    }
    /**
     * Only the first returned image is uploaded; an empty result uploads nothing.
     */
    private val imagePicker  = registerImagePicker { images ->
        images.firstOrNull()?.let {
            viewModel.launchUploadUserPhoto(it.uri)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cameraPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The photo is taken only when every requested permission was granted; a partial or
            // full denial silently does nothing, and the user must tap again to be asked.
            if (it.all { (_, v) -> v }) takePhoto()
        }
        galleryPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (it.all { (_, v) -> v }) selectPicture()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Throws when the fragment has no activity, so this must run only while the fragment is
        // attached.
        viewModel = ViewModelProvider(
            this,
            ViewModelFactory.getInstance(
                activity?.application
                    ?: throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")
            )
        )[SettingsViewModel::class.java]

        viewModel.uiState.observe(viewLifecycleOwner) {
            if (it.showErrorUploadingPhoto) {
                Toast.makeText(requireActivity(), R.string.error_uploading_photo, Toast.LENGTH_LONG).show()
                // Clearing the error flag after the toast keeps the same error from showing again
                // when the state is re-emitted or the view is recreated.
                viewModel.resetErrorState()
            }
        }

        return ComposeView(requireContext()).apply {
            // The composition is disposed with the view lifecycle rather than the fragment, so it
            // does not outlive a destroyed view kept on the back stack.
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
                        SettingsView(viewModel, callbacks)
                    }
                }
            }
        }
    }

    internal fun showLogoutDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.sure_to_logout))
            .setPositiveButton(R.string.ok) { _, _ ->
                viewModel.logout()
                startActivity(
                    intentFor<LoginActivity>().clearTop().newTask()
                )
                requireActivity().finish()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->}
            .show()
    }

    internal fun showPictureBottomSheet() {
        val bottomSheetView: View = View.inflate(requireContext(), R.layout.select_photo_source_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.StsaBottomSheetDialogTheme)
        bottomSheetView.findViewById<LinearLayout>(R.id.camera_button).setOnClickListener {
            // The sheet is dismissed before the permission request or picker opens, so it is not
            // left showing behind them.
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

    private fun tryToTakePhoto() {
        // When the permissions are already held, the picker opens directly without a prompt;
        // otherwise the launcher result decides.
        if (hasPermissions(cameraPermissions, requireContext())) {
            takePhoto()
        }
        else {
            cameraPermissionsLauncher.launch(cameraPermissions)
        }
    }

    private fun takePhoto() {
        imagePicker.launch(CameraOnlyConfig())
    }

    private fun tryToSelectPhoto() {
        if (hasPermissions(galleryPermissions, requireContext())) {
            selectPicture()
        }
        else {
            galleryPermissionsLauncher.launch(galleryPermissions)
        }
    }

    private fun selectPicture() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The request code here is matched in onActivityResult, so the two values must change
        // together.
        startActivityForResult(
            Intent.createChooser(intent, resources.getString(R.string.add_photo_title)),
            3
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code must stay equal to the one passed in selectPicture; any other code or a
        // cancelled pick is passed on to super untouched.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            data?.data?.let {
                viewModel.launchUploadUserPhoto(it)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
