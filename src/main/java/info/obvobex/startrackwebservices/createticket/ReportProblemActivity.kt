/*
 * Collects a problem report made of a comment, up to two photos and a set of assets, and passes it
 * to CreateTicketViewModel to create tickets. A tap on the picture button opens an options dialog.
 * Each choice first checks runtime permissions, asks for any that are missing through a launcher,
 * and once all are granted goes on to the camera picker or the gallery pick intent. Each returned
 * image URI goes through addPhotoItemView, which keeps imagesUris and the children of photosLayout
 * in the same order. Assets chosen in SelectAssetsFragment go to the view model, whose assets
 * LiveData rebuilds the asset row, while createTicketState drives the progress bar, input
 * enabling, error display and closing on success.
 */
package info.obvobex.startrackwebservices.createticket

import android.Manifest.permission
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.hasPermissions
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.util.images.IconUtils
import info.obvobex.startrackwebservices.util.images.RoundCornersTransform
import kotlinx.android.synthetic.main.activity_report_problem.*
import org.jetbrains.anko.dip

class ReportProblemActivity :
    AppCompatActivity(),
    View.OnClickListener,
    SelectAssetsFragment.AssetsSelectedCallback {

    companion object {
        /**
         * Maximum number of attached photos. Reaching it hides the add-picture button, and both
         * tryTo methods refuse to launch a picker.
         */
        private const val PHOTO_LIMIT = 2
        /**
         * Request code that onActivityResult uses to recognise the gallery pick result.
         */
        private const val REQUEST_SELECT_PICTURE = 1
        /**
         * Extra key for an AssetModel parcelable in the launch intent, read in setUpViewModel.
         */
        const val ARG_ASSET = "asset"
    }

    private lateinit var viewModel: CreateTicketViewModel

    private val galleryPermissions = arrayOf(permission.READ_EXTERNAL_STORAGE)
    /**
     * From API 29 (Q) on, only read storage and camera are requested. Older versions also ask for
     * WRITE_EXTERNAL_STORAGE.
     */
    private val cameraPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        arrayOf(permission.READ_EXTERNAL_STORAGE, permission.CAMERA)
    } else {
        arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA)
    }

    /**
     * Both launchers are registered in onCreate, before the activity is started, as the Activity
     * Result API requires.
     */
    private lateinit var cameraPermissionsLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var galleryPermissionsLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Registered as a property initializer so it exists before the activity starts. Only the first
     * returned image is used, and an empty result such as a cancelled capture adds nothing.
     */
    private val imagePicker = registerImagePicker {
        val image = it.firstOrNull() ?: return@registerImagePicker
        addPhotoItemView(image.uri)
    }

    /**
     * Entry i is the photo shown by child i of photosLayout. The delete handler relies on this to
     * remove both at the same index.
     */
    private val imagesUris = mutableListOf<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_problem)

        cameraPermissionsLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
                val granted = results.all { result -> result.value }
                if (granted) {
                    imagePicker.launch(CameraOnlyConfig())
                }
            }

        galleryPermissionsLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
                val granted = results.all { result -> result.value }
                if (granted) {
                    selectPicture()
                }
            }

        setSupportActionBar(toolbar)

        btnCreateTicket.setOnClickListener(this)
        add_picture_button.setOnClickListener(this)
        add_asset_button.setOnClickListener { showAssetSelector() }

        viewModel = setUpViewModel()
    }

    /**
     * Passes the current selection, which may be null, so the dialog can start from it. The user's
     * choice comes back through onAssetsSelected.
     */
    private fun showAssetSelector() {
        SelectAssetsFragment
            .newInstance(viewModel.assets.value)
            .show(supportFragmentManager, "select assets")
    }

    override fun onAssetsSelected(assets: List<AssetModel>) {
        viewModel.setAssets(assets)
    }

    private fun setUpViewModel(): CreateTicketViewModel {
        val factory = ViewModelFactory.getInstance(application)
        val viewModel = ViewModelProvider(
            this,
            factory
        ).get(CreateTicketViewModel::class.java)

        // The title shows only for a non-empty list. A null list leaves the asset row untouched.
        viewModel.assets.observe(this) {
            txtTitle.visibility = if (!it.isNullOrEmpty()) View.VISIBLE else View.GONE
            it?.run { setSelectedAssetsView(it) }
        }

        val args = intent.extras
        if (args != null && viewModel.assets.value == null) {
            // An asset passed in the launch intent becomes the initial selection; without it the
            // list starts as the view model provides it. A view model kept across a rotation
            // already holds the user's selection, which stays.
            val assetFromParams = args.getParcelable<AssetModel>(ARG_ASSET)

            assetFromParams?.let {
                viewModel.setAssets(listOf(assetFromParams))
            }
        }

        viewModel.createTicketState.observe(this) { state ->
            findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.error_message).visibility = View.INVISIBLE
            when (state) {
                is CreateTicketViewModel.CreateTicketState.None -> toggleInputs(true)
                is CreateTicketViewModel.CreateTicketState.Error -> {
                    toggleInputs(true)
                    // Inputs are re-enabled before the error is shown so the user can correct the
                    // comment and retry.
                    handleError(state.errorType, state.assets)
                }
                is CreateTicketViewModel.CreateTicketState.Loading -> {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    toggleInputs(false)
                }
                is CreateTicketViewModel.CreateTicketState.Success -> {
                    toggleInputs(true)
                    Toast.makeText(this, R.string.ticket_success, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
        return viewModel
    }

    /**
     * An empty comment always gives the inline message. Otherwise a null or single-asset list
     * gives a toast, and a list of two or more assets gives a dialog naming them with a retry
     * choice.
     */
    private fun handleError(errorType: CreateTicketViewModel.ErrorType?, assets: List<AssetModel>?) {
        if (errorType == CreateTicketViewModel.ErrorType.EMPTY_COMMENT) {
            error_message.visibility = View.VISIBLE
            error_message.text = getString(R.string.error_empty_comment)
        } else if (assets == null || assets.size == 1) {
            Toast.makeText(this, R.string.error_creating_ticket, Toast.LENGTH_LONG).show()
        } else {
            showErrorAlert(assets)
        }
    }

    /**
     * Called with false while Loading, so the comment, photos and assets can't change and the
     * create button can't resend mid-request.
     */
    private fun toggleInputs(enabled: Boolean) {
        add_asset_button.isEnabled = enabled
        edtTicketComment.isEnabled = enabled
        add_picture_button.isEnabled = enabled
        btnCreateTicket.isEnabled = enabled
    }

    private fun setSelectedAssetsView(assets: List<AssetModel>) {
        val flexboxLayout = assets_flexbox_layout

        // The last child is the add-asset button; it is kept at the end after the asset views
        val addAssetButton = flexboxLayout.children.last()
        // The row is rebuilt on every emission, so views for removed assets disappear.
        // children.last() above needs the layout to be non-empty, which holds while the button
        // stays in it.
        flexboxLayout.removeAllViews()
        assets.forEach {
            val viewItem = generateAssetView(it)
            flexboxLayout.addView(viewItem)
        }
        flexboxLayout.addView(addAssetButton)
    }

    private fun generateAssetView(assetModel: AssetModel): View {
        val viewItem = View.inflate(this, R.layout.asset_item_in_ticket, null)
        viewItem.findViewById<TextView>(R.id.asset_name).text = assetModel.description
        viewItem.findViewById<ImageView>(R.id.asset_icon).setImageResource(
            IconUtils.getAssetIcon(assetModel.type)
        )

        // Only updates the view model. The assets observer then redraws the row without this item.
        viewItem.findViewById<ImageView>(R.id.remove_asset_button).setOnClickListener {
            viewModel.removeAsset(assetModel)
        }
        return viewItem
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        val context = this
        when {
            v.id == R.id.add_picture_button -> {
                val options = context.resources.getStringArray(R.array.photo_options_no_remove)
                // A parallel array to options: `which` indexes both, and id 1 means camera, 2
                // means gallery, and any other id does nothing.
                val optionIds = context.resources.getIntArray(R.array.photo_options_no_remove_ids)
                AlertDialog.Builder(context)
                    .setTitle(R.string.photo_options)
                    .setItems(options) { _, which ->
                        val id = optionIds[which]
                        when (id) {
                            1 -> tryToTakePicture()
                            2 -> tryToSelectPicture()
                            else -> {}
                        }
                    }
                    .show()
            }
            v.id == R.id.btnCreateTicket -> {
                createTicketsTask()
            }
        }
    }

    private fun addPhotoItemView(imageUri: Uri) {
        imagesUris.add(imageUri)
        val itemView = View.inflate(this, R.layout.ticket_photo_item_layout, null)
        Picasso.get()
            .load(imageUri)
            .fit().centerCrop()
            .transform(RoundCornersTransform(dip(8)))
            .into(itemView.findViewById<ImageView>(R.id.imgThumbnail))

        val deleteButton = itemView.findViewById<ImageButton>(R.id.imgDeletePhoto)
        deleteButton.setOnClickListener {
            // Expects the delete button to be a direct child of the inflated item root, which is
            // the child of photosLayout.
            val deleteButtonParent = it.parent as View
            val photosLayout = findViewById<LinearLayout>(R.id.photosLayout)
            // Removing at the same index from both keeps them aligned. For photos [A, B], deleting
            // A removes index 0 from each and B moves to index 0. A negative index, meaning the
            // view is no longer attached, changes nothing.
            val index = photosLayout.indexOfChild(deleteButtonParent)
            if (index >= 0) {
                imagesUris.removeAt(index)
                photosLayout.removeViewAt(index)
                // After any removal the count is below the limit, so the button comes back.
                findViewById<MaterialButton>(R.id.add_picture_button).visibility = View.VISIBLE
            }
        }
        findViewById<LinearLayout>(R.id.photosLayout).addView(itemView)
        // An equality check. With a limit of 2, adding the second photo hides the button.
        if (imagesUris.size == PHOTO_LIMIT) {
            findViewById<MaterialButton>(R.id.add_picture_button).visibility = View.GONE
        }
    }

    private fun tryToTakePicture() {
        // Does nothing once the limit is reached. Missing permissions are requested, and the
        // launcher callback starts the camera when all are granted.
        if (imagesUris.size < PHOTO_LIMIT) {
            if (hasPermissions(cameraPermissions, this)) {
                imagePicker.launch(CameraOnlyConfig())
            } else {
                cameraPermissionsLauncher.launch(cameraPermissions)
            }
        }
    }

    private fun tryToSelectPicture() {
        if (imagesUris.size < PHOTO_LIMIT) {
            if (hasPermissions(galleryPermissions, this)) {
                selectPicture()
            } else {
                galleryPermissionsLauncher.launch(galleryPermissions)
            }
        }
    }

    private fun selectPicture() {
        // Opens the system picker for images in external media storage. The chosen URI arrives in
        // onActivityResult under REQUEST_SELECT_PICTURE.
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ),
            REQUEST_SELECT_PICTURE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SELECT_PICTURE -> {
                val photoUri = data?.data
                // A cancelled pick, or a result without a URI, adds nothing.
                if (resultCode == RESULT_OK && photoUri != null) {
                    addPhotoItemView(photoUri)
                }
            }
            else -> {
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun createTicketsTask() {
        val comment = edtTicketComment.text.toString()
        // A snapshot copy, so later additions or deletions of photos don't change the list already
        // handed to the view model.
        val images = imagesUris.toList()
        viewModel.createTicket(comment, images)
    }

    private fun showErrorAlert(assets: List<AssetModel>) {
        // Joins the asset descriptions, so two assets described "Pump" and "Valve" give "Pump,
        // Valve".
        val assetsStr = assets.joinToString(", ") { it.description }
        // Not cancelable, so the user must choose. "Try again" only resets the view model's assets
        // to the ones listed and doesn't resend; "no" closes the activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.error_creating_ticket)
            .setMessage(getString(R.string.error_creating_tickets_for, assetsStr))
            .setPositiveButton(R.string.try_again) { _, _ ->
                viewModel.setAssets(assets)
            }
            .setNegativeButton(R.string.no) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }
}
