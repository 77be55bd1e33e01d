/*
 * Lets the user draw a point of interest on a map and save it. The point is either a circle, given
 * by a center and a radius in meters, or a polygon built from tapped vertices; the user then fills
 * in a form with a name, a contact, a group and custom fields that come from a schema. The map
 * callbacks (onMapReady, onMapLoaded, click, long click and marker click) edit shared state:
 * position, radius and circularGeofence, plus the poiVertices and poiVerticesMarkers lists with
 * the outline and fill drawn from them. The next menu item shows the form and sets showingForm,
 * and back returns to the map. Saving builds a ReferencePoint from that state and runs storePoi on
 * an IO coroutine in scope; group creation follows the same pattern, and onDestroy cancels both.
 */
package info.obvobex.startrackwebservices

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.mapskit.model.CommonPolygon
import info.obvobex.mapskit.model.CommonPolyline
import info.obvobex.mapskit.model.CommonPolylineOptions
import info.obvobex.startrackwebservices.adapters.ColorPickerAdapter
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.toMapsKitMapType
import info.obvobex.startrackwebservices.message.afterTextChanged
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.poi.CreatePoiViewModel
import info.obvobex.startrackwebservices.util.PermissionUtils
import info.obvobex.startrackwebservices.util.images.ImageHelper

import kotlinx.android.synthetic.main.activity_create_reference_point.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.dip

/**
 * Acts as its own listener for buttons and for map events. The map arrives later, in onMapReady,
 * so every drawing call goes through the nullable mMap and does nothing before then.
 */
class CreateReferencePointActivity : AppCompatActivity(), View.OnClickListener, Maps.OnMapReadyListener,
        Maps.OnMapMarkerClickListener, Maps.MapLoadedListener,
        Maps.MapClickListener, Maps.MapLongClickListener {

  /**
   * Circle center and camera start. onCreate reads it from the "position" extra, falling back to
   * (0.0, 0.0), and map taps move it in circular mode.
   */
  private lateinit var position: LatLng
  /**
   * Circle radius in meters. The buttons change it in steps of 10 and never take it below 10.
   */
  private var radius: Int = DEFAULT_RADIUS
  private var dialog: ProgressDialog? = null
  // The requests' scope, cancelled with the screen.
  private val scope = MainScope()
  /**
   * The circle currently on the map. Every radius, center or mode change removes it and adds a new
   * circle instead of editing it.
   */
  private var circularGeofence: CommonCircle? = null
  /**
   * Group chosen for the new point. Only changeGeofenceGroup sets it, and only with a non-null
   * group; on save it becomes the group id, or -1 when unset.
   */
  private var geofenceGroup: GeofenceGroup? = null
  lateinit var currentGeofenceType: GeofenceType
  /**
   * True while the save form covers the map. It decides which menu onCreateOptionsMenu inflates
   * and what back does.
   */
  private var showingForm = false
  /**
   * hasGroup turns true once a group is chosen. needsGroup is only ever set to true in this class,
   * so saving always requires a group.
   */
  private var hasGroup = false
  private var needsGroup = true
  private var mMap: Maps? = null
  /**
   * True from the long press that starts a polygon until resetGeofence runs. Map taps add vertices
   * only while it is set.
   */
  private var mIsPolygonalGeofenceActive: Boolean = false
  /**
   * Start marker of the polygon. onMarkerClick compares taps against it to close the shape.
   */
  private var mFirstMarker: CommonMarker? = null
  /**
   * Markers and coordinates of the polygon vertices, appended together so index i names the same
   * vertex in both lists. resetGeofence removes the markers; only a new long press clears the
   * coordinates.
   */
  private val poiVerticesMarkers = mutableListOf<CommonMarker>()
  private val poiVertices = mutableListOf<LatLng>()
  /**
   * mPolygonalPath is the outline polyline. mClosedPolygon is the filled shape, which exists once
   * there are at least three vertices; the next menu item checks it to decide whether the polygon
   * is closed.
   */
  private var mPolygonalPath: CommonPolyline? = null
  private var mClosedPolygon: CommonPolygon? = null

  private lateinit var viewModel: CreatePoiViewModel
  /**
   * Custom field values keyed by schema property name, all held as strings ("true" or "false" for
   * checkboxes). They are attached to the point on save.
   */
  val customFields = mutableMapOf<String, String>()

  companion object {
    const val STROKE_WIDTH = 3
    const val DEFAULT_RADIUS = 20

    // Tab indices: the circle tab is added first at 0 and the polygon tab second at 1.
    const val CIRCULAR = 0
    const val POLYGONAL = 1

    // Request codes for onActivityResult and onRequestPermissionsResult. The two RP codes only
    // finish the screen when the result is RESULT_OK.
    private const val CIRCULAR_RP_REQUEST = 4
    private const val POLYGONAL_RP_REQUEST = 5
    private const val REQUEST_READ_CONTACTS = 6
    private const val PICK_CONTACT_REQUEST = 7
  }

  /**
   * Drawing mode. It starts as CIRCULAR in onCreate and changes only through the two mode buttons.
   */
  enum class GeofenceType { CIRCULAR, POLYGONAL }

  /**
   * Builds the editing screen. It reads the start position, starts MapView with its saved bundle
   * and requests the map, wires the radius controls, tabs, form buttons and group pickers, and
   * finally sets up the view model that loads the custom field schema. Drawing waits for
   * onMapReady and onMapLoaded.
   */
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_create_reference_point)
    setSupportActionBar(findViewById(R.id.toolbar))

    val extras = intent.extras
    position = extras?.getParcelable<LatLng>("position") ?: LatLng(0.0, 0.0)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)
    supportActionBar?.setTitle(R.string.point_of_interest)

    currentGeofenceType = GeofenceType.CIRCULAR

    findViewById<Button>(R.id.btnRadiusUp).setOnClickListener(this)
    findViewById<Button>(R.id.btnRadiusDown).setOnClickListener(this)

    // MapView keeps its own state under "MapViewBundleKey"; an empty bundle is used when none was
    // saved.
    var mapViewBundle: Bundle? = null
    if (savedInstanceState != null) {
      mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
    }
    if (mapViewBundle == null) {
      mapViewBundle = Bundle()
      savedInstanceState?.putBundle("MapViewBundleKey", mapViewBundle)
    }

    // MapView needs the activity lifecycle forwarded. This onCreate pairs with the onStart,
    // onResume, onPause, onStop, onLowMemory and onDestroy calls below, and getMapAsync leads to
    // onMapReady.
    with(mapView) {
      onCreate(mapViewBundle)
      getMapAsync(this@CreateReferencePointActivity)
    }
    edtRadiusNumber.setText(getSetRadiusString(radius))

    // Tapping the radius label opens a number picker that starts at the current radius with a
    // minimum of 10. OK redraws the circle at position with the picked value.
    edtRadiusNumber.setOnClickListener {
      val context = this@CreateReferencePointActivity

      val dialogView = inflate(R.layout.time_dialog_layout)
      val npckrRadius = dialogView.findViewById<NumberPicker>(R.id.npckrRadius)
      npckrRadius.maxValue = 6371000
      npckrRadius.minValue = 10
      npckrRadius.value = radius

      npckrRadius.isFocusable = true
      npckrRadius.isFocusableInTouchMode = true

      val builder = AlertDialog.Builder(context)
      builder.setTitle(getString(R.string.modify_radius))
              .setView(dialogView)
              .setPositiveButton(getString(R.string.ok)) { _, _ ->
                val updatedRadius = npckrRadius.value
                // A value under 10 keeps the old radius and shows an error toast instead.
                if (updatedRadius >= 10) {
                  radius = updatedRadius
                  circularGeofence?.remove()
                  edtRadiusNumber.setText(getSetRadiusString(radius))
                  circularGeofence = mMap?.addCircle(
                          CircleOptions()
                                  .center(position)
                                  .radius(radius.toDouble())
                                  .fillColor(ContextCompat.getColor(context, R.color.lightblue_semi_transparent))
                                  .strokeColor(ContextCompat.getColor(context, R.color.theme_lightblue))
                                  .strokeWidth(STROKE_WIDTH.toFloat())
                  )
                } else {
                  val toast = Toast.makeText(this, R.string.radius_low_error, Toast.LENGTH_SHORT)
                  toast.show()
                }
              }.setNeutralButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
              }.show()
    }

    // The two tabs only mirror the mode buttons. The first (index CIRCULAR) is selected to match
    // the starting circular mode.
    val circleTab = tabs.newTab()
    tabs.addTab(circleTab)
    tabs.addTab(tabs.newTab())
    circleTab.select()

    btnCircular.setOnClickListener(this)
    btnPolygonal.setOnClickListener(this)
    btnAddContact.setOnClickListener(this)
    btnSaveRefPoint.setOnClickListener(this)

    val app = application as StartrackApp
    // Starting group state: no group chosen, and one required.
    hasGroup = false
    needsGroup = true

    // The type spinner is hidden, yet its selected position is still read on save as the point
    // type.
    spinRefPointType.visibility = GONE
    groupLayout.visibility = VISIBLE
    txtGeofenceGroup.setText(R.string.no_group)
    txtGeofenceGroup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

    // Without the groups permission the create-group button is hidden. Otherwise it opens a dialog
    // with a name field and a colour from geofence_groups_colors, with the first colour
    // preselected.
    if (!app.preferences.poiGroupsPermission) {
      btnAddGeofenceGroup.visibility = GONE
    } else {
      btnAddGeofenceGroup.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          val builder = AlertDialog.Builder(this@CreateReferencePointActivity)
          builder.setTitle(R.string.create_geofence_group)
          val view = View.inflate(this@CreateReferencePointActivity, R.layout.create_geofence_group, null)
          builder.setView(view)

          val edtName = view.findViewById<TextInputEditText>(R.id.edtName)
          val btnColor = view.findViewById<Button>(R.id.btnColor)
          val imgColor = view.findViewById<ImageView>(R.id.imgColor)

          val colors = resources.getIntArray(R.array.geofence_groups_colors)
          var newColor = colors[0]
          imgColor.setColorFilter(newColor)

          val activity = this@CreateReferencePointActivity

          // Shared by the colour button and the swatch. It shows a grid of the palette with the
          // current colour marked; picking one updates newColor and the swatch and closes the
          // grid.
          val colorPickerListener = View.OnClickListener {
            val colorDialog = AlertDialog.Builder(activity)
            colorDialog.setTitle(R.string.select_color)
            val colorPickerView = activity.layoutInflater.inflate(R.layout.change_color_dialog, null)
            val gridView = colorPickerView.findViewById<GridView>(R.id.gridView)
            // Masking off the alpha byte gives #RRGGBB, so 0xFF3366CC becomes "#3366CC".
            gridView.adapter = ColorPickerAdapter(activity, colors, String.format("#%06X", 0xFFFFFF and newColor))
            colorDialog.setView(colorPickerView)
            colorDialog.setNeutralButton(R.string.cancel, null)
            val colorPickerDialog = colorDialog.create()
            gridView.setOnItemClickListener { _, _, position, _ ->
              val adapter = gridView.adapter as ColorPickerAdapter
              adapter.setSelected(position)
              newColor = adapter.getSelectedColor()
              imgColor.setColorFilter(newColor)
              colorPickerDialog.dismiss()
            }
            colorPickerDialog.show()
          }
          btnColor.setOnClickListener(colorPickerListener)
          imgColor.setOnClickListener(colorPickerListener)
          // Placeholder handler; the real one is attached after show below.
          builder.setPositiveButton(R.string.ok) { _, _ ->
          }
          builder.setNeutralButton(R.string.cancel, null)
          val groupDialog = builder.create()
          groupDialog.show()

          // Replaces the default positive action so the dialog stays open while the name is invalid
          groupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
              val groupName = edtName.text.toString().trim()
              if (groupName.isBlank()) {
                edtName.error = getString(R.string.enter_name_error)
                return
              }
              // The name is trimmed before both the blank check and the request, and the colour is
              // sent in the same #RRGGBB form as above.
              createPoiGroup(groupName, String.format("#%06X", 0xFFFFFF and newColor))
              groupDialog.dismiss()
            }
          })
        }
      })
    }
    // Shows the no-group state when the screen opens.
    changeGeofenceGroup(null)

    // One picker dialog is shared by the assign button, the change button and the group label. A
    // RecyclerView with 10dp margins lists app.geofenceGroups, and clicking a row applies that
    // group and closes the dialog.
    val showPoiGroupsListener = View.OnClickListener {
      val context = this@CreateReferencePointActivity
      val recyclerView = RecyclerView(context)
      val rvParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      val verticalSpacing = recyclerView.context.dip(10)
      rvParams.setMargins(verticalSpacing, verticalSpacing, verticalSpacing, verticalSpacing)
      recyclerView.layoutParams = rvParams
      recyclerView.layoutManager = LinearLayoutManager(context)
      val dialog = AlertDialog.Builder(context)
              .setTitle(R.string.select_geofence_group)
              .setView(recyclerView)
              .create()

      val recyclerAdapter = PoiGroupsAdapter(false, object : PoiGroupsAdapter.PoiGroupClickedListener {
        override fun onGroupClicked(group: GeofenceGroup) {
          changeGeofenceGroup(group)
          dialog.dismiss()
        }
      })
      recyclerAdapter.setGroupsPermission(app.preferences.poiGroupsPermission)
      recyclerAdapter.setData(app.geofenceGroups)
      recyclerView.adapter = recyclerAdapter

      dialog.show()
    }
    btnChangeGeofenceGroup.setOnClickListener(showPoiGroupsListener)
    btnAssignGeofenceGroup.setOnClickListener(showPoiGroupsListener)
    txtGeofenceGroup.setOnClickListener(showPoiGroupsListener)

    viewModel = setUpViewModel()
  }

  /**
   * Gets the CreatePoiViewModel scoped to this activity and observes its schema, building one
   * input per property in custom_fields_layout. It then asks the view model to load the schema;
   * the observer runs again for each schema it delivers.
   */
  private fun setUpViewModel(): CreatePoiViewModel {
    // Get the ViewModelFactory that provides the sources required to construct [CreatePoiViewModel]
    val viewModelFactory = ViewModelFactory.getInstance(application)
    // Ask [ViewModelProvider] to create the [CreatePoiViewModel] scoped to this activity
    val viewModel = ViewModelProvider(this, viewModelFactory)
            .get(CreatePoiViewModel::class.java)

    viewModel.jsonSchema.observe(
            this,
            Observer { jsonSchema ->
              if (jsonSchema != null && !jsonSchema.properties.isEmpty()) {
                // Clears earlier rows so a schema delivered again does not add duplicate fields
                // under the title.
                custom_fields_layout.removeAllViews()
                val titleView = inflate(R.layout.custom_field_layout_title)
                custom_fields_layout.addView(titleView)
                for (property in jsonSchema.properties) {
                  // Boolean properties get a checkbox, and customFields is seeded with "false" so
                  // they are saved even when untouched. Every other type gets a text field, which
                  // adds its entry only after the user types.
                  if (property.value.type == "boolean") {
                    val fieldView = inflate(R.layout.custom_field_boolean_layout)
                    fieldView.findViewById<TextView>(R.id.title).text = property.key
                    fieldView.findViewById<CheckBox>(R.id.checkbox).isChecked = false
                    customFields[property.key] = "false"
                    fieldView.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
                      customFields[property.key] = isChecked.toString()
                    }
                    custom_fields_layout.addView(fieldView)
                  } else {
                    val fieldView = inflate(R.layout.custom_field_layout)
                    fieldView.findViewById<TextInputLayout>(R.id.field_til).hint = property.key
                    fieldView.findViewById<TextInputEditText>(R.id.field_edittext).afterTextChanged { text ->
                      customFields[property.key] = text
                    }
                    // The keyboard follows the schema type: "integer" allows signed whole numbers,
                    // "number" allows signed decimals, and anything else gets plain text.
                    if (property.value.type == "integer") {
                      fieldView.findViewById<TextInputEditText>(R.id.field_edittext).inputType = InputType.TYPE_CLASS_NUMBER or
                              InputType.TYPE_NUMBER_FLAG_SIGNED
                    } else if (property.value.type == "number") {
                      fieldView.findViewById<TextInputEditText>(R.id.field_edittext).inputType = InputType.TYPE_CLASS_NUMBER or
                              InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    } else {
                      fieldView.findViewById<TextInputEditText>(R.id.field_edittext).inputType = InputType.TYPE_CLASS_TEXT
                    }
                    custom_fields_layout.addView(fieldView)
                  }
                }
                custom_fields_layout.visibility = View.VISIBLE
              } else {
                custom_fields_layout.visibility = View.GONE
              }
            }
    )
    viewModel.loadPoisJsonSchema()

    return viewModel
  }

  /**
   * Inflates a layout without a parent, for dialog bodies and custom field rows.
   */
  private fun inflate(res: Int): View {
    return View.inflate(this@CreateReferencePointActivity, res, null)
  }

  /**
   * While the form is showing, back slides the form away, restores the mode buttons and tabs, and
   * rebuilds the menu. Otherwise it does the normal back.
   */
  override fun onBackPressed() {
    if (showingForm) {
      btnSaveRefPoint.visibility = GONE
      btnCircular.visibility = VISIBLE
      btnPolygonal.visibility = VISIBLE
      tabs.visibility = VISIBLE
      saveLayout.visibility = GONE
      saveLayout.startAnimation(AnimationUtils.loadAnimation(this@CreateReferencePointActivity, R.anim.hide_slide_down_alpha))
      showingForm = false
      invalidateOptionsMenu()
    } else {
      super.onBackPressed()
    }
  }

  override fun onResume() {
    // Clears any polygon in progress each time the screen resumes, before the map view resumes.
    resetGeofence()
    mapView.onResume()
    super.onResume()
  }

  override fun onStart() {
    super.onStart()
    mapView.onStart()
  }

  override fun onDestroy() {
    // Cancelling the scope first stops pending save and group requests, so their main-thread steps
    // never touch the views of a destroyed screen. The progress dialog is dismissed as well.
    scope.cancel()
    dialog?.dismiss()
    super.onDestroy()
    mapView.onDestroy()
  }

  override fun onPause() {
    super.onPause()
    mapView.onPause()
  }

  override fun onLowMemory() {
    super.onLowMemory()
    mapView.onLowMemory()
  }

  override fun onStop() {
    super.onStop()
    mapView.onStop()
  }

  /**
   * The map gets the save menu, which holds the next and map-type items; the form gets an empty
   * menu.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    if (showingForm) {
      menuInflater.inflate(R.menu.empty, menu)
    } else {
      menuInflater.inflate(R.menu.save_ref_point_menu, menu)
    }
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Handles every button: radius steps, mode switching, contact picking and saving. The radius and
   * mode branches redraw the circle through mMap, which is null until onMapReady.
   */
  override fun onClick(v: View) {
    if (v.id == R.id.btnRadiusUp) {
      // This branch has no upper bound.
      radius += 10
      edtRadiusNumber.setText(getSetRadiusString(radius))
      circularGeofence?.remove()
      circularGeofence = mMap?.addCircle(
              CircleOptions()
                      .center(position)
                      .radius(radius.toDouble())
                      .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
                      .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
                      .strokeWidth(STROKE_WIDTH.toFloat())
      )
    } else if (v.id == R.id.btnRadiusDown) {
      // Stepping down stops at 10. For example, 25 gives 15 and 20 gives 10, while 15 is set to 10
      // rather than 5; at 10 nothing happens.
      if (radius > 10) {
        radius = if (radius >= DEFAULT_RADIUS) radius - 10 else 10
        edtRadiusNumber.setText(getSetRadiusString(radius))
        circularGeofence?.remove()
        circularGeofence = mMap?.addCircle(
                CircleOptions()
                        .center(position)
                        .radius(radius.toDouble())
                        .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
                        .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
                        .strokeWidth(STROKE_WIDTH.toFloat())
        )
      }
    } else {
      // Switching to circle mode slides the radius bar back in, redraws the circle at position and
      // clears any polygon. Tapping the current mode again only selects its tab.
      if (v.id == R.id.btnCircular) {
        tabs.getTabAt(CIRCULAR)?.select()
        if (currentGeofenceType != GeofenceType.CIRCULAR) {
          with(AnimationUtils.loadAnimation(this@CreateReferencePointActivity, R.anim.radius_show_slide_down)) {
            setAnimationListener(object : Animation.AnimationListener {
              override fun onAnimationRepeat(animation: Animation) {}

              override fun onAnimationEnd(animation: Animation) {
                radiusLayout.visibility = VISIBLE
              }

              override fun onAnimationStart(animation: Animation) {}
            })
            radiusLayout.startAnimation(this)
          }
          circularGeofence?.remove()
          circularGeofence = mMap?.addCircle(
                  CircleOptions()
                          .center(position)
                          .radius(radius.toDouble())
                          .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
                          .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
                          .strokeWidth(STROKE_WIDTH.toFloat())
          )
          currentGeofenceType = GeofenceType.CIRCULAR
          resetGeofence()
        }

      } else if (v.id == R.id.btnPolygonal) {
        // Switching to polygon mode slides the radius bar out and removes the circle. A polygon
        // starts only with a long press on the map.
        tabs.getTabAt(POLYGONAL)?.select()
        if (currentGeofenceType != GeofenceType.POLYGONAL) {
          with(AnimationUtils.loadAnimation(this@CreateReferencePointActivity, R.anim.radius_hide_slide_up)) {
            setAnimationListener(object : Animation.AnimationListener {
              override fun onAnimationRepeat(animation: Animation) {}

              override fun onAnimationEnd(animation: Animation) {
                radiusLayout.visibility = GONE
              }

              override fun onAnimationStart(animation: Animation) {}
            })
            radiusLayout.startAnimation(this)
          }
          circularGeofence?.remove()
          currentGeofenceType = GeofenceType.POLYGONAL
        }
      } else if (v.id == R.id.btnAddContact) {
        val context = this@CreateReferencePointActivity
        // If the contacts permission is already granted, the picker opens at once. Otherwise a
        // rationale dialog is shown first when the platform asks for one, and the request is made
        // when that dialog closes; the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
          pickContact()
        } else {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CONTACTS)) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.permission_needed)
                    .setMessage(getString(R.string.read_contacts_permission_needed))
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener {
                      ActivityCompat.requestPermissions(this, arrayOf(READ_CONTACTS), REQUEST_READ_CONTACTS)
                    }
                    .show()
          } else {
            ActivityCompat.requestPermissions(this, arrayOf(READ_CONTACTS), REQUEST_READ_CONTACTS)
          }
        }
      } else if (v.id == R.id.btnSaveRefPoint) {
        // The checks run in order: a non-blank name, then a group. The first failure shows its
        // error and nothing is saved.
        if (edtRefPointName.text.toString().isBlank()) {
          edtRefPointName.error = resources.getString(R.string.enter_name_error)
        } else if (needsGroup && !hasGroup) {
          val toast = Toast.makeText(this, R.string.error_assign_group, Toast.LENGTH_LONG)
          toast.show()
        } else {
          val newRefPointName = edtRefPointName.text.toString().trim()
          val newRefPointContact = edtRefPointContact.text.toString().trim()

          val newRefPointType = spinRefPointType.selectedItemPosition

          var referencePoint: ReferencePoint
          // A polygon is saved at the center of its vertices' bounding box, with radius 0 and a
          // copy of the vertex list. A circle is saved at position with the current radius.
          if (currentGeofenceType == GeofenceType.POLYGONAL) {
            // LatLngBounds.Builder.build needs at least one included point. The next menu item
            // opens the form in polygon mode only once mClosedPolygon exists.
            val boundsBuilder = LatLngBounds.Builder()
            for (location in poiVertices) {
              boundsBuilder.include(location)
            }
            val bounds = boundsBuilder.build()
            referencePoint = ReferencePoint(bounds.center, newRefPointName, newRefPointType, 0.0)
            referencePoint.setContact(newRefPointContact)
            referencePoint.setUseAsAddress(switchUseAsAddress.isChecked)
            referencePoint.setVertices(ArrayList(poiVertices))
          } else {
            referencePoint = ReferencePoint(position, newRefPointName, newRefPointType, radius.toDouble())
            referencePoint.setContact(newRefPointContact)
            referencePoint.setUseAsAddress(switchUseAsAddress.isChecked)
          }

          // -1 means no group.
          referencePoint.setGroupID(geofenceGroup?.id ?: -1L)

          referencePoint.customFields = customFields

          // The loaded schema, or an empty one from the view model, goes along with the point to
          // be stored.
          storePoi(referencePoint, viewModel.jsonSchemaOrEmpty())
        }
      }
    }
  }

  /**
   * Home acts as back. Next opens the form unless a polygon is still open. Map type shows a
   * single-choice list and applies the choice read back from storage.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        return true
      }
      R.id.nextMenu -> {
        // In polygon mode, fewer than three vertices leaves mClosedPolygon null, so the user is
        // told to close the shape and the form stays hidden.
        if (currentGeofenceType == GeofenceType.POLYGONAL && mClosedPolygon == null) {
          Toast.makeText(this, R.string.close_geofence, Toast.LENGTH_LONG).show()
          return true
        } else {
          btnSaveRefPoint.visibility = VISIBLE
          btnCircular.visibility = GONE
          btnPolygonal.visibility = GONE
          tabs.visibility = View.INVISIBLE
          saveLayout.visibility = VISIBLE
          saveLayout.startAnimation(AnimationUtils.loadAnimation(this@CreateReferencePointActivity, R.anim.show_slide_up_alpha))
          showingForm = true
          invalidateOptionsMenu()
        }
      }
      R.id.mapType -> {
        val mapTypes = intArrayOf(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
                GoogleMap.MAP_TYPE_TERRAIN)

        val app = application as StartrackApp
        val builder = AlertDialog.Builder(this@CreateReferencePointActivity)
        builder.setTitle(R.string.select_map_type)

        val selectedMapType = app.getStoredMapType()
        var mapTypeId = 0
        // Turns the stored map type back into a list position so the current type shows as
        // checked; any other value checks normal.
        mapTypeId = when (selectedMapType) {
          GoogleMap.MAP_TYPE_HYBRID -> 1
          GoogleMap.MAP_TYPE_SATELLITE -> 2
          GoogleMap.MAP_TYPE_TERRAIN -> 3
          else -> 0
        }

        // The list index maps through mapTypes in the order normal, hybrid, satellite, terrain,
        // which matches the reverse mapping above it. The stored value is read back before it is
        // applied.
        builder.setSingleChoiceItems(R.array.map_type_array, mapTypeId) { dialog, which ->
          app.setStoredMapType(mapTypes[which])
          val actualMapType = app.getStoredMapType()
          mMap?.setMapType(actualMapType.toMapsKitMapType())
          dialog.dismiss()
        }.show()
      }
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * A non-null group is shown as its name with a tack tinted in its colour, and the change button
   * replaces the assign button. Null shows the no-group text and the assign button but leaves
   * geofenceGroup and hasGroup as they were.
   */
  fun changeGeofenceGroup(geofenceGroup: GeofenceGroup?) {
    if (geofenceGroup == null) {
      txtGeofenceGroup.setText(R.string.no_group)
      txtGeofenceGroup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
      btnAssignGeofenceGroup.visibility = VISIBLE
      btnChangeGeofenceGroup.visibility = GONE
      txtGeofenceGroup.visibility = GONE
    } else {
      // The group colour is a string Color.parseColor accepts, such as "#RRGGBB". Any other
      // string tints the tack light gray, as the group's row in the picker shows it.
      val newColor = try {
        Color.parseColor(geofenceGroup.color)
      } catch (e: RuntimeException) {
        ContextCompat.getColor(this, R.color.stsa_lightgray_darker)
      }

      // The tack bitmap is decoded as ARGB_8888 before tinting.
      val options = BitmapFactory.Options()
      options.inPreferredConfig = Bitmap.Config.ARGB_8888
      val newImg = BitmapFactory.decodeResource(resources, R.drawable.tack_black, options)

      // Tint the tack icon with the group color
      val iconElement = BitmapDrawable(resources, ImageHelper.applyColorFilter(newImg, newColor))

      txtGeofenceGroup.text = geofenceGroup.name
      txtGeofenceGroup.setCompoundDrawablesWithIntrinsicBounds(iconElement, null, null, null)

      this.geofenceGroup = geofenceGroup
      hasGroup = true

      btnAssignGeofenceGroup.visibility = GONE
      btnChangeGeofenceGroup.visibility = VISIBLE
      txtGeofenceGroup.visibility = VISIBLE
    }
  }

  /**
   * A picked contact becomes one line, "name: phones - emails", where each part and separator
   * appears only if the parts around it exist. For example, a name alone gives "name", and phones
   * plus emails without a name give "phones - emails".
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      CIRCULAR_RP_REQUEST, POLYGONAL_RP_REQUEST -> if (resultCode == Activity.RESULT_OK) {
        finish()
      }
      PICK_CONTACT_REQUEST -> {
        if (resultCode == Activity.RESULT_OK) {
          val contactInfo = getContactInfo(data)
          var contactText = ""
          if (contactInfo.name.isNotEmpty()) {
            contactText += contactInfo.name
            if (contactInfo.phones.isNotEmpty() || contactInfo.emails.isNotEmpty()) {
              contactText += ": "
            }
          }
          if (contactInfo.phones.isNotEmpty()) {
            contactText += contactInfo.phones
            if (contactInfo.emails.isNotEmpty()) {
              contactText += " - "
            }
          }
          if (contactInfo.emails.isNotEmpty()) {
            contactText += contactInfo.emails
          }
          edtRefPointContact.setText(contactText)
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Queries the picked contact URI for its id, display name and has-phone flag; a missing column
   * skips that row. Phones are looked up only when the flag parses above 0, emails for every named
   * row, and when there are several rows the last one wins. A null intent or URI throws at the
   * query.
   */
  private fun getContactInfo(contactData: Intent?): ContactInfo {
    val cr: ContentResolver = contentResolver
    val cur = cr.query(contactData!!.data!!, null, null, null, null)
    var name = ""
    var phones = ""
    var emails = ""

    while (cur != null && cur.moveToNext()) {
      val columnDisplayName: Int
      var columnHasPhoneNumber = 0
      val columnId: Int
      var id = ""
      var hasName = false
      try {
        columnId = cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
        columnDisplayName = cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
        columnHasPhoneNumber = cur.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)
        id = cur.getString(columnId)
        name = cur.getString(columnDisplayName)
        hasName = true
      } catch (ex: IllegalArgumentException) {
        ex.printStackTrace()
      }

      if (hasName) {
        try {
          val hasPhoneNumber = cur.getString(columnHasPhoneNumber)
          // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, so a
          // non-numeric flag lands in the catch below and the email lookup is skipped too.
          if (Integer.parseInt(hasPhoneNumber) > 0) {
            phones = getPhoneNumbers(contentResolver, id)
          }
          emails = getEmails(contentResolver, id)
        } catch (ex: IllegalArgumentException) {
          ex.printStackTrace()
        }
      }
    }
    cur?.close()
    return ContactInfo(name, phones, emails)
  }

  /**
   * Joins every email address of the contact id with ", ". For a then b the loop builds "a, b, ",
   * and cutting the last two characters gives "a, b". No rows, or a missing column, give "".
   */
  private fun getEmails(cr: ContentResolver, contactId: String): String {
    var emails = StringBuilder()
    val email = cr.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
            arrayOf(contactId),
            null

    )
    if (email != null) {
      try {
        val emailAddress = email.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)
        while (email.moveToNext()) {
          emails.append(email.getString(emailAddress))
          emails.append(", ")
        }
        if (emails.isNotEmpty()) {
          emails = StringBuilder(emails.substring(0, emails.length - 2))
        }
      } catch (ex: IllegalArgumentException) {
        ex.printStackTrace()
      }

      email.close()
    }
    return emails.toString()
  }

  /**
   * Joins the contact's phone numbers the same way, so 1 then 2 gives "1, 2".
   */
  private fun getPhoneNumbers(cr: ContentResolver, contactId: String): String {
    var phones = StringBuilder()
    val pCur = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            arrayOf(contactId),
            null
    )
    if (pCur != null) {
      try {
        val columnPhoneNumber = pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (pCur.moveToNext()) {
          phones.append(pCur.getString(columnPhoneNumber))
          phones.append(", ")
        }
        if (phones.isNotEmpty()) {
          phones = StringBuilder(phones.substring(0, phones.length - 2))
        }
      } catch (ex: IllegalArgumentException) {
        ex.printStackTrace()
      }

      pCur.close()
    }

    return phones.toString()
  }

  /**
   * Only the contacts request is handled: the picker opens when the first result is a grant, and a
   * denial does nothing.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    when (requestCode) {
      REQUEST_READ_CONTACTS -> {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          pickContact()
        }
      }
    }
  }

  /**
   * The picked contact comes back to onActivityResult under PICK_CONTACT_REQUEST.
   */
  private fun pickContact() {
    // Let the user pick a contact from the contacts list
    val intentData = ContactsContract.Contacts.CONTENT_URI
    val intent = Intent(Intent.ACTION_PICK, intentData)
    startActivityForResult(intent, PICK_CONTACT_REQUEST)
  }

  /**
   * Builds the label from two string resources around the number, such as "<radius>: 20 <meters>".
   */
  private fun getSetRadiusString(radius: Int): String {
    return resources.getString(R.string.radius) + ": " + radius + " " + resources.getString(R.string.meters)
  }

  /**
   * Draws the first circle once the map has loaded, using the start position and radius.
   */
  override fun onMapLoaded() {
    circularGeofence = mMap?.addCircle(
            CircleOptions()
                    .center(position)
                    .radius(radius.toDouble())
                    .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
                    .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
                    .strokeWidth(STROKE_WIDTH.toFloat())
    )
  }

  /**
   * Removes the polygon, outline and vertex markers from the map and ends drawing; it does nothing
   * when no polygon is active. poiVertices is left for onMapLongClick to clear.
   */
  private fun resetGeofence() {
    if (mIsPolygonalGeofenceActive) {
      mIsPolygonalGeofenceActive = false

      if (mClosedPolygon != null) {
        mClosedPolygon?.remove()
        mClosedPolygon = null
      }
      if (mPolygonalPath != null) {
        mPolygonalPath?.remove()
        mPolygonalPath = null
      }
      if (!poiVerticesMarkers.isEmpty()) {
        for (marker in poiVerticesMarkers) {
          marker.remove()
        }
        poiVerticesMarkers.clear()
      }
    }
  }

  /**
   * In polygon mode, a tap while drawing adds a numbered vertex and redraws the shape. In circle
   * mode the circle jumps to the tap and position follows, so a save uses the new center.
   */
  override fun onMapClick(point: LatLng) {
    if (currentGeofenceType == GeofenceType.POLYGONAL) {
      if (mIsPolygonalGeofenceActive) {
        var marker: CommonMarker?
        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_vertex)

        // Add a numbered vertex marker at the tapped location
        marker = mMap?.addMarker(
                CommonMarkerOptions(point, (poiVerticesMarkers.size + 1).toString(),
                        icon, anchor = 0.5f to 0.5f))

        // The coordinate is stored only when a marker was added, which keeps both lists the same
        // length. With only the start marker present, the new vertex is labelled "2".
        if (marker != null) {
          poiVertices.add(point)
          poiVerticesMarkers.add(marker)
        }

        drawPolygon(poiVertices)
      }
    } else if (currentGeofenceType == GeofenceType.CIRCULAR) {
      //changing circle center
      circularGeofence?.remove()
      circularGeofence = mMap?.addCircle(CircleOptions()
              .center(point)
              .radius(radius.toDouble())
              .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
              .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
              .strokeWidth(STROKE_WIDTH.toFloat()))
      position = point
    }
  }

  /**
   * While a polygon is being drawn, every marker tap is consumed, and only the start marker
   * triggers closeCustomGeoFence. Outside polygon drawing, false leaves the tap to the map's
   * default handling.
   */
  override fun onMarkerClick(marker: CommonMarker): Boolean {
    if (currentGeofenceType == GeofenceType.POLYGONAL && mIsPolygonalGeofenceActive) {
      if (marker == mFirstMarker) {
        // Tapping the first marker closes the polygon
        closeCustomGeoFence()
      }
      // Return true, indicating that the event has been handled.
      return true
    }
    return false
  }

  /**
   * In polygon mode a long press always starts over. resetGeofence leaves
   * mIsPolygonalGeofenceActive false, so the branch below always runs, placing the start marker as
   * vertex 1 with a one-point outline.
   */
  override fun onMapLongClick(point: LatLng) {
    if (currentGeofenceType == GeofenceType.POLYGONAL) {
      // A long press starts a new polygonal geofence, so clear the previous one.
      // Vibrate for haptic feedback, to indicate that the long press succeeded.
      findViewById<View>(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      resetGeofence()
      if (!mIsPolygonalGeofenceActive) {
        mIsPolygonalGeofenceActive = true
        // Clear everything that could have been added before.
        poiVertices.clear()
        poiVerticesMarkers.clear()
        var marker: CommonMarker?
        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_start)
        // Place the start marker at the pressed location.
        marker = mMap?.addMarker(CommonMarkerOptions(point, (poiVerticesMarkers.size + 1).toString(),
                icon, anchor = 0.5f to 0.5f))
        if (marker != null) {
          mFirstMarker = marker
          poiVertices.add(point)
          poiVerticesMarkers.add(marker)
        }
        mPolygonalPath?.remove()
        mPolygonalPath = createPolyline(poiVertices)
      }
    }
  }

  /**
   * Redraws the outline, and the fill when fill is true, from the vertex list. With A and B only
   * the open line A–B is drawn. With A, B and C the first point is repeated to give A, B, C, A,
   * which is four points, so the fill polygon is drawn too.
   */
  private fun drawPolygon(mutableList: MutableList<LatLng>, fill: Boolean = true) {
    val closedPoints = ArrayList<LatLng>()
    closedPoints.addAll(mutableList)
    if (mutableList.size >= 3) {
      closedPoints.add(mutableList[0])
    }
    mClosedPolygon?.remove()
    if (fill && closedPoints.size > 3)
      mClosedPolygon = createPolygon(closedPoints)
    mPolygonalPath?.remove()
    mPolygonalPath = createPolyline(closedPoints)
  }

  /**
   * The fill uses the semi-transparent colour, and the stroke is the same RGB with alpha 0, so
   * only the polyline draws the edge.
   */
  private fun createPolygon(closedPoints: ArrayList<LatLng>): CommonPolygon? {
    val color = ContextCompat.getColor(this, R.color.lightblue_semi_transparent)
    val transparentColor = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
    return mMap?.addPolygon(
            PolygonOptions()
                    .addAll(closedPoints)
                    .fillColor(color)
                    .strokeColor(transparentColor)
    )
  }

  /**
   * Redraws with the current vertices. From three vertices on, drawPolygon has already closed and
   * filled the shape, so this call only repeats that drawing.
   */
  private fun closeCustomGeoFence() {
    drawPolygon(poiVertices)
  }

  /**
   * Draws an open outline through the points in their list order, with width 5, in the theme blue.
   */
  private fun createPolyline(points: MutableList<LatLng>): CommonPolyline? {
    return mMap?.addPolyline(CommonPolylineOptions()
            .add(points).width(5f)
            .color(ContextCompat.getColor(this, R.color.theme_lightblue)))
  }

  /**
   * Stores the map and enables my location only when the location permission is held, with its
   * button hidden. It pads the map by the heights of the radius bar and the bottom bar, applies
   * the stored map type and opens at position at zoom 19. It then registers this activity for
   * load, click, long-click and marker events.
   */
  override fun onMapReady(map: Maps) {
    val app = application as StartrackApp
    mMap = map
    if (PermissionUtils.hasLocationPermission(this)) {
      with(map) {
        setMyLocationEnabled(true)
        setMyLocationButtonEnabled(false)
      }
    }
    map.setPadding(0, radiusLayout.measuredHeight, 0, segmentedButtonBar.measuredHeight)
    map.setMyLocationButtonEnabled(false)
    map.setMapType(app.getStoredMapType().toMapsKitMapType())
    map.setCompassEnabled(true)
    map.setZoomControlsEnabled(false)
    map.setZoomGesturesEnabled(true)

    map.moveCamera(position, 19f)
    map.setOnMapLoadedCallback(this)
    map.setOnMapClickListener(this)
    map.setOnMapLongClickListener(this)
    map.setOnMarkerClickListener(this)
  }

  /**
   * Shows a progress dialog the user cannot cancel and calls createPoiGroupResult on the IO
   * dispatcher. Back on the main thread, a non-null group is added to app.geofenceGroups, the list
   * is re-sorted by name ignoring case, and the group is selected; null shows an error toast.
   */
  fun createPoiGroup(name: String, color: String) {
    dialog = ProgressDialog.show(this, null, getString(R.string.creating_geofence_group), true, false)
    dialog?.setCanceledOnTouchOutside(false)
    scope.launch {
      val app = application as StartrackApp
      val poiGroup = withContext(Dispatchers.IO) {
        createPoiGroupResult(app, name, color)
      }
      dialog?.dismiss()
      if (poiGroup != null) {
        app.geofenceGroups.add(poiGroup)
        app.geofenceGroups.sortWith(Comparator { d1, d2 ->
          d1.name.compareTo(d2.name, ignoreCase = true)
        })
        changeGeofenceGroup(poiGroup)
      } else {
        val toast = Toast.makeText(this@CreateReferencePointActivity, R.string.error_creating_geofence_group,
                Toast.LENGTH_LONG)
        toast.show()
      }
    }
  }

  /**
   * Follows the same pattern for the point: storePoiResult runs on IO. True shows a toast, sets
   * RESULT_OK and closes the screen; false shows an error and leaves the form open for another
   * try.
   */
  private fun storePoi(refPoint: ReferencePoint, jsonSchema: PoiJsonSchema) {
    dialog = ProgressDialog.show(this, "", getString(R.string.savingReferencePoint), true, false)
    dialog?.setCanceledOnTouchOutside(false)
    scope.launch {
      val created = withContext(Dispatchers.IO) {
        storePoiResult(this@CreateReferencePointActivity, refPoint, jsonSchema)
      }

      dialog?.dismiss()
      if (created) {
        val toast = Toast.makeText(this@CreateReferencePointActivity, R.string.referencePointSaved,
                Toast.LENGTH_SHORT)
        toast.show()
        setResult(Activity.RESULT_OK)
        finish()
      } else {
        val toast = Toast.makeText(this@CreateReferencePointActivity, R.string.referencePointNotSaved,
                Toast.LENGTH_SHORT)
        toast.show()
      }
    }
  }

  /**
   * Name, joined phones and joined emails of a picked contact; an empty string means that part is
   * missing.
   */
  class ContactInfo(var name: String, var phones: String, var emails: String)

}
