/*
 * Shows a chosen set of assets on a map, together with the reference points in the visible region,
 * and keeps the asset positions current from broadcasts while the screen is resumed. onCreate
 * reads the asset list from the intent, computes its bounding box and starts the map
 * asynchronously. onMapReady frames that box, and onMapLoaded draws the assets, wires the
 * listeners and, on every camera idle, fetches reference points on the IO dispatcher and hands
 * them to RPMarkersOverlay for precomputation. Each overlay reports back through onOverlayReady,
 * which draws it and reopens the selected marker's info window. Tapping a reference point fetches
 * its detail and draws its geofence through PlaceOverlay, and tapping an info window opens the
 * matching profile screen.
 */
package info.obvobex.startrackwebservices

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetprofile.AssetProfileActivity
import info.obvobex.startrackwebservices.assetslist.toMapsKitMapType
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.overlays.AssetsOverlay
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection
import info.obvobex.startrackwebservices.util.PermissionUtils

import kotlinx.android.synthetic.main.activity_filtered_map.*

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.dip

/**
 * Acts as the map's listener for several events and as the ready callback that every overlay
 * created here reports to, so all drawing funnels through onOverlayReady.
 */
class FilteredMapActivity : AppCompatActivity(), ReadyToDrawCallback, Maps.OnMapMarkerClickListener,
    Maps.MapClickListener, Maps.OnMapInfoWindowClickListener, Maps.OnMapReadyListener,
    Maps.MapLoadedListener {
    /**
     * Created when the first reference point fetch returns and reused for later fetches; until
     * then the reference point button does nothing.
     */
    private var currentRPOverlay: RPMarkersOverlay? = null
    /**
     * Geofence of the last tapped reference point; each tap replaces it and a map click clears it.
     */
    private var currentRPGeofence: PlaceOverlay? = null
    /**
     * Assigned in onCreate only when the asset list extra is present; otherwise the activity
     * finishes.
     */
    private lateinit var currentVehiclesOverlay: AssetsOverlay
    /**
     * Starts true in onMapReady, so the first button press hides the reference points.
     */
    private var showingRefPoints: Boolean = false
    private var mMap: Maps? = null
    /**
     * Toggled by the zoom-to-fit button; while on, every asset overlay redraw refits the camera
     * and includes the user's location.
     */
    private var isFitToZoomEnabled = false
    private lateinit var infoWindowAdapter: AssetsInfoWindowAdapter
    private val handler = Handler()
    /**
     * Together with lastMarkerSelected, this remembers the tapped marker so its info window can be
     * reopened on the redrawn marker after an overlay redraw.
     */
    private var showingSelectedMarker = false
    private var lastMarkerSelected: CommonMarker? = null
    /**
     * Each scope has its own Job so onDestroy can cancel pending fetches; results are handled on
     * the main dispatcher while the fetch itself runs on IO.
     */
    private val loadPoisToMapTask = Job()
    private val loadPoisToMapScope = CoroutineScope(Dispatchers.Main + loadPoisToMapTask)
    private val loadSinglePoiTask = Job()
    private val loadSinglePoiScope = CoroutineScope(Dispatchers.Main + loadSinglePoiTask)
    /**
     * The assets being shown; updateAssetsList replaces its contents on each broadcast.
     */
    private val filteredAssets: ArrayList<AssetModel> = ArrayList()
    /**
     * Corners of the assets' bounding box, set by setCorners and used once in onMapReady for the
     * first camera move.
     */
    private var topLeft: LatLng? = null
    private var bottomRight: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        setContentView(R.layout.activity_filtered_map)
        setSupportActionBar(findViewById<Toolbar>(info.obvobex.aui.lt.R.id.toolbar))
        supportActionBar?.apply {
            title = getString(R.string.map)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        infoWindowAdapter = AssetsInfoWindowAdapter(context)
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            // A missing extra yields null, and that path finishes the activity.
            val aList = bundle.getParcelableArrayList<AssetModel>(EXTRA_ASSET_LIST)
            if (aList != null) {
                filteredAssets.addAll(aList)
                currentVehiclesOverlay = AssetsOverlay(context, this)
                // The map view keeps its own state under this key; an empty bundle is used when
                // there is none yet.
                var mapViewBundle: Bundle? = savedInstanceState?.getBundle("MapViewBundleKey")
                if (mapViewBundle == null) {
                    mapViewBundle = Bundle()
                    savedInstanceState?.putBundle("MapViewBundleKey", mapViewBundle)
                }
                mapView.onCreate(mapViewBundle)
                mapView.getMapAsync(this)
                // setCorners reads the first element, so the list must hold at least one asset.
                setCorners(aList)
                // Flips the flag and the overlay's visibility together, then lets the overlay
                // toggle its markers and redraws it on the current map.
                btnShowRefPoints.setOnClickListener {
                    val rpOverlay = currentRPOverlay
                    if (rpOverlay != null) {
                        if (showingRefPoints) {
                            btnShowRefPoints.setBackgroundResource(R.drawable.off_background)
                            showingRefPoints = false
                            rpOverlay.isVisible = false
                        } else {
                            btnShowRefPoints.setBackgroundResource(R.drawable.on_background)
                            showingRefPoints = true
                            rpOverlay.isVisible = true
                        }
                        rpOverlay.toggleVisibilityOfMarkers()
                        val googleMap = mMap
                        if (googleMap != null) {
                            rpOverlay.draw(googleMap)
                        }
                    }
                }
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Finds the extremes in one pass. The top-left corner is the northernmost latitude with the
     * westernmost longitude, and the bottom-right corner is the reverse. For example, assets at
     * (10, 20) and (12, 18) give topLeft (12, 18) and bottomRight (10, 20).
     */
    private fun setCorners(aList: ArrayList<AssetModel>) {
        var minLongitude = aList[0].longitude
        var maxLongitude = aList[0].longitude
        var minLatitude = aList[0].latitude
        var maxLatitude = aList[0].latitude
        for (j in 1 until aList.size) {
            if (minLongitude > aList[j].longitude) {
                minLongitude = aList[j].longitude
            }
            if (maxLongitude < aList[j].longitude) {
                maxLongitude = aList[j].longitude
            }
            if (minLatitude > aList[j].latitude) {
                minLatitude = aList[j].latitude
            }
            if (maxLatitude < aList[j].latitude) {
                maxLatitude = aList[j].latitude
            }
        }
        topLeft = LatLng(maxLatitude, minLongitude)
        bottomRight = LatLng(minLatitude, maxLongitude)
    }

    override fun onResume() {
        super.onResume()
        val context: Context = this
        // This registration is paired with unregisterReceiver in onPause, so asset updates arrive
        // only while the screen is resumed.
        ContextCompat.registerReceiver(
            context,
            assetsUpdateReceiver,
            IntentFilter(getString(R.string.UPDATE_VIEWS)),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val intent = Intent(this, FSUpdateService::class.java)
        // The service is bound on every resume and unbound in onPause.
        bindService(intent, fleetStatusUpdateConnection, Context.BIND_AUTO_CREATE)
        mapView.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filtered_map, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The Up arrow behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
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

    override fun onPause() {
        super.onPause()
        // Undoes the onResume registration and binding, in the same order.
        unregisterReceiver(assetsUpdateReceiver)
        unbindService(fleetStatusUpdateConnection)
        mapView.onPause()
    }

    /**
     * Called once an overlay has finished its precomputation. The new markers are drawn before
     * the old ones are cleared, and any pending tap is replayed on the freshly drawn reference point
     * marker.
     */
    override fun onOverlayReady(overlay: DrawableMapOverlay) {
        when (overlay) {
            is AssetsOverlay -> {
                // The camera is refit only in zoom-to-fit mode.
                if (isFitToZoomEnabled) {
                    fitStuffInMap()
                }
            }

            is PlaceOverlay -> {
                // The previous geofence comes off the map before the new one is drawn.
                currentRPGeofence?.removeFromMap()
            }

            else -> {}
        }
        mMap?.let {
            overlay.draw(it)
        }
        if (overlay is RPMarkersOverlay) {
            // draw() has reused or added the markers, so the ones left over come off the map now.
            currentRPOverlay?.removeOldFromMap()
            val rpIdToTap=currentRPOverlay?.refPointIdToTap
            if (rpIdToTap!=null){
                // The pending id is cleared before the click is replayed, so the replay happens
                // once.
                val marker=currentRPOverlay?.markersHashMap?.get(rpIdToTap)
                currentRPOverlay?.refPointIdToTap=null
                if (marker!=null)
                {onMarkerClick(marker)}
            }
        }
        // Runs after every overlay, since any redraw can replace the marker whose info window was
        // open.
        showBalloonIfItIsCorrect()
    }

    /**
     * Marker snippets take the form "v-<id>" for assets and "rp-<id>" for reference points, and
     * the id is the text after the first dash; "v-42" gives indexOf 1, substring "42" and the id
     * 42. A redraw can replace the marker object, so the current marker is looked up by id, its
     * info window is shown, and it becomes lastMarkerSelected.
     */
    private fun showBalloonIfItIsCorrect() {
        if (showingSelectedMarker) {
            val strSnippet = lastMarkerSelected?.snippet
            if (strSnippet?.startsWith("v") == true) {
                val idAsset =
                    strSnippet.substring(strSnippet.indexOf("-") + 1).toLong()
                val newCurrentMarker =
                    currentVehiclesOverlay.assetsMarkerMap[idAsset]
                if (newCurrentMarker != null) {
                    newCurrentMarker.showInfoWindow()
                    lastMarkerSelected = newCurrentMarker
                }
            } else if (strSnippet?.startsWith("rp") == true) {
                val rpIdString = strSnippet.substring(strSnippet.indexOf("-") + 1)
                val rpId = rpIdString.toLong()
                // The reference point is resolved first, and its marker is then looked up by the
                // point's own id.
                currentRPOverlay?.let { overlay ->
                    overlay.referencePointsHashMap?.get(rpId)?.let { rp ->
                        val newCurrentMarker = overlay.markersHashMap?.get(rp.id)
                        if (newCurrentMarker != null) {
                            newCurrentMarker.showInfoWindow()
                            lastMarkerSelected = newCurrentMarker
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the jobs stops pending fetch results from being applied after the map view is
        // destroyed.
        loadPoisToMapTask.cancel()
        loadSinglePoiTask.cancel()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Once the map has loaded, it pushes the assets into their overlay and applies the map type
     * and traffic setting stored in the app.
     */
    override fun onMapLoaded() {
        val app = application as StartrackApp
        currentVehiclesOverlay.updateAssets(filteredAssets)
        mMap?.apply {
            mapType = app.storedMapType.toMapsKitMapType()
            isTrafficEnabled = app.trafficEnabled
            // Every time the camera stops, reference points are refetched for the new visible
            // region.
            setOnCameraIdleListener {
                loadPoisToMap()
            }
            setOnMarkerClickListener(this@FilteredMapActivity)
            setOnMapClickListener(this@FilteredMapActivity)
            setZoomControlsEnabled(true)
            setOnInfoWindowClickListener(this@FilteredMapActivity)
            // The first load runs at once instead of waiting for a camera idle.
            loadPoisToMap()

        }
    }

    /**
     * Does nothing without a map or projection. The near-left and far-right corners of the visible
     * region are read before launching and serve as the bottom-left and top-right bounds of the IO
     * fetch.
     */
    private fun loadPoisToMap() {
        this.mMap?.projection?.let { projection ->
            val app = application as StartrackApp
            val viewpointBottomLeft = projection.visibleRegion.nearLeft
            val viewpointTopRight = projection.visibleRegion.farRight

            loadPoisToMapScope.launch {
                val listResponse = withContext(Dispatchers.IO) {
                    loadReferencePoints(
                        app,
                        viewpointBottomLeft,
                        viewpointTopRight
                    )

                }
                // A null response leaves the current overlay and adapter untouched.
                listResponse?.let { list ->
                    if (currentRPOverlay == null) {
                        // The first result builds the overlay, using the far-left and near-right
                        // corners as its region and this activity as its ready callback; later
                        // results go through setReferencePoints.
                        currentRPOverlay = RPMarkersOverlay(
                            app,
                            upperLeft = projection.visibleRegion.farLeft,
                            bottomRight = projection.visibleRegion.nearRight,
                            handler, this@FilteredMapActivity, list
                        )
                    } else {
                        currentRPOverlay?.setReferencePoints(list)
                    }
                    // The info window adapter receives each list, as the overlay does.
                    infoWindowAdapter.setReferencePoints(list.toLongSparseArray())
                    // When precomputation finishes, the overlay reports to onOverlayReady, which
                    // draws it.
                    currentRPOverlay?.preCompute()
                }
            }
        }
    }

    /**
     * Keeps only incoming assets whose id is already in filteredAssets, in the incoming order, so
     * the set never grows. For example, filtered ids {1, 3} and an update of [1, 2, 3, 4] give [1,
     * 3], and the loop stops after 3 because changes reaches 2. An asset absent from the update
     * drops out, and a duplicated id is added and counted twice.
     */
    fun updateAssetsList(assets: ArrayList<AssetModel>) {
        val syncedList = ArrayList<AssetModel>(filteredAssets.size)
        var changes = 0
        for (update in assets) {
            for (original in filteredAssets) {
                if (update.id == original.id) {
                    syncedList.add(update)
                    changes++
                    break
                }
            }
            if (changes == filteredAssets.size)
                break
        }
        filteredAssets.clear()
        filteredAssets.addAll(syncedList)
        currentVehiclesOverlay.updateAssets(filteredAssets)
    }

    /**
     * Fetches one reference point's detail on IO and, when both the detail and the map exist,
     * builds its geofence overlay.
     */
    private fun loadSinglePoi(rp: ReferencePoint) {
        loadSinglePoiScope.launch {
            val refPointResponse = withContext(Dispatchers.IO) {
                loadReferencePoint(this@FilteredMapActivity, rp)

            }
            val gmap = mMap
            if (refPointResponse != null && gmap != null) {
                // Polygon vertices take precedence over a radius; when neither is present, rp
                // keeps its current shape. rp is the same object held in the overlay's map, so the
                // change is visible there too.
                if (refPointResponse.vertices?.isNotEmpty() == true) {
                    rp.vertices = refPointResponse.vertices
                } else if (refPointResponse.radius > 0.0) {
                    rp.radius = refPointResponse.radius
                }
                // The new overlay's precompute reports to onOverlayReady, which removes the
                // previous geofence and draws this one.
                currentRPGeofence = PlaceOverlay(this@FilteredMapActivity, PlaceModel(rp))
                    .setCallback(this@FilteredMapActivity).preCompute() as PlaceOverlay
            } else {
                // Shown when the fetch returned null or the map is not ready yet.
                Toast.makeText(
                    this@FilteredMapActivity,
                    R.string.error_loading_poi,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Clearing the selection stops redraws from reopening an info window, and it also takes down
     * the geofence.
     */
    override fun onMapClick(point: LatLng) {
        showingSelectedMarker = false
        lastMarkerSelected = null
        currentRPGeofence?.removeFromMap()
        currentRPGeofence = null
    }

    override fun onMapReady(map: Maps) {
        mMap = map
        // The location layer and the zoom-to-fit button appear only with location permission; the
        // built-in location button is hidden.
        if (PermissionUtils.hasLocationPermission(this@FilteredMapActivity)) {
            map.isMyLocationEnabled = true
            map.setMyLocationButtonEnabled(false)
            btnMapZoomToFit.visibility = View.VISIBLE
            btnMapZoomToFit.setOnClickListener {
                isFitToZoomEnabled = !isFitToZoomEnabled
                paintFitButton()
                fitStuffInMap()
            }
        }
        val builder = LatLngBounds.builder()
        // Relies on setCorners having run in onCreate.
        val bounds = builder.include(topLeft!!).include(bottomRight!!).build()
        // With one asset the bounds collapse to a point, so the camera centers on it at zoom 17
        // instead of fitting the bounds with 100 padding.
        if (filteredAssets.size > 1) {
            map.moveCamera(bounds, 100)
        } else {
            map.moveCamera(bounds.center, 17F)
        }
        map.setOnMapLoadedCallback(this@FilteredMapActivity)
        map.setInfoWindowAdapter(infoWindowAdapter)
        showingRefPoints = true
    }

    /**
     * Fit mode on gives a blue card with a white icon; off gives a white card with a dark gray
     * icon.
     */
    private fun paintFitButton() {
        if (isFitToZoomEnabled) {
            btnMapZoomToFit.setCardBackgroundColor(
                ContextCompat.getColor(this@FilteredMapActivity, R.color.theme_blue)
            )
            imgMapZoomToFit.setColorFilter(
                ContextCompat.getColor(this@FilteredMapActivity, R.color.white)
            )
        } else {
            btnMapZoomToFit.setCardBackgroundColor(
                ContextCompat.getColor(this@FilteredMapActivity, R.color.white)
            )
            imgMapZoomToFit.setColorFilter(
                ContextCompat.getColor(this@FilteredMapActivity, R.color.stsa_darkgray)
            )
        }
    }

    /**
     * The lint warning is suppressed because myLocation is read only in fit mode, and the button
     * that enables that mode is wired only when location permission is granted.
     */
    @SuppressLint("MissingPermission")
    private fun fitStuffInMap() {
        val boundsBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
        // The user's location joins the bounds only in fit mode, so toggling the mode off refits
        // to the assets alone.
        val location: Location? = if (isFitToZoomEnabled)
            mMap?.myLocation
        else
            null
        var hasValues = false
        if (location != null) {
            hasValues = true
            boundsBuilder.include(
                LatLng(location.latitude, location.longitude))
        }
        val assetsBounds = currentVehiclesOverlay.generateBounds()
        if (assetsBounds != null) {
            hasValues = true
            boundsBuilder.include(assetsBounds.northeast).include(assetsBounds.southwest)
        }
        mMap?.apply {
            // LatLngBounds.Builder.build throws when nothing has been included, so it is built
            // only when the location or an asset gave a point; otherwise the camera zooms in
            // where it is.
            if (hasValues)
                animateCamera(
                    boundsBuilder.build(), dip(64)
                )
            else
                animateCamera(cameraPosition.target, 16f)
        }
    }

    /**
     * Removes the geofence of a previously selected reference point, selects and centers the new
     * marker at the current zoom (17 when none is known), and starts loading the geofence when the
     * new marker is a reference point. Returning true reports the click as handled.
     */
    override fun onMarkerClick(marker: CommonMarker): Boolean {
        lastMarkerSelected?.let {
            val strSnippet = it.snippet
            if (strSnippet?.startsWith("rp") == true) {
                currentRPGeofence?.removeFromMap()

            }
        }
        lastMarkerSelected = marker
        showingSelectedMarker = true
        marker.showInfoWindow()
        val zoom = mMap?.cameraPosition?.zoom ?: 17f
        mMap?.animateCamera(marker.position, zoom)
        val strSnippet = marker.snippet
        if (strSnippet?.startsWith("rp") == true) {
            val rpIdString = strSnippet.substring(strSnippet.indexOf("-") + 1)
            val rpId = rpIdString.toLong()
            val rp = currentRPOverlay?.referencePointsHashMap?.get(rpId)
            if (rp != null)
                loadSinglePoi(rp)
        }
        return true
    }

    /**
     * For an asset, the full record is looked up in the app's currentVehiclesData by the id in the
     * snippet and passed under "asset". For a reference point, the place profile opens only once
     * its geofence has loaded; before that the tap does nothing.
     */
    override fun onInfoWindowClick(marker: CommonMarker) {
        val strSnippet = marker.snippet ?: ""
        if (strSnippet.startsWith("v")) {
            val idAsset = strSnippet.substring(strSnippet.indexOf("-") + 1).toLong()
            val dataModelAsset =
                (application as StartrackApp).currentVehiclesData[idAsset]
            val intent = Intent(this, AssetProfileActivity::class.java).apply {
                putExtra("asset", dataModelAsset)
            }
            startActivity(intent)
        } else if (strSnippet.startsWith("rp")) {
            currentRPGeofence?.let {
                val place = it.place
                val intent = Intent(this, PlaceProfileActivity::class.java).apply {
                    putExtra("place", place)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Ignores the intent's contents and reads the latest list from the application.
     */
    private val assetsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateAssetsList((context.applicationContext as StartrackApp).fsUpdateList)
        }
    }

    /**
     * Used here only for binding to and unbinding from FSUpdateService.
     */
    private val fleetStatusUpdateConnection = MyServiceConnection()

    companion object {
        // Intent extra key for the parcelable ArrayList of AssetModel that callers must supply;
        // without it the activity finishes.
        const val EXTRA_ASSET_LIST = "asset_list"
    }

}
