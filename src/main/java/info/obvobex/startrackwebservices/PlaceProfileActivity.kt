/*
 * Shows the profile of one place: its name, group, contact with tappable phone numbers, a small
 * static map with the place overlay and the assets parked there, and three tabs for assets at the
 * place, nearest assets outside it and recent stops. onCreate reads the PlaceModel from the intent
 * and copies the app's fleet list into assets, from which vehiclesInPlace and the nearby queue are
 * derived. Network work runs on Dispatchers.IO and its results are applied back on the main
 * thread. Drawing needs both the map (onMapReady, then onMapLoaded) and the overlay (loadSinglePoi
 * or onOverlayReady); setOverlay is called from both sides and does nothing until the map exists.
 * Between onResume and onPause an UPDATE_VIEWS broadcast rebuilds the asset sections and markers.
 */
package info.obvobex.startrackwebservices

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
import android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetprofile.AssetProfileActivity
import info.obvobex.startrackwebservices.assetslist.toMapsKitMapType
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.message.afterTextChanged
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.Stop
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection
import info.obvobex.startrackwebservices.util.DateTool
import info.obvobex.startrackwebservices.util.PermissionUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Scanner

import kotlinx.android.synthetic.main.activity_place_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class PlaceProfileActivity : AppCompatActivity(), ReadyToDrawCallback, Maps.OnMapReadyListener, Maps.MapLoadedListener {
    /**
     * Assigned in onCreate before any other use; when the intent has no place the activity
     * finishes and returns before anything reads it.
     */
    lateinit var placeModel: PlaceModel
    /**
     * Number of nearby rows currently shown; a refresh rebuilds the list with this same count so
     * an expanded list keeps its size.
     */
    private var nearestCount: Int = 0


    /**
     * Set once the place is fetched in loadSinglePoi and replaced by the overlay handed back
     * through onOverlayReady; setOverlay skips drawing while it is null.
     */
    private var overlay: PlaceOverlay? = null
    /**
     * Stays null until fetchStops returns a list, so selecting the Stops tab again after a failed
     * fetch retries the load.
     */
    private var stopsArray: ArrayList<Stop>? = null
    /**
     * Snapshot of the application's fleet list, refreshed in setNearbyLayout and by the update
     * receiver; both the in-place and nearby lists are computed from it.
     */
    private val assets = ArrayList<AssetModel>()
    /**
     * Assets whose refPointId equals this place's id; they are left out of the nearby list and are
     * the only assets drawn as markers.
     */
    private val vehiclesInPlace: MutableList<AssetModel> = ArrayList()
    /**
     * Remaining nearby candidates sorted by ascending distance; insertNearestAsset takes rows from
     * the front, so the list shrinks as rows are shown.
     */
    private val nearestAssets: MutableList<AssetDistancePair> = ArrayList()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Markers currently on the map, kept so setAssetsToDraw can remove them before it draws again.
     */
    private val assetMarkers = LinkedList<CommonMarker>()

    var jsonSchema: PoiJsonSchema? = null
    /**
     * Only the first setVehiclesInPlace call that finds no assets switches to the Nearby tab;
     * later refreshes leave the user's tab alone.
     */
    private var firstTime = true

    /**
     * Bound to FSUpdateService in onResume and unbound in onPause, so both calls stay paired.
     */
    private val fleetStatusUpdateConnection: ServiceConnection = MyServiceConnection()
    private var mMap: Maps? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_place_profile)

        // A missing extra closes the screen at once; the early return keeps the lateinit
        // placeModel from being read unassigned.
        val place = intent.extras?.getParcelable<PlaceModel>(EXTRA_PLACE)
        if (place == null) {
            finish()
            return
        }
        placeModel = place
        val app: StartrackApp = (application as StartrackApp)


        setUpMap(savedInstanceState)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(R.string.places)
        supportActionBar?.setIcon(ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)))
        initTabLayout()

        txtPlaceTitle.text = placeModel.name

        val p = placeModel
        // Opens any maps app on the place, with the coordinates used both as centre and as query,
        // for example "geo:10.5,-3.2?q=10.5,-3.2".
        fabDirections.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(
                "geo:" + p.latitude + "," + p.longitude + "?q=" + p.latitude + "," + p.longitude))
            startActivity(intent)
        }

        changePlaceType(placeModel.groupID)

        // When the model already carries its details they are shown at once; loadSinglePoi shows
        // them again after the fetch.
        if (placeModel.isInfoLoaded) {
            setUseAsAddressAndContact()
        }


        // The nearby list stays hidden until setNearbyLayout fills it.
        assetsNearbyListLayout.visibility = View.GONE
        assets.addAll(app.fsUpdateList)
        // Must follow the copy of the fleet list, because the in-place list is filtered from
        // assets; when it is empty this first call also selects the Nearby tab.
        setVehiclesInPlace()
        loadSinglePoi(placeModel)

        loadPoisJsonSchema()

        if (app.geofenceGroups.isEmpty()) {
            btnChangeGeofenceGroup.visibility = View.GONE
        } else {
            btnChangeGeofenceGroup.setOnClickListener {

                // A new list and dialog are built on every click, so the groups shown reflect
                // app.geofenceGroups at that moment.
                val recycler = RecyclerView(this).apply {
                    layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                        val margin: Int = dip(10)
                        setMargins(margin, margin, margin, margin)
                    }
                    layoutManager = LinearLayoutManager(this@PlaceProfileActivity)
                }

                // The dialog is created before the adapter so the click listener can dismiss it
                // before saving the chosen group.
                val editGroupDialog = AlertDialog.Builder(this@PlaceProfileActivity)
                    .setTitle(R.string.select_geofence_group)
                    .setView(recycler)
                    .create()

                val groupAdapter = PoiGroupsAdapter(false,
                    object : PoiGroupsAdapter.PoiGroupClickedListener {
                        override fun onGroupClicked(group: GeofenceGroup) {
                            editGroupDialog.dismiss()
                            editGroupOfPoi(group.id)
                        }
                    })

                // The groups permission is handed to the adapter before the group data.
                groupAdapter.setGroupsPermission(app.preferences.poiGroupsPermission)
                groupAdapter.setData(app.geofenceGroups)

                recycler.adapter = groupAdapter
                editGroupDialog.show()

            }
        }
    }

    /**
     * jsonSchema stays null until the read finishes, and an edit dialog opened before then adds no
     * custom field rows.
     */
    private fun loadPoisJsonSchema() {
        MainScope().launch {
            jsonSchema = withContext(Dispatchers.IO) {
                readPoiJsonSchema(this@PlaceProfileActivity)
            }
        }
    }


    /**
     * Saves the new group on the IO dispatcher behind a modal progress dialog that cannot be
     * cancelled. A null or false result shows an error toast and leaves the model unchanged; on
     * success the model, group label, icon colour and overlay colour are updated.
     */
    fun editGroupOfPoi(groupId: Long) {
        MainScope().launch {
            val dialog = ProgressDialog
                .show(
                    this@PlaceProfileActivity, null,
                    getString(R.string.editing_place), true, false)

            val success = withContext(Dispatchers.IO) {
                saveGroupOfPoi(this@PlaceProfileActivity, groupId)
            }

            dialog.dismiss()

            if (success == null || !success) {
                Toast.makeText(
                    this@PlaceProfileActivity,
                    R.string.errorEditingPlace,
                    Toast.LENGTH_LONG
                ).show()
            } else {
                placeModel.groupID = groupId
                changePlaceType(groupId)
                mMap?.let { overlay?.recolor(it, groupId) }
            }
        }
    }

    private fun loadSinglePoi(place: PlaceModel) {
        MainScope().launch {
            val updatedPlace = withContext(Dispatchers.IO) {
                findPoi(this@PlaceProfileActivity, place)
            }

            // Without the place the nearby section stays hidden. A map that is not ready yet draws the
            // overlay in onMapLoaded.
            if (updatedPlace == null) {
                assetsNearbyListLayout.visibility = View.GONE
                return@launch
            }

            // The address and contact shown are read from placeModel, not from updatedPlace.
            setUseAsAddressAndContact()
            // Registers this activity as the ReadyToDrawCallback, so onOverlayReady later replaces
            // this reference and draws the overlay if the map exists.
            overlay = PlaceOverlay(this@PlaceProfileActivity, updatedPlace)
                .setCallback(this@PlaceProfileActivity)
                .preCompute() as PlaceOverlay
            // The nearby list is built one second later on the main looper, and it reloads the
            // fleet list before it computes distances.
            handler.postDelayed({
                setNearbyLayout()
            }, 1000)
        }
    }

    /**
     * Restores the map view's own state from the saved bundle under its key, or starts from an
     * empty bundle. mapView.onCreate must run before getMapAsync, and the other lifecycle methods
     * forward onStart, onResume, onPause, onStop, onLowMemory and onDestroy to it.
     */
    private fun setUpMap(savedInstanceState: android.os.Bundle?) {
        val MAPVIEW_BUNDLE_KEY = "MapViewBundleKey"
        var mapViewBundle: Bundle? = savedInstanceState?.getBundle(MAPVIEW_BUNDLE_KEY)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            savedInstanceState?.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle)
        }
        mapView.onCreate(mapViewBundle)
        mapView.getMapAsync(this)
    }

    private fun initTabLayout() {
        // Tabs are added in the order that gives them positions 0, 1 and 2, which the HERE, NEARBY
        // and STOPS constants rely on.
        tabs.addTab(tabs.newTab().setText(getString(R.string.here)))
        tabs.addTab(tabs.newTab().setText(getString(R.string.nearby)))
        tabs.addTab(tabs.newTab().setText(getString(R.string.stops)))
        tabs.tabMode = TabLayout.MODE_FIXED
        tabs.setTabTextColors(
            ContextCompat.getColor(this, R.color.stsa_darkgray),
            ContextCompat.getColor(this, R.color.tab_bar_accent))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Hides every section and the progress bar and then shows only the chosen one; the
            // stops are fetched only when the Stops tab is selected and no list has been loaded
            // yet.
            override fun onTabSelected(tab: TabLayout.Tab) {
                assetsInPlaceLayout.visibility = View.GONE
                assetsNearbyLayout.visibility = View.GONE
                stopsLayout.visibility = View.GONE
                progressTabs.visibility = View.GONE
                when (tab.position) {
                    HERE_SECTION -> assetsInPlaceLayout.visibility = View.VISIBLE
                    NEARBY_SECTION -> assetsNearbyLayout.visibility = View.VISIBLE
                    STOPS_SECTION -> {
                        stopsLayout.visibility = View.VISIBLE
                        if (stopsArray == null) {
                            loadStops(placeModel.id)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

        })
    }

    /**
     * Fetches the place's stops on the IO dispatcher and shows at most STOPS_PREVIEW_NUMBER of
     * them in the order returned. For example 35 stops give 20 rows and 7 stops give 7; a null
     * result leaves the section empty and stopsArray null.
     */
    private fun loadStops(placeId: Long) {
        MainScope().launch {
            progressTabs.visibility = View.VISIBLE

            val stops = withContext(Dispatchers.IO) {
                fetchStops(this@PlaceProfileActivity, placeId)
            }

            progressTabs.visibility = View.GONE

            if (stops != null) {
                stopsArray = stops
                val maxPreviews = STOPS_PREVIEW_NUMBER.coerceAtMost(stops.size)
                for (i in 0 until maxPreviews) {
                    val stopView = View.inflate(this@PlaceProfileActivity, R.layout.stop_layout, null)
                    lastStopsLayout.addView(stopView)
                    setStopOnView(stopView, stops[i])
                    // Each row passes its own index, which reaches the trip screen as "position".
                    stopView.setOnClickListener { goToTripProfileFromStop(stops[i], i) }
                }
                lastStopsLayout.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Opens the trip for a stop only when its vehicle is in the current fleet list; a stop whose
     * vehicle is not found does nothing when tapped.
     */
    private fun goToTripProfileFromStop(stop: Stop, index: Int) {
        val vehicleID = stop.vehicleID
        val tripID = stop.tripID
        val tripPointID = stop.tripPointID
        val i = Intent(this, TripProfileActivity::class.java)
        val app = application as StartrackApp
        val asset = app.fsUpdateList.find { it.id == vehicleID }
        if (asset != null) {
            i.putExtra("entity", StartrackApp.TripEntities.ASSET_ENTITY)
            i.putExtra("title", asset.description)
            i.putExtra("asset", asset)
            i.putExtra("trip_id", tripID)
            i.putExtra("trip_point_id", tripPointID)
            i.putExtra("position", index)
            startActivity(i)
        }
    }

    private fun setStopOnView(stopView: View, stop: Stop) {
        val tvTitle = stopView.findViewById<TextView>(R.id.txtTitle)
        val tvDate = stopView.findViewById<TextView>(R.id.txtDate)
        val tvDuration = stopView.findViewById<TextView>(R.id.txtDuration)
        tvTitle.text = stop.vehicleName
        tvDate.text =
            SimpleDateFormat(
                "EEE dd MMM yyyy · HH:mm", Locale.getDefault())
                .format(Date(stop.timeStamp * 1000))
        tvDuration.text = DateTool.durationWithDays(stop.duration, this@PlaceProfileActivity, 2)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(getString(R.string.UPDATE_VIEWS))
        // The receiver is registered as not exported, so only this app's UPDATE_VIEWS broadcasts
        // reach it; onPause unregisters it.
        ContextCompat.registerReceiver(this, assetsUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        val intent = Intent(this, FSUpdateService::class.java)
        bindService(intent, fleetStatusUpdateConnection, Context.BIND_AUTO_CREATE)
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(assetsUpdateReceiver)
        unbindService(fleetStatusUpdateConnection)
        mapView.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_place_profile2, menu)
        return true
    }

    /**
     * Returns true for the Home and Edit items and leaves any other item to the superclass.
     */
    @SuppressLint("InflateParams")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->  onBackPressed()
            R.id.editPlaceMenuButton -> {
                val dialogLayout = View.inflate(this, R.layout.edit_place_layout, null)
                dialogLayout.findViewById<TextInputEditText>(R.id.edtDialogName).setText(placeModel.name)
                dialogLayout.findViewById<TextInputEditText>(R.id.edtDialogContact).setText(placeModel.contact)
                dialogLayout.findViewById<SwitchCompat>(R.id.switchDialogUseAsAddress).isChecked = placeModel.isUseAsAddress
                // Copy of the stored custom fields, so edits made in the dialog reach placeModel
                // only after a successful save; keys that are not in the schema pass through
                // unchanged.
                val customFieldsMap = HashMap(placeModel.customFields)



                // The custom field section is rebuilt only when the schema is loaded and has
                // properties.
                if (jsonSchema?.properties.isNullOrEmpty().not()) {
                    dialogLayout.findViewById<LinearLayout>(R.id.custom_fields_layout).removeAllViews()
                    dialogLayout.findViewById<LinearLayout>(R.id.custom_fields_layout).addView(
                        View.inflate(this, R.layout.custom_field_layout_title, null))

                    jsonSchema?.properties?.forEach { entry ->

                        if (entry.value.type == "boolean") {
                            val booleanLayout = View.inflate(this, R.layout.custom_field_boolean_layout, null)
                            booleanLayout.findViewById<TextView>(R.id.title).text = entry.key

                            booleanLayout.findViewById<CheckBox>(R.id.checkbox).isChecked = placeModel.customFields[entry.key] == "true"
                            booleanLayout.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
                                customFieldsMap[entry.key] = isChecked.toString()
                            }

                            dialogLayout.findViewById<LinearLayout>(R.id.custom_fields_layout).addView(booleanLayout)

                        } else {

                            // Any other property becomes a text field prefilled with the stored
                            // value or empty; what the user types is stored as a string whatever
                            // the type.
                            val customFieldLayout = View.inflate(this, R.layout.custom_field_layout, null)
                            customFieldLayout.findViewById<TextInputLayout>(R.id.field_til).hint = entry.key
                            customFieldLayout.findViewById<TextInputEditText>(R.id.field_edittext).setText(
                                placeModel.customFields[entry.key] ?: "")

                            customFieldLayout.findViewById<TextInputEditText>(R.id.field_edittext).afterTextChanged { text ->
                                customFieldsMap[entry.key] = text
                            }
                            when {
                                // "integer" gets a signed numeric keyboard, "number" a signed
                                // decimal one, and any other type plain text.
                                entry.value.type == "integer" -> { customFieldLayout.findViewById<TextInputEditText>(R.id.field_edittext).inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_SIGNED }
                                entry.value.type == "number"  -> customFieldLayout.findViewById<TextInputEditText>(R.id.field_edittext).inputType = TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_SIGNED or TYPE_NUMBER_FLAG_DECIMAL
                                else                          -> customFieldLayout.findViewById<TextInputEditText>(R.id.field_edittext).inputType = TYPE_CLASS_TEXT
                            }
                            dialogLayout.findViewById<LinearLayout>(R.id.custom_fields_layout).addView(customFieldLayout)

                        }

                    }
                    dialogLayout.findViewById<LinearLayout>(R.id.custom_fields_layout).visibility = View.VISIBLE
                }

                // OK trims the name and contact before saving; Cancel only closes the dialog, so
                // changes gathered in customFieldsMap are dropped.
                AlertDialog.Builder(this)
                    .setTitle(R.string.edit_place)
                    .setView(dialogLayout)
                    .setPositiveButton( resources.getString(R.string.ok)) { _, _ ->
                      editPoiInfo(
                          dialogLayout.findViewById<TextInputEditText>(R.id.edtDialogName).text.toString().trim(),
                          dialogLayout.findViewById<TextInputEditText>(R.id.edtDialogContact).text.toString().trim(),
                          dialogLayout.findViewById<SwitchCompat>(R.id.switchDialogUseAsAddress).isChecked,
                          customFieldsMap
                      )
                    }
                    .setNeutralButton(resources.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    /**
     * Saves the edited details on the IO dispatcher behind a modal progress dialog. A null or
     * false result shows an error toast and returns without touching the model; on success the
     * model fields are set and the title, group, address and contact views and the overlay colour
     * are refreshed.
     */
    private fun editPoiInfo(
        name: String, contact: String, useAsAddress: Boolean,
        customFields: Map<String, String>
    ) {
        MainScope().launch {
            val dialog: ProgressDialog? = ProgressDialog.show(
                this@PlaceProfileActivity, null,
                getString(R.string.editing_place), true, false
            )
            val success = withContext(Dispatchers.IO) {
                savePoiInfo(this@PlaceProfileActivity, name, contact, useAsAddress, customFields)
            }

            dialog?.dismiss()

            if (success == null || !success) {
                Toast.makeText(
                    this@PlaceProfileActivity,
                    R.string.errorEditingPlace,
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            placeModel.name = name
            placeModel.contact = contact
            placeModel.isUseAsAddress = useAsAddress
            placeModel.customFields = customFields

            txtPlaceTitle.text = name
            changePlaceType(placeModel.groupID)
            setUseAsAddressAndContact()
            mMap?.let { overlay?.recolor(it, placeModel.groupID) }
        }
    }

    override fun onDestroy() {
        // The map view is destroyed before the activity's own onDestroy runs.
        mapView.onDestroy()
        super.onDestroy()

    }


    private fun changePlaceType(groupID: Long) {

        val app: StartrackApp = (application as StartrackApp)

        // associateBy keeps the last group when two share an id. For example a group whose colour
        // is "#FF0000" tints the icon red and shows its name.
        app.geofenceGroups.associateBy { it.id }.let{
            // A group id with no matching group, or no groups loaded, shows dark gray and "n/a"; a
            // group colour that does not parse shows dark gray as well.
            val color =  it[groupID]?.let { runCatching { Color.parseColor(it.color) }.getOrNull() } ?: Color.DKGRAY
            placeIcon.setColorFilter(color)
            val group = it[groupID]
            if (group != null) {
                txtTypeOfPlace.text = group.name
            } else {
                txtTypeOfPlace.text = "n/a"
            }

        }

    }

    /**
     * The address label is green when the place is used as an address and gray otherwise. A null
     * contact shows the "no contact" text instead of a clickable span.
     */
    private fun setUseAsAddressAndContact() {
        if (placeModel.isUseAsAddress) {
            txtUsingAsAddress.text = resources.getString(R.string.using_as_address)
            txtUsingAsAddress.setTextColor(ContextCompat.getColor(this, R.color.stsa_green_highlight))
        } else {
            txtUsingAsAddress.text = resources.getString(R.string.not_using_as_address)
            txtUsingAsAddress.setTextColor(ContextCompat.getColor(this, R.color.stsa_gray))
        }
        if (placeModel.contact != null) {
            val spContact = SpannableString(placeModel.contact)
            // Each run of digits and dashes in the contact becomes a clickable phone number
            val scanner = Scanner(placeModel.contact).useDelimiter("[^0-9-]+")
            var plainTextCursor = 0;

            while (scanner.hasNext()) {
                val phoneNumber = scanner.next()
                // Searching from the end of the previous match gives repeated numbers their own
                // spans. In "Office 555-1234 or 0800" the tokens are "555-1234", spanning 7 to 15,
                // and "0800", spanning 19 to 23.
                plainTextCursor = placeModel.contact!!.indexOf(phoneNumber,plainTextCursor)
                val start = plainTextCursor
                plainTextCursor += phoneNumber.length
                val end = plainTextCursor

                spContact.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            txtContactName.text = spContact
            txtContactName.movementMethod = LinkMovementMethod.getInstance()

        } else {
            txtContactName.text = resources.getString(R.string.no_contact)
        }

    }

    /**
     * Recomputes the assets at this place, rebuilds their rows with a separator above every row
     * but the first, and shows the count in the title. When no asset is at the place the section
     * is hidden.
     */
    fun setVehiclesInPlace() {
        val assetsInPlace = getVehiclesInPlace()
        vehiclesInPlace.clear()
        vehiclesInPlace.addAll(assetsInPlace)
        assetsListLayout.removeAllViews()
        if (assetsInPlace.isNotEmpty()) {
            txtAssetsInPlaceTitle.text = getString(R.string.assets_in_place, assetsInPlace.size)

            for (i in assetsInPlace.indices) {
                val asset = assetsInPlace[i]
                val view = inflateAssetViewItem(asset, i > 0)
                assetsListLayout.addView(view)


            }
            assetsInPlaceLayout.visibility = View.VISIBLE

        } else {
            assetsInPlaceLayout.visibility = View.GONE
            if (firstTime) {
                tabs.getTabAt(NEARBY_SECTION)?.select()

            }
        }
        firstTime = false
    }

    private fun inflateAssetViewItem(asset: AssetModel, showSeparator: Boolean): View {
        val view = View.inflate(this, R.layout.asset_for_place_layout, null)
        initAssetView(view, asset)

        view.findViewById<View>(R.id.separator).visibility =
            if (showSeparator) View.VISIBLE else View.GONE

        // Tapping a row opens AssetProfileActivity with the asset passed under "asset".
        view.setOnClickListener {
            startActivity<AssetProfileActivity>("asset" to asset)
        }

        return view
    }

    /**
     * An asset counts as in the place only when its refPointId equals the place id; position is
     * not checked.
     */
    private fun getVehiclesInPlace(): LinkedList<AssetModel> {
        val assetsInPlace = LinkedList<AssetModel>()
        for (asset in assets) {
            val refPointId = asset.refPointId
            if (refPointId == placeModel.id) {
                assetsInPlace.add(asset)
            }
        }

        return assetsInPlace

    }

    private fun initAssetView(view: View, asset: AssetModel) {
        view.findViewById<TextView>(R.id.lblDescription).text = asset.description
        view.findViewById<TextView>(R.id.lblDate).text = DateTool.prettyDateTimeNoHour(asset.date, this)
        view.findViewById<ImageView>(R.id.stateImage).setImageResource(
            AssetModel.getDrawable(
                asset.type,
                AssetModel.getFilter(asset)
            )
        )
        // Horizontal assets keep their icon upright, and all others are turned by -90 degrees.
        if (asset.isHorizontal) {
            view.findViewById<ImageView>(R.id.stateImage).rotation = 0f
        } else {
            view.findViewById<ImageView>(R.id.stateImage).rotation = -90f
        }
        val carState = TripPoint.getReasonLabel(asset)
        // The state label is shown only when it is not empty and contains no "?".
        if (carState != "" && !carState.contains("?")) {
            view.findViewById<TextView>(R.id.lblState).text = carState
            view.findViewById<TextView>(R.id.lblState).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.lblState).visibility = View.GONE
        }

    }

    /**
     * Reloads the fleet list, clears the old rows and rebuilds the sorted nearby queue without the
     * assets at the place. When there are candidates the first batch is shown and the "more"
     * button is enabled; otherwise the list is hidden.
     */
    private fun setNearbyLayout() {
        val app: StartrackApp = (application as StartrackApp)
        assets.clear()
        assets.addAll(app.fsUpdateList)
        if (assetsNearbyListLayout.childCount > 0) assetsNearbyListLayout.removeAllViews()
        assetsNearbyListLayout.visibility = View.VISIBLE

        val allAssetsNearby = nearestAssets(vehiclesInPlace)
        nearestAssets.clear()
        nearestAssets.addAll(allAssetsNearby)

        if (allAssetsNearby.isNotEmpty()) {
            insertNearestAsset(true)
            btnMoreAssets.setOnClickListener {
                insertNearestAsset(false)
            }
            toggleMoreAssetsButton(true)
        } else {
            assetsNearbyListLayout.visibility = View.GONE
        }


    }

        private fun nearestAssets(vehiclesInPlace: List<AssetModel>): List<AssetDistancePair> {

        // Relies on AssetModel equality to leave out the assets that are already at the place.
        val assetsOutsidePlace = assets.filter { !vehiclesInPlace.contains(it) }

        val assetDistance: MutableList<AssetDistancePair> = ArrayList()
            for (asset in assetsOutsidePlace) {
                val results = FloatArray(1)
                // distanceBetween writes the straight-line distance in metres into results[0].
                Location.distanceBetween(
                    placeModel.latitude, placeModel.longitude,
                    asset.latitude, asset.longitude, results
                )
                assetDistance.add(AssetDistancePair(asset, results[0].toDouble()))
            }

        // sortBy is stable, so assets at equal distance keep their order from the fleet list.
        assetDistance.sortBy {
            it.distance
        }
        return assetDistance
    }

    @SuppressLint("SetTextI18n")
    private fun insertNearestAsset(firstRound: Boolean) {
        // On a refresh the list is rebuilt with as many rows as before, for example 15 after two
        // taps on "more"; otherwise a batch of NEARBY_PLACES_COUNT rows is added.
        val nearestToAdd = if (firstRound && nearestCount > 0) nearestCount else NEARBY_PLACES_COUNT

        if (firstRound) nearestCount = 0

        for (i in 0 until nearestToAdd) {

            // Stops early when the queue runs out, so nearestCount counts only the rows actually
            // added.
            if (nearestAssets.isEmpty()) break

            nearestCount++

            val pair = nearestAssets.first()
            nearestAssets.remove(pair)
            // Separators go only between rows of the first batch; rows added by "more" get none.
            val assetView = inflateAssetViewItem(pair.asset, i > 0 && firstRound)

            assetsNearbyListLayout.addView(assetView)

            val txtDistance = assetView.findViewById<TextView>(R.id.txtDistanceFromPlace)
            // At 1000 m or more the value is shown in km with one decimal, so 1234 m gives 12.34,
            // rounded to 12 and then divided to 1.2 km. Below that 523.46 m times 10 is 5234.6,
            // which rounds to 5235 and gives 523.5 m.
            txtDistance.text =
                if (pair.distance >= 1000) ((pair.distance / 100.0).roundToInt() / 10.0).toString() + " " + "km"
                else ((pair.distance * 10.0).roundToInt() / 10.0).toString() + " " + "m"
            txtDistance.visibility = View.VISIBLE


        }

        txtAssetsNearbyTitle.text = String.format("%d %s", nearestCount, getString(R.string.nearest))

        // Once every candidate is shown the "more" button is disabled and grayed.
        if (nearestAssets.isEmpty()) {
            toggleMoreAssetsButton(false)
        }
    }

    /**
     * The colour follows the enabled state: blue when tappable, gray when not.
     */
    private fun toggleMoreAssetsButton(enable: Boolean) {
        btnMoreAssets.isEnabled = enable
        if (enable) {
            btnMoreAssets.setTextColor(ContextCompat.getColor(this, R.color.v3_blue))
        } else {
            btnMoreAssets.setTextColor(ContextCompat.getColor(this, R.color.v3_gray))
        }
    }

    /**
     * The overlay handed back replaces the stored one and is drawn right away when the map exists.
     */
    override fun onOverlayReady(overlay: DrawableMapOverlay) {
        this.overlay = overlay as PlaceOverlay
        setOverlay()
    }

    /**
     * Keeps the map static: scroll, zoom, rotate and tilt gestures are off and only the zoom
     * controls stay. The my-location layer is enabled only with location permission, and the map
     * type comes from the app's stored setting.
     */
    override fun onMapReady(map: Maps) {
        mMap = map
        val app: StartrackApp = (application as StartrackApp)

        map.apply {
            setCompassEnabled(false)
            setRotateGesturesEnabled(false)
            setScrollGesturesEnabled(false)
            setTiltGesturesEnabled(false)
            setZoomControlsEnabled(true)
            setZoomGesturesEnabled(false)
            setMapType(app.storedMapType.toMapsKitMapType())

            if (PermissionUtils.hasLocationPermission(this@PlaceProfileActivity)) {
                setMyLocationEnabled(true)
                setMyLocationButtonEnabled(true)

            }

            setOnMapLoadedCallback(this@PlaceProfileActivity)

        }
    }

    /**
     * Adds 40 pixels of bottom padding, then draws the overlay and the markers of the assets at
     * the place.
     */
    override fun onMapLoaded() {
        mMap?.setPadding(0, 0, 0, 40)
        setOverlay()
        setAssetsToDraw(vehiclesInPlace)
    }

    /**
     * The camera is fitted to the place bounds with 16 dp padding even when the overlay is still
     * null.
     */
    private fun setOverlay() {
        mMap?.let {
            overlay?.draw(it)
            val bounds: LatLngBounds = placeModel.generateBounds()
            it.animateCamera(bounds, dip(16))
        }
    }

    /**
     * Old markers are always removed, but new ones are added only once the map exists; a null
     * result from addMarker is not tracked.
     */
    fun setAssetsToDraw(vehiclesInPlace: List<AssetModel>) {

        assetMarkers.forEach { it.remove() }
        assetMarkers.clear()

        mMap?.let { map ->
            for (asset in vehiclesInPlace) {
                val markerOptions = AssetModel.getMarkerOptions(this, asset)
                map.addMarker(markerOptions)?.let { assetMarkers.add(it) }
            }
        }
    }

    inner class AssetDistancePair(var asset: AssetModel, distance: Double) {
        /**
         * A positive infinite distance is capped at Double.MAX_VALUE.
         */
        var distance = distance.coerceAtMost(Double.MAX_VALUE)

        override fun toString(): String {
            return AssetDistancePair::class.java.simpleName + "[asset=" + asset.description + ", distance=" + distance + "]"
        }

    }

    /**
     * Rebuilds the in-place list before the nearby list, because the nearby list leaves out
     * vehiclesInPlace, and then redraws the markers.
     */
    private var assetsUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app: StartrackApp = (application as StartrackApp)
            assets.clear()
            assets.addAll(app.fsUpdateList)
            setVehiclesInPlace()
            setNearbyLayout()
            setAssetsToDraw(vehiclesInPlace)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    companion object {
        /**
         * Tab positions, in the same order as the tabs are added in initTabLayout.
         */
        const val HERE_SECTION = 0
        const val NEARBY_SECTION = 1
        const val STOPS_SECTION = 2
        /**
         * Maximum number of stop rows built from one fetch.
         */
        const val STOPS_PREVIEW_NUMBER = 20
        /**
         * Number of nearby rows added per batch.
         */
        private const val NEARBY_PLACES_COUNT = 5
        /**
         * Intent extra key for the PlaceModel; when it is missing, onCreate finishes the activity.
         */
        const val EXTRA_PLACE = "place"
    }
}
