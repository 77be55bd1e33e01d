/*
 * Shows the user's assets either as a list, with a recent view and an all-assets view, or on a
 * map, and the options menu swaps between the two. Recently opened asset ids are serialized into
 * shared preferences together with the client id and user name. They are resolved against
 * app.fsUpdateList whenever the list is rebuilt. The map side uses AssetsOverlay, RPMarkersOverlay
 * and PlaceOverlay, which report back through onOverlayReady before they are drawn on mMap.
 * Broadcast receivers registered between onResume and onPause refresh the lists and the map
 * settings. Background loads run in MainScope instances whose children are cancelled in
 * onDestroyView.
 */
package info.obvobex.startrackwebservices.assetslist

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.FilteredMapActivity
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetprofile.AssetProfileActivity
import info.obvobex.startrackwebservices.headerlistview.HeaderListView
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.overlays.AssetsOverlay
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay
import info.obvobex.startrackwebservices.toLongSparseArray
import info.obvobex.startrackwebservices.util.ObjectSerializer
import info.obvobex.startrackwebservices.util.PermissionUtils

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class AssetsFragment : Fragment(), AdapterView.OnItemClickListener, ReadyToDrawCallback, Maps.MapLoadedListener, Maps.OnMapMarkerClickListener, Maps.OnMapInfoWindowClickListener, Maps.MapClickListener, AssetsListAdapter.OnAddressButtonClickListener, Maps.OnMapReadyListener, MapListAdapter.MapSearchListCallback {

    /**
     * Vehicle markers for the map. Its assetsMarkerMap is the lookup used to find a vehicle's
     * marker by asset id when selecting, searching or restoring an info window.
     */
    private lateinit var currentVehiclesOverlay: AssetsOverlay
    /**
     * Set as the map's info window adapter in onMapReady. loadPoisToMap passes it each newly
     * loaded set of reference points, keyed by id.
     */
    private lateinit var infoWindowAdapter: AssetsInfoWindowAdapter
    /**
     * Holds the map view's own state and is passed to the map view's onCreate in onViewCreated.
     */
    private lateinit var mapViewBundle: Bundle
    private lateinit var listAdapter: AssetsListAdapter
    private lateinit var mapListAdapter: MapListAdapter
    /**
     * Null until onMapReady and again after onDestroyView, so every map call goes through a safe
     * call or a null check.
     */
    private var mMap: Maps? = null
    /**
     * Reference point marker overlay. It is created on the first successful loadPoisToMap result
     * and reused for later loads.
     */
    private var currentRPOverlay: RPMarkersOverlay? = null
    /**
     * Geofence shape for the reference point whose marker was last tapped. It is replaced in
     * loadSinglePoi and removed on a map click, on a new marker click or when the view is
     * destroyed.
     */
    private var currentRPGeofence: PlaceOverlay? = null
    /**
     * Mirrors the on/off state of btnShowRefPoints. It is set to true in onViewCreated and toggled
     * by the click listener that loadMap installs.
     */
    private var showingRefPoints: Boolean = false
    /**
     * True while the map is in front of the lists. animateMap flips it, and the search box uses it
     * to decide whether mapSearchLayout should appear.
     */
    private var showingMap: Boolean = false
    /**
     * Runs executeRPTask after the camera has been idle. The same handler is also given to
     * RPMarkersOverlay.
     */
    private val handler = Handler()
    /**
     * The marker whose info window should stay open. showBalloonIfNeeded reopens it by snippet id
     * after overlays redraw.
     */
    private var lastMarkerSelected: CommonMarker? = null
    /**
     * Set in onMapLoaded. onOverlayReady clears it the first time asset bounds exist, so the
     * camera is fitted to the assets only once.
     */
    private var requireCenterMap = false
    /**
     * Gates showBalloonIfNeeded. A marker click or selection sets it, and a plain map click clears
     * it.
     */
    private var showingSelectedMarker = false
    /**
     * A vehicle whose address was tapped before the map existed. onMapReady moves the camera to
     * it, and the next AssetsOverlay ready callback selects its marker and clears the field.
     */
    private var currentVehicle: AssetModel? = null
    /**
     * Last camera zoom seen when the camera went idle. The geofence is only recomputed when the
     * zoom differs from this value.
     */
    private var lastZoom: Float = 0f
    private var menu: Menu? = null
    private lateinit var searchManager: SearchManager
    /**
     * The pending debounced place search. Each new fetchPois call cancels it before starting
     * another.
     */
    private var searchJob: Job? = null
    /**
     * Each load kind has its own scope, so onDestroyView can cancel all of them without the loads
     * interfering with one another.
     */
    private val assetsScope = MainScope()
    private val poisScope = MainScope()
    private val poisFromSearchScope = MainScope()
    private val singlePoiScope = MainScope()
    /**
     * Chooses which data updateListAdapter shows: recentAssets when true, app.fsUpdateList when
     * false.
     */
    private var inRecentMode = true
    /**
     * Running show and hide animations of btnViewInMap. A non-null value means that animation is
     * in progress, which stops a second identical animation from starting.
     */
    internal var showAnim: Animation? = null
    internal var hideAnim: Animation? = null
    /**
     * Most recently opened assets, newest first. It is rebuilt from the stored ids and written
     * back by storeAssets.
     */
    internal var recentAssets = ArrayList<AssetModel>()
    /**
     * Fleet lookup passed to the list adapter with every data set. It is refreshed from the
     * preferences in updateAssetsLists.
     */
    private var fleetsById: Map<Long, Fleet> = emptyMap()

    /**
     * Objects that need no view are built here: the overlays, the map view state and the search
     * list adapter. The view-dependent setup waits for onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentVehiclesOverlay = AssetsOverlay(requireContext(), this)
        infoWindowAdapter = AssetsInfoWindowAdapter(this.requireContext())
        // Reuses the map view's saved bundle when one exists. Otherwise a new Bundle is used, and
        // it is also stored under the same key when a saved state exists without one.
        mapViewBundle = savedInstanceState?.getBundle("MapViewBundleKey") ?: Bundle().also {
            savedInstanceState?.putBundle("MapViewBundleKey", it)
        }
        val application = app
        searchManager = application.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The map search list starts from the same app.fsUpdateList that the asset list uses, and
        // reports searches and picks back through this fragment's callbacks.
        mapListAdapter = MapListAdapter(application, application.fsUpdateList, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.assets_list_layout, container, false)
    }

    /**
     * Wires the map, both lists, the segmented buttons and the view-in-map button. It then loads
     * the recent assets and starts observing the view model.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val application = app
        // The map view is created before the async request. onMapReady then delivers the map, and
        // the map view receives each later lifecycle call from this fragment.
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onCreate(mapViewBundle)
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).getMapAsync(this)
        // Reference points start visible, matching the button state that loadMap's toggle expects.
        showingRefPoints = true
        // Setup listView list
        listAdapter = AssetsListAdapter(this.requireContext())
        listAdapter.setOnAddressButtonClickListener(this)
        requireView().findViewById<ListView>(R.id.assetsListView).adapter = listAdapter

        //Setup map list
        requireView().findViewById<HeaderListView>(R.id.lstMapSearch).setAdapter(mapListAdapter)

        // Connect the list in the assets view to onItemClick
        requireView().findViewById<ListView>(R.id.assetsListView).onItemClickListener = this

        requireView().findViewById<TextView>(R.id.segBtnRecent).setOnClickListener { switchToRecentList() }

        requireView().findViewById<TextView>(R.id.segBtnName).setOnClickListener { switchToAllList() }

        // Hands the currently filtered assets to FilteredMapActivity. They are copied into a new
        // ArrayList so later filtering does not change what was sent.
        requireView().findViewById<Button>(R.id.btnViewInMap).setOnClickListener {
            val filteredAsset = ArrayList(listAdapter.filteredData)
            val intent = Intent(requireContext(), FilteredMapActivity::class.java)
            intent.putParcelableArrayListExtra(FilteredMapActivity.EXTRA_ASSET_LIST, filteredAsset)
            startActivity(intent)
        }

        // Load recently selected assets
        val recentClientId = application.sharedPreferencesFile.getInt("info.obvobex.startrackwebservices.recent_client_id", -2)
        val recentUser = application.sharedPreferencesFile.getString("info.obvobex.startrackwebservices.recent_user", "")
        // The stored ids are read off the main thread and resolved on it. The list is only filled
        // when the stored client id and user equal the current ones; otherwise the adapter is left
        // as it was created. A missing client id reads as -2, the same value storeAssets writes
        // when no client id is known.
        assetsScope.launch {
            val tempRecentAssetsIds = withContext(Dispatchers.IO) { getRecentIds(application.sharedPreferencesFile) }
            recentAssets = resolveAssets(tempRecentAssetsIds)
            // storeAssets keeps the client id and username the ids were saved for.
            if (recentClientId.toLong() == application.preferences.clientId && recentUser == application.preferences.userName) {
                updateListAdapter()
            }
        }
        // Observers are bound to viewLifecycleOwner, so they stop with this view and attach again
        // for a new one.
        setupViewModel()
    }

    /**
     * Setup the observer cycle for the viewModel.
     * The observer reacts to the LiveData and updates
     * the corresponding views in the UI.
     */
    private fun setupViewModel() {
        // The view model factory needs the Application, so this throws when the fragment is not
        // attached to an activity.
        val activity = this.activity
                ?: throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")

        val viewModelFactory = ViewModelFactory.getInstance(
                activity.application)
        val listViewModel = ViewModelProvider(this, viewModelFactory)
                .get(AssetListViewModel::class.java)

        // Attach observers to the LiveDatas
        // Setup vehicle statuses
        listViewModel.vehicleStatusList.observe(viewLifecycleOwner) { newList ->
            if (!newList.isNullOrEmpty()) {
                // Null or empty lists are ignored, so the adapter keeps the statuses it already
                // had instead of being cleared.
                listAdapter.setVehicleStatuses(newList)
            }
        }
        // Setup user list
        listViewModel.userList.observe(viewLifecycleOwner) { newList ->
            if (!newList.isNullOrEmpty()) {
                listAdapter.setUserList(newList)
            }
        }
        // Setup trackerUser List
        listViewModel.trackerUserStatusList.observe(viewLifecycleOwner) { newList ->
            if (!newList.isNullOrEmpty()) {
                listAdapter.setTrackerUserStatuses(newList)
            }
        }

        // Load available data to the listAdapter
        listViewModel.fetchAllStatuses()
    }

    /**
     * The map view receives each lifecycle call from here, paired start/stop, resume/pause and low
     * memory.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onStart()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onStop()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onResume()
        // Both receivers are registered only while resumed and are not exported, so updates reach
        // the fragment only while it is on screen. onPause unregisters them, pairing each
        // registration.
        ContextCompat.registerReceiver(requireContext(), assetsUpdateReceiver, IntentFilter(getString(R.string.UPDATE_VIEWS)), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(requireContext(), mapSettingsChangedBroadcastReceiver, IntentFilter("map_settings_changed"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume. A pause
        // without an earlier resume would make unregisterReceiver throw.
        requireContext().unregisterReceiver(assetsUpdateReceiver)
        requireContext().unregisterReceiver(mapSettingsChangedBroadcastReceiver)
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onPause()
        super.onPause()
    }

    /**
     * Resolves all the assets from the id list passed as a parameter. It returns only the resolved assets from the list.
     *
     * @param assetIds: The ArrayList of the asset ids
     *
     * @return An ArrayList of all the resolved AssetModels
     */

    private fun resolveAssets(assetIds: ArrayList<Long>): ArrayList<AssetModel> {
        // Asset ids are mapped to the asset objects in app.fsUpdateList, keeping the order of
        // assetIds and dropping ids with no asset. For example, ids [7, 3, 9] with assets 3 and 7
        // present give [asset 7, asset 3]. If two assets share an id, associateBy keeps the last
        // one.
        val assets: List<AssetModel> = app.fsUpdateList
                .associateBy { it.id }
                .let { assetMap ->
                    assetIds.mapNotNull { assetMap[it] }
                }

        return ArrayList(assets)
    }

    /**
     * Returns the list of the recently used assets ids, saved in the SharedPreferences
     * @return list of ids, empty if none are stored or they cannot be read
     */
    internal fun getRecentIds(prefs: SharedPreferences): ArrayList<Long>  {
        // Returns an empty list when nothing is stored or the stored string cannot be read with an
        // IOException. The read is called from Dispatchers.IO by its callers.
        return try {
            val serializedIds = prefs.getString("info.obvobex.startrackwebservices.recent_ids", null)
            if (serializedIds == null) {
                ArrayList()
            } else {
                // The stored value is the string that storeAssets produced by serializing an
                // ArrayList of Long ids.
                ObjectSerializer.deserialize(serializedIds) as ArrayList<Long>
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ArrayList()
        }
    }

    /**
     * This method initializes the contents of the options menu
     * used within the assets list.
     *
     *
     * See [.onOptionsItemSelected] for more information on
     * menu item selection.
     *
     * @param menu The options menu in which we place our items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Add the items from the resource file to the menu
        inflater.inflate(R.menu.assets_menu, menu)

        // create button for the searching in the list
        val searchView = menu.findItem(R.id.assetsMenuSearch).actionView as SearchView
        // The search field starts collapsed to its icon until the menu item is expanded.
        searchView.setIconifiedByDefault(true)

        // If the menu is built while the map is in front, the map item shows the list icon, so the
        // icon matches what a tap would switch to.
        if (requireView().findViewById<RelativeLayout>(R.id.listsLayout).visibility != View.VISIBLE) {
            menu.findItem(R.id.assetsMenuMap).setIcon(R.drawable.ic_action_assets_listview)
        }
        // Kept so that onAddressClick can pass the map menu item to loadMap and animateMap, which
        // update its icon.
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val searchMenuItem = menu.findItem(R.id.assetsMenuSearch)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        // Collapsing the search undoes what onOptionsItemSelected did on expand: the segmented bar
        // slides back in and the shadow fades in. The no-assets message is also hidden.
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
            // The segmented bar becomes visible when its slide starts. The shadow fades from 0 to
            // 1 over 200 after a 100 offset, so it appears just after the bar begins to move.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                requireView().findViewById<LinearLayout>(R.id.noAssetsFoundLayout).setVisibility(View.GONE)
                val segBtnBarShowAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.show_slide_up)
                segBtnBarShowAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        requireView().findViewById<View>(R.id.segmentedButtonBar).setVisibility(View.VISIBLE)
                    }
                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                requireView().findViewById<View>(R.id.segmentedButtonBar).startAnimation(segBtnBarShowAnim)
                val shadowAnim = AlphaAnimation(0.0f, 1.0f)
                shadowAnim.setDuration(200L)
                shadowAnim.setStartOffset(100L)
                shadowAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        requireView().findViewById<View>(R.id.shadow).setVisibility(View.VISIBLE)
                    }
                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                requireView().findViewById<View>(R.id.shadow).startAnimation(shadowAnim)

                return true
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting only hides the keyboard. Returning false leaves the default submit
            // handling to SearchView.
            override fun onQueryTextSubmit(query: String): Boolean {
                hideKeyboard()
                return false
            }

            // Filters both the asset list and the map search list, and animates btnViewInMap in or
            // out depending on whether the filtered asset list has rows and a query.
            override fun onQueryTextChange(newText: String): Boolean {
                // show the map search results only while there is a query
                if (showingMap) {
                    // On the map side the search results panel is shown only for a non-empty
                    // query.
                    if (newText.isEmpty()) {
                        requireView().findViewById<FrameLayout>(R.id.mapSearchLayout).setVisibility(View.GONE)
                    } else {
                        requireView().findViewById<FrameLayout>(R.id.mapSearchLayout).setVisibility(View.VISIBLE)
                    }
                }
                // Skips filtering when the text has not changed from the adapter's last filtered
                // text.
                if (doFilter(newText, listAdapter.lastFilteredText)) {
                    // The callback receives the row count after filtering. Zero shows the
                    // no-assets message and hides the button. A non-empty query with rows shows
                    // the button. An empty query hides the button because the whole list is back.
                    listAdapter.filter.filter(newText, Filter.FilterListener { count ->
                        // The Asset List needs to show a message if no assets can be shown
                        if (count == 0) {
                            requireView().findViewById<LinearLayout>(R.id.noAssetsFoundLayout).setVisibility(View.VISIBLE)
                            // The pending show animation's listener is cleared before cancelling,
                            // so its callbacks do not run on cancel; the field is cleared here
                            // instead, so that a later show can start.
                            showAnim?.setAnimationListener(null)
                            showAnim?.cancel()
                            showAnim = null
                            // When the filtered list shows nothing, we have to hide the button
                            if (requireView().findViewById<Button>(R.id.btnViewInMap).visibility != View.GONE && hideAnim == null) {
                                // Hidden with GONE only when the slide ends, and the field is
                                // cleared there so a later hide can start again.
                                hideAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.hide_slide_down)
                                hideAnim?.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation) {}
                                    override fun onAnimationEnd(animation: Animation) {
                                        requireView().findViewById<Button>(R.id.btnViewInMap).setVisibility(View.GONE)
                                        hideAnim = null
                                    }
                                    override fun onAnimationRepeat(animation: Animation) {}
                                })
                                requireView().findViewById<Button>(R.id.btnViewInMap).startAnimation(hideAnim)
                            }
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.noAssetsFoundLayout).setVisibility(View.GONE)
                            // Before a show starts, any running hide is cancelled with its
                            // listener removed, so its end callback cannot set the button to GONE
                            // after it was shown.
                            if (newText.isNotEmpty()) {
                                hideAnim?.setAnimationListener(null)
                                hideAnim?.cancel()
                                hideAnim = null
                                // When the filtered list shows something, we have to show the button
                                if (requireView().findViewById<Button>(R.id.btnViewInMap).visibility != View.VISIBLE && showAnim == null) {
                                    // The button is made visible when the slide starts, because a
                                    // GONE view would not show the animation.
                                    showAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.show_slide_up)
                                    showAnim?.setAnimationListener(object : Animation.AnimationListener {
                                        override fun onAnimationStart(animation: Animation) {
                                            requireView().findViewById<Button>(R.id.btnViewInMap).setVisibility(View.VISIBLE)
                                        }
                                        override fun onAnimationEnd(animation: Animation) {
                                            showAnim = null
                                        }
                                        override fun onAnimationRepeat(animation: Animation) {}
                                    })
                                    requireView().findViewById<Button>(R.id.btnViewInMap).startAnimation(showAnim)
                                }
                            } else {
                                // An empty query with rows means the full list is shown again, so
                                // a pending show is cancelled and the button is hidden.
                                showAnim?.setAnimationListener(null)
                                showAnim?.cancel()
                                showAnim = null
                                // When the listview is showing all assets, we have to hide the button
                                if (requireView().findViewById<Button>(R.id.btnViewInMap).visibility != View.GONE && hideAnim == null) {
                                    hideAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.hide_slide_down)
                                    hideAnim?.setAnimationListener(object : Animation.AnimationListener {
                                        override fun onAnimationStart(animation: Animation) {}
                                        override fun onAnimationEnd(animation: Animation) {
                                            requireView().findViewById<Button>(R.id.btnViewInMap).setVisibility(View.GONE)
                                            hideAnim = null
                                        }
                                        override fun onAnimationRepeat(animation: Animation) {}
                                    })
                                    requireView().findViewById<Button>(R.id.btnViewInMap).startAnimation(hideAnim)
                                }
                            }
                        }
                    })
                    // The map search list is filtered with the same text. Its count is only
                    // logged.
                    mapListAdapter.filter.filter(newText) { count ->
                        Log.d("FILTER", "Map Count: $count")
                    }
                }
                return true
            }

            // Returns true when there was no previous text and the new text is non-empty, or when
            // the previous text differs from the new one. For example, null to "" gives false,
            // null to "a" gives true, and "ab" to "ab" gives false.
            private fun doFilter(newText: String, previousText: String?): Boolean {
                return (previousText == null && newText.isNotEmpty()) || (previousText != null && previousText != newText)
            }
        })

        super.onPrepareOptionsMenu(menu)
    }

    /**
     * This method is called whenever an option item in the menu is selected.
     * All menu actions are handled here.
     *
     * @param item is the menu item that has been selected.
     *
     * @return Returns true if the action has been processed, else false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Find out which menu item has been selected
        if (item.itemId == R.id.assetsMenuMap) {
            // The map item toggles between the map and the list and reports the event as handled.
            loadMap(item)
            return true
        } else if (item.itemId == R.id.assetsMenuSearch) {
            // Opening the search switches to the all-assets list, so a query filters every asset.
            // It then slides the segmented bar out and fades the shadow over 100, hiding both when
            // their animations end. This case still returns the superclass result.
            switchToAllList()
            val segBtnBarHideAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.hide_slide_down)
            segBtnBarHideAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    requireView().findViewById<View>(R.id.segmentedButtonBar).setVisibility(View.GONE)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<View>(R.id.segmentedButtonBar).startAnimation(segBtnBarHideAnim)
            val shadowAnim = AlphaAnimation(1.0f, 0.0f)
            shadowAnim.setDuration(100L)
            shadowAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    requireView().findViewById<View>(R.id.shadow).setVisibility(View.GONE)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<View>(R.id.shadow).startAnimation(shadowAnim)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Installs the reference point toggle before swapping views. Each call sets a new listener,
     * replacing the one set before.
     */
    private fun loadMap(item: MenuItem?) {
        // Flips showingRefPoints, the button background and the overlay's isVisible together. Then
        // it toggles the markers and redraws the overlay when the map exists.
        requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).setOnClickListener {
            if (showingRefPoints) {
                requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).setBackgroundResource(R.drawable.off_background)
                showingRefPoints = false
                currentRPOverlay?.isVisible = false
            } else {
                requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).setBackgroundResource(R.drawable.on_background)
                showingRefPoints = true
                currentRPOverlay?.isVisible = true
            }
            currentRPOverlay?.toggleVisibilityOfMarkers()
            mMap?.let { currentRPOverlay?.draw(it) }
        }
        // The toggle is set up on every call, but the view swap is what the caller's menu item
        // reflects.
        animateMap(item)
    }

    /**
     * Swaps the map and the list depending on showingMap and sets the menu item's icon to the view
     * a further tap would show.
     */
    private fun animateMap(item: MenuItem?) {
        // Swap the map and the list
        if (showingMap) {
            // Map to list: the list layout is made visible first so its 250 slide-up can be seen.
            val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_up)
            animation.duration = 250
            requireView().findViewById<RelativeLayout>(R.id.listsLayout).visibility = View.VISIBLE
            item?.setIcon(R.drawable.ic_action_map)
            requireView().findViewById<RelativeLayout>(R.id.listsLayout).startAnimation(animation)
            showingMap = false
        } else {
            // List to map: the list layout is set to GONE when the 250 slide-down starts,
            // uncovering the map view beneath it.
            val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down)
            animation.duration = 250
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<RelativeLayout>(R.id.listsLayout).visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            item?.setIcon(R.drawable.ic_action_assets_listview)
            requireView().findViewById<RelativeLayout>(R.id.listsLayout).startAnimation(animation)
            showingMap = true
        }
    }

    /**
     * Uses the root view's window token, so the keyboard closes whichever field inside this view
     * holds it.
     */
    fun hideKeyboard() {
        val inputMethodManager = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().rootView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Opens the AssetProfileActivity when the asset is clicked in the list.
     *
     * @param position is the position of the item in the ListView that has been clicked
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The clicked asset is moved to the front of recentAssets by removing any equal entry and
        // then inserting it at index 0. The list is persisted before the profile opens.
        val assetModel = listAdapter.getItem(position)
        // If the recent set already contains clicked asset begin its storage from 0 position
        recentAssets.remove(assetModel)
        recentAssets.add(0, assetModel)
        storeAssets()
        requireActivity().startActivity<AssetProfileActivity>("asset" to assetModel)
    }

    /**
     * Writes the ids of recentAssets, newest first, together with the current client id and user
     * name. The next load uses them to check that the ids belong to the same login.
     */
    private fun storeAssets() {
        val sharedPreferences = app.sharedPreferencesFile
        // Only ids are stored. Loads resolve them again against app.fsUpdateList, so assets
        // missing there are dropped.
        val recentIds = recentAssets.map { it.id }
        try {
            // A null client id is written as -2, matching the default that onViewCreated reads.
            // The client id is narrowed with toInt, so a value outside the Int range is stored
            // truncated.
            val result = ObjectSerializer.serialize(ArrayList<Long>(recentIds))
            sharedPreferences.edit().putString("info.obvobex.startrackwebservices.recent_ids", result)
                    .putInt("info.obvobex.startrackwebservices.recent_client_id", (app.preferences.clientId ?: -2L).toInt())
                    .putString("info.obvobex.startrackwebservices.recent_user", app.preferences.userName).apply()
        } catch (e: IOException) {
            // If serializing fails, the stored ids are removed, so the next getRecentIds returns
            // an empty list.
            sharedPreferences.edit().remove("info.obvobex.startrackwebservices.recent_ids").apply()
        }
    }

    /**
     * Updates the recent assets lists and the adapter.
     *
     */
    suspend fun updateAssetsLists() {
        // Called from assetsUpdateReceiver inside assetsScope. It must run on the main thread
        // because it touches views, and only the preference read switches to Dispatchers.IO.
        val application = app
        // Enable changes in the fleets to be reflected within the displayed asset states
        fleetsById = application.preferences.fleets?.toFleetMap() ?: emptyMap()
        // The list's scroll offset is read before new data is set and put back afterwards when it
        // was above 0, so a data refresh does not jump the list.
        val scrollY = requireView().findViewById<ListView>(R.id.assetsListView).scrollY
        // The recent ids are read again on each update, and resolving them against the refreshed
        // asset list picks up the assets' new states.
        val tempRecentAssetsIds = withContext(Dispatchers.IO){getRecentIds(application.sharedPreferencesFile)}
        recentAssets = resolveAssets(tempRecentAssetsIds)
        updateListAdapter()

        // The offset is restored only when it was above 0.
        if (scrollY > 0) {
            requireView().findViewById<ListView>(R.id.assetsListView).scrollY = scrollY
        }
        // The map markers are updated only when there are assets, so an empty update leaves the
        // existing markers in place.
        if (application.fsUpdateList.isNotEmpty()){
            currentVehiclesOverlay.updateAssets(app.fsUpdateList)
        }
    }

    /**
     * Shows the data set that matches the segmented button state, with the current fleet map.
     */
    private fun updateListAdapter() {
        // Depends on inRecentMode, which switchToRecentList and switchToAllList keep in step with
        // the segmented buttons.
        if (inRecentMode) {
            listAdapter.setData(recentAssets, fleetsById)
        } else {
            listAdapter.setData(app.fsUpdateList, fleetsById)
        }
    }

    /**
     * Runs once the map has loaded. It installs the camera-idle handler, draws the assets,
     * requests a single camera fit and starts the first reference point load.
     */
    override fun onMapLoaded() {
        // Every camera stop recomputes the geofence only when the zoom changed. It then restarts a
        // 1500 delay before reloading reference points for the new visible region, and reopens the
        // selected info window.
        mMap?.setOnCameraIdleListener {
            // When cameraPosition is null, lastZoom falls back to 17.
            if (lastZoom != mMap?.cameraPosition?.zoom) {
                currentRPGeofence?.preCompute()
                lastZoom = mMap?.cameraPosition?.zoom ?: 17f
            }
            // Removing the pending task first means a run of camera moves triggers a single
            // reload, 1500 after the last stop.
            handler.removeCallbacks(executeRPTask)
            handler.postDelayed(executeRPTask, 1500)
            showBalloonIfNeeded()
        }
        // Asset markers are built here, and the resulting onOverlayReady uses requireCenterMap to
        // fit the camera to them.
        currentVehiclesOverlay.updateAssets(app.fsUpdateList)
        // Set before updateAssets reports back, so the first AssetsOverlay ready callback with
        // bounds fits the camera.
        requireCenterMap = true
        loadPoisToMap()
    }

    /**
     * Called by overlays once their data is ready. It applies per-type setup, then draws the
     * overlay, then clears stale reference point markers and taps a requested one, and finally
     * reopens the selected info window.
     */
    override fun onOverlayReady(overlay: DrawableMapOverlay) {


        when (overlay) {
            is AssetsOverlay -> {
                // A vehicle chosen before the map existed now gets its marker selected, so
                // showBalloonIfNeeded opens its info window below.
                if (currentVehicle != null) {
                    showingSelectedMarker = true
                    lastMarkerSelected = currentVehiclesOverlay.assetsMarkerMap[currentVehicle!!.id]
                    currentVehicle = null
                }
                if (requireCenterMap) {
                    val bounds = overlay.generateBounds()
                    if (bounds != null) {
                        // The flag is cleared before animating, so later asset updates do not move
                        // the camera again; with no assets yet, the first update that brings some
                        // fits them. Bounds are padded by 16 dp.
                        requireCenterMap = false
                        mMap?.animateCamera(bounds, requireActivity().dip(16))
                    }
                }

            }
            is RPMarkersOverlay -> {
                // The reference point toggle stays hidden until reference point markers are first
                // ready.
                requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).visibility = View.VISIBLE
            }
            is PlaceOverlay -> {
                // Removes the shape held in currentRPGeofence from the map before the ready
                // PlaceOverlay is drawn.
                currentRPGeofence?.removeFromMap()
            }
        }

        // Drawing happens only while the map exists. After onDestroyView, ready overlays are not
        // drawn.
        mMap?.let { overlay.draw(it) }
        if (overlay is RPMarkersOverlay) {
            // draw() has reused or added the markers, so the ones left over come off the map now.
            currentRPOverlay?.removeOldFromMap()
            // Set by loadPoisToMap when a search picked this reference point. Once its marker
            // exists it is clicked as if tapped, and the request is cleared so it fires only once.
            val refPoint = currentRPOverlay?.refPointIdToTap
            if ( refPoint != null){
                val marker = currentRPOverlay?.markersHashMap?.get(refPoint)
                currentRPOverlay?.refPointIdToTap = null
                if (marker != null){
                    onMarkerClick(marker)
                }
            }
        }
        showBalloonIfNeeded()
    }

    /**
     * Markers can be rebuilt when overlays redraw. This finds the current marker for the selected
     * snippet's id and reopens its info window, so the selection survives updates.
     */
    private fun showBalloonIfNeeded() {
        // Does nothing after a map click, which clears showingSelectedMarker.
        if (showingSelectedMarker) {
            val lastMarkerSelectedSnippet = lastMarkerSelected?.snippet
            when {
                // Snippets carry a type prefix and an id after the first "-". For example "v-42"
                // parses to id 42 and is looked up in assetsMarkerMap, while "rp-42" is looked up
                // among the reference points. The found marker replaces lastMarkerSelected.
                lastMarkerSelectedSnippet != null && lastMarkerSelectedSnippet.startsWith("v") -> {
                    // Vehicle marker part
                    val idString = lastMarkerSelectedSnippet.substring(lastMarkerSelectedSnippet.indexOf("-") + 1)
                    // Same id parsing as the vehicle branch.
                    val id = idString.toLong()
                    val curMarker = currentVehiclesOverlay.assetsMarkerMap[id]
                    curMarker?.let {
                        it.showInfoWindow()
                        lastMarkerSelected = it
                    }
                }
                lastMarkerSelectedSnippet != null && lastMarkerSelectedSnippet.startsWith("rp") -> {
                    // Reference point marker part
                    val idString = lastMarkerSelectedSnippet.substring(lastMarkerSelectedSnippet.indexOf("-") + 1)
                    val id = idString.toLong()
                    // The reference point is looked up by its parsed id, and its marker by that
                    // point's own id.
                    val currentRP = currentRPOverlay?.referencePointsHashMap?.get(id)
                    val curMarker = currentRP?.let { currentRPOverlay?.markersHashMap?.get(it.id) }
                    curMarker?.let {
                        it.showInfoWindow()
                        lastMarkerSelected = it
                    }
                }
            }
        }
    }

    /**
     * Handles marker taps from the map, from goToAsset and from onOverlayReady's pending tap. It
     * selects the marker, centers on it and, for reference points, loads the geofence.
     */
    override fun onMarkerClick(marker: CommonMarker): Boolean {
        // The previous reference point's geofence is removed before the selection changes, so at
        // most one geofence from a tap is on the map.
        if (lastMarkerSelected?.snippet?.startsWith("rp") == true) {
            currentRPGeofence?.removeFromMap()
        }
        lastMarkerSelected = marker
        showingSelectedMarker = true
        marker.showInfoWindow()
        // The camera keeps the current zoom but zooms in to at least 12.
        val currentZoom = getCurrentZoom(mMap)
        mMap?.animateCamera(marker.position, currentZoom, 500)
        val markerSnippet = marker.snippet
        // For a reference point snippet such as "rp-15", id 15 is parsed and its full details are
        // loaded to draw its shape through loadSinglePoi.
        if (markerSnippet != null && markerSnippet.startsWith("rp")) {
            val markerId = markerSnippet.substring(markerSnippet.indexOf("-") + 1).toLong()
            val rpRef = currentRPOverlay?.referencePointsHashMap?.get(markerId)
            rpRef?.let { loadSinglePoi(it) }
        }
        // Returning true marks the click as handled.
        return true
    }

    /**
     * Returns the current zoom for the map, will be at least 12
     * @return the zoom
     */
    private fun getCurrentZoom(map: Maps?, minimumZoom: Float = 12.0f): Float {
        // With no map or no camera position, the minimum is used. Otherwise the larger of the
        // camera zoom and the minimum is returned: zoom 8 gives 12, and zoom 15 gives 15.
        val cameraPosition = map?.cameraPosition
        val cameraZoom = if (cameraPosition != null) {
            cameraPosition.zoom
        } else {
            minimumZoom
        }
        return if (cameraZoom > minimumZoom) {
            cameraZoom
        } else {
            minimumZoom
        }
    }

    /**
     * Debounced place search triggered by the map search list.
     */
    override fun fetchPois(hint: String) {
        // Cancelling the previous job means only a hint that is not followed by another within 800
        // leads to a search.
        searchJob?.cancel()
        // The result is handled on the main thread after the fetch has run on Dispatchers.IO.
        searchJob = MainScope().launch {
            delay(800) // debounce while the user is typing
            val poisResult = withContext(Dispatchers.IO) {
                fetchPoisResult(this@AssetsFragment, hint)
            }
            // A null result leaves the places already shown in the list unchanged.
            poisResult?.let { pois ->
                val places = pois.map { PlaceModel(it) }
                mapListAdapter.setPlaces(places)
            }
        }
    }


    /**
     * Selecting an asset from the map search closes the results and the keyboard, then treats its
     * marker as tapped. Nothing is selected if the asset has no marker yet.
     */
    override fun goToAsset(assetId: Long) {
        val marker = currentVehiclesOverlay.assetsMarkerMap[assetId]
        //makes list invisible
        requireView().findViewById<FrameLayout>(R.id.mapSearchLayout).setVisibility(View.GONE)
        //hides the keyboard
        hideKeyboard()

        //on marker click
        if (marker != null) {
            onMarkerClick(marker)
        }
    }
    /**
     * Selecting a place closes the results and the keyboard. loadPoisFromSearch then moves the
     * camera and asks the reference point overlay to tap that place once it is drawn.
     */
    override fun goToPlace(placeId: Long) {
        //makes list invisible
        requireView().findViewById<FrameLayout>(R.id.mapSearchLayout).setVisibility(View.GONE)
        //hides the keyboard
        hideKeyboard()
        //load the place information
        loadPoisFromSearch(placeId)
    }

    /**
     * Opens a profile from a tapped info window, chosen by the marker snippet prefix: "v" opens
     * the asset profile and "rp" opens the place profile.
     */
    override fun onInfoWindowClick(marker: CommonMarker) {
        val markerSnippet = marker.snippet
        // The id after "-" is looked up in app.currentVehiclesData. Nothing happens if no asset
        // has that id.
        if (markerSnippet != null && markerSnippet.startsWith("v")) {
            val idString = markerSnippet.substring(markerSnippet.indexOf("-") + 1)
            val id = idString.toLong()
            // Unlike onItemClick, the asset comes from app.currentVehiclesData rather than from
            // the list adapter.
            val asset = app.currentVehiclesData[id]
            if (asset != null) {
                // Moves the asset to the front of the recent list, then opens its profile and
                // persists the list.
                if (recentAssets.contains(asset)) {
                    recentAssets.remove(asset)
                }
                recentAssets.add(0, asset)
                val intent = Intent(requireContext(), AssetProfileActivity::class.java)
                intent.putExtra("asset", asset)
                startActivity(intent)
                storeAssets()
            }
        } else if (markerSnippet != null && markerSnippet.startsWith("rp")) {
            // The place profile needs the loaded geofence, which comes from the marker's
            // loadSinglePoi. Until it has loaded, the tap does nothing.
            if (currentRPGeofence != null) {
                val intent = Intent(requireContext(), PlaceProfileActivity::class.java)
                intent.putExtra("place", currentRPGeofence?.place)
                startActivity(intent)
            }
        }
    }

    /**
     * Shows all assets in ListAdapter
     */
    internal fun switchToAllList() {
        // The segmented buttons' background and text colours are swapped so that the Name button
        // shows as selected.
        requireView().findViewById<TextView>(R.id.segBtnRecent).setBackgroundResource(R.drawable.segmented_btn_right_off)
        requireView().findViewById<TextView>(R.id.segBtnName).setBackgroundResource(R.drawable.segmented_btn_left_on)
        requireView().findViewById<TextView>(R.id.segBtnRecent).setTextColor(ContextCompat.getColor(requireContext(), R.color.stsa_white))
        requireView().findViewById<TextView>(R.id.segBtnName).setTextColor(ContextCompat.getColor(requireContext(), R.color.stsa_darkblue))
        // The full asset list is shown, and inRecentMode is cleared so later updates keep this
        // view.
        listAdapter.setData(app.fsUpdateList, fleetsById)
        // updateListAdapter reads this flag on later refreshes.
        inRecentMode = false
        // Handle empty view for recent assets view
        if (requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).visibility == View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).setVisibility(View.GONE)
        }
    }

    /**
     * Shows recently selected assets in the ListAdapter
     */
    internal fun switchToRecentList() {
        // The Recent button is marked as selected, and the stored recent list is shown with the
        // empty message when it has no entries.
        val application = app
        requireView().findViewById<TextView>(R.id.segBtnRecent).setBackgroundResource(R.drawable.segmented_btn_right_on)
        requireView().findViewById<TextView>(R.id.segBtnName).setBackgroundResource(R.drawable.segmented_btn_left_off)
        requireView().findViewById<TextView>(R.id.segBtnRecent).setTextColor(ContextCompat.getColor(application, R.color.stsa_darkblue))
        requireView().findViewById<TextView>(R.id.segBtnName).setTextColor(ContextCompat.getColor(application, R.color.stsa_white))
        // The recent list is shown, and inRecentMode is set so updates keep this view.
        listAdapter.setData(recentAssets, fleetsById)
        // updateListAdapter reads this flag on later refreshes.
        inRecentMode = true
        // Handle empty view for recent assets view
        if (recentAssets.isEmpty() && requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).visibility != View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).setVisibility(View.VISIBLE)
        }
    }

    /**
     * The address button of a list row shows that vehicle on the map.
     */
    override fun onAddressClick(vehicle: AssetModel) {
        // Without a map yet, the vehicle is remembered. onMapReady moves the camera to it and
        // onOverlayReady selects its marker, while loadMap swaps the map into view.
        if (mMap == null) {
            currentVehicle = vehicle
            loadMap(menu?.findItem(R.id.assetsMenuMap))
        } else {
            // With a map, the vehicle's marker is selected directly when it exists, and the camera
            // goes to the vehicle's position at zoom 17.
            val marker = currentVehiclesOverlay.assetsMarkerMap[vehicle.id]
            if (marker != null) {
                lastMarkerSelected = marker
                showingSelectedMarker = true
                marker.showInfoWindow()
            }
            val latLng = LatLng(vehicle.latitude, vehicle.longitude)
            mMap?.animateCamera(latLng, 17f)

            // animateMap toggles between the views, so this brings the map forward from the list.
            animateMap(menu?.findItem(R.id.assetsMenuMap))
        }
    }

    /**
     * Loads reference points for the visible region and hands them to the reference point overlay.
     * When poiToFocus is given, that point's marker is tapped once drawn.
     */
    private fun loadPoisToMap(poiToFocus: ReferencePoint? = null) {
        val application = app
        // The near-left and far-right corners of the visible region are the query box. Without a
        // map or projection, both fall back to LatLng(0.0, 0.0).
        val southwest = mMap?.projection?.visibleRegion?.nearLeft ?: LatLng(0.0, 0.0)
        val northeast = mMap?.projection?.visibleRegion?.farRight ?: LatLng(0.0, 0.0)
        // The visible region is read on the main thread before launching. Only the load itself
        // runs on Dispatchers.IO.
        poisScope.launch {
            val rps = withContext(Dispatchers.IO) { loadPoisResult(application, southwest, northeast, poiToFocus) }
            // A null result leaves the overlay and the info window adapter unchanged.
            if (rps != null) {
                // The overlay is created on the first result. Later loads only replace its points,
                // and the info window adapter gets each loaded set.
                if (currentRPOverlay == null) {
                    // The overlay is built with the other two corners of the visible region and
                    // the shared handler. It reports to this fragment through onOverlayReady.
                    currentRPOverlay = RPMarkersOverlay(application,
                                                        mMap?.projection?.visibleRegion?.farLeft,
                                                        mMap?.projection?.visibleRegion?.nearRight,
                                                        handler,
                                                        this@AssetsFragment, rps)
                } else {
                    currentRPOverlay?.setReferencePoints(rps)
                }
                // The info window adapter receives the same reference points, keyed by id.
                infoWindowAdapter.setReferencePoints(rps.toLongSparseArray())
                // onOverlayReady reads this after drawing and clicks the marker for that id.
                if (poiToFocus != null) {
                    currentRPOverlay?.refPointIdToTap = poiToFocus.id
                }
                // Precomputing the overlay leads to its onOverlayReady callback, where it is
                // drawn.
                currentRPOverlay?.preCompute()
            }
        }
    }

    /**
     * Fetches a reference point's full details, and completes the point's shape before building a
     * PlaceOverlay for it.
     */
    private fun loadSinglePoi(refPoint: ReferencePoint) {
        // The load runs on Dispatchers.IO, and the result is used back on the main thread.
        singlePoiScope.launch {
            val ref = withContext(Dispatchers.IO) { loadSinglePoiResult(this@AssetsFragment, refPoint) }
            val map = mMap
            // A missing result or a map that is already gone shows the error toast instead.
            if (ref != null && map != null) {
                // The shape is chosen in order: the fetched vertices when there are any, then a
                // radius above 0.0, and otherwise a radius of 5.0.
                if (ref.vertices!=null && !ref.vertices!!.isEmpty()) {
                    //normal reference point with polygon
                    refPoint.vertices = ref.vertices
                } else if (ref.radius > 0.0) {
                    //reference point with radius
                    refPoint.radius = ref.radius
                } else {
                    //fall back to a default radius
                    refPoint.radius = 5.0
                }
                // The completed point becomes a place, and its overlay reports back through
                // onOverlayReady to be drawn.
                val placeMarker = PlaceModel(refPoint)
                // The new overlay replaces currentRPGeofence, which onInfoWindowClick then uses to
                // open the place profile.
                currentRPGeofence = PlaceOverlay(requireContext(), placeMarker).setCallback(this@AssetsFragment).preCompute() as PlaceOverlay
            } else {
                // Shown whenever the load returned nothing or mMap is null at that point.
                Toast.makeText(requireActivity(), R.string.error_loading_poi, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A tap on empty map clears the selection, so showBalloonIfNeeded stops reopening info
     * windows, and removes the geofence.
     */
    override fun onMapClick(latLng: LatLng) {
        // Clearing this stops showBalloonIfNeeded from reopening an info window.
        showingSelectedMarker = false
        lastMarkerSelected = null
        currentRPGeofence?.removeFromMap()
        currentRPGeofence = null
    }

    override fun onDestroyView() {
        // The view-bound scopes' work is cancelled so its results do not reach a destroyed view;
        // the scopes stay usable for the view the pager creates again. The geofence's compute
        // thread is interrupted if it is still running.
        assetsScope.coroutineContext.cancelChildren()
        poisScope.coroutineContext.cancelChildren()
        poisFromSearchScope.coroutineContext.cancelChildren()
        singlePoiScope.coroutineContext.cancelChildren()
        val computeThread = currentRPGeofence?.computeThread
        if (computeThread?.isAlive == true) {
            computeThread.interrupt()
        }
        // The map and the markers and shapes on it go with the view; the next view's map gets its own.
        // The map view is ended here, while the view still exists (it is gone by onDestroy).
        requireView().findViewById<HuaweiGoogleMapView>(R.id.mapView).onDestroy()
        mMap = null
        currentRPOverlay = null
        currentRPGeofence = null
        super.onDestroyView()
    }

    /**
     * Loads a place chosen in the map search, centers the camera on it and reloads reference
     * points so that it gets tapped.
     */
    private fun loadPoisFromSearch(poiId: Long) {
        // The fetch runs on Dispatchers.IO, and the camera work runs on the main thread.
        poisFromSearchScope.launch {
            val poi = withContext(Dispatchers.IO) { loadPoisFromSearchResult(this@AssetsFragment, poiId) }
            // A null result leaves the camera and the markers unchanged.
            if (poi!=null) {
                val selectedPoi = LatLng(poi.latitude, poi.longitude)
                // The camera is moved without animation so that loadPoisToMap can read the new
                // visible region right away.
                mMap?.moveCamera(selectedPoi)
                // Passing the place makes loadPoisToMap set refPointIdToTap, and onOverlayReady
                // then clicks that marker after drawing.
                loadPoisToMap(poi)
            }
        }
    }

    /**
     * Receives the map from the map view. It stores the map, registers this fragment as its
     * callbacks and applies the stored map type and traffic setting.
     */
    override fun onMapReady(maps: Maps) {
        mMap = maps

        val applicationContext = app

        // The my-location layer and button are enabled only when location permission has been
        // granted.
        if (PermissionUtils.hasLocationPermission(requireContext())) {
            maps.setMyLocationEnabled(true)
            maps.setMyLocationButtonEnabled(true)
        }
        // Various options for the map
        maps.setInfoWindowAdapter(infoWindowAdapter)
        // This fragment handles load, marker click, info window click and map click events.
        maps.setOnMapLoadedCallback(this)
        maps.setOnMarkerClickListener(this)
        maps.setOnInfoWindowClickListener(this)
        maps.setOnMapClickListener(this)
        // The map type and traffic setting come from the stored settings, the same values
        // mapSettingsChangedBroadcastReceiver applies later.
        maps.setMapType(applicationContext.storedMapType.toMapsKitMapType())
        maps.setTrafficEnabled(applicationContext.trafficEnabled)
        maps.setCompassEnabled(true)
        maps.setRotateGesturesEnabled(true)
        maps.setScrollGesturesEnabled(true)
        maps.setTiltGesturesEnabled(true)
        maps.setZoomControlsEnabled(false)
        maps.setZoomGesturesEnabled(true)

        // Focus on the vehicle that was selected before the map was ready
        if (currentVehicle != null) {
            // Centers on a vehicle whose address was tapped before the map was ready, at zoom 17,
            // the same zoom onAddressClick uses when a map already exists.
            maps.moveCamera(LatLng(currentVehicle!!.latitude, currentVehicle!!.longitude), 17f)
        }
    }

    /**
     * Listens for the UPDATE_VIEWS broadcast while the fragment is resumed and refreshes the lists
     * and the vehicle markers.
     */
    private val assetsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val application = context.applicationContext as StartrackApp
            // Updates are ignored until the preferences hold fleets, which updateAssetsLists turns
            // into fleetsById.
            if (application.preferences.fleets != null) {
                // Launched in assetsScope, so onDestroyView cancels an update that is still
                // running.
                assetsScope.launch {
                    updateAssetsLists()
                }
            }
        }
    }

    /**
     * This broadcastReceiver handles changes in the settings related to traffic
     * information display and map type settings.
     *
     */
    private val mapSettingsChangedBroadcastReceiver = object : BroadcastReceiver() {
        // Reads the stored map type and traffic setting again and applies them. While mMap is null
        // the safe calls make this do nothing.
        override fun onReceive(context: Context, intent: Intent) {
            // Update layers of the map: standard, satellite, terrain, hybrid
            // Only update the map when it is actually loaded.
            val mapType = app.storedMapType.toMapsKitMapType()
            Log.v("AssetsFragment", "mapSettingsChangedBroadcastReceiver: $mapType")
            // Read from the same stored setting that onMapReady applies.
            val enableTraffic = app.trafficEnabled
            // change type of map
            mMap?.setMapType(mapType)
            // change traffic display
            mMap?.setTrafficEnabled(enableTraffic)
        }
    }

    /**
     * A single instance is kept, so handler.removeCallbacks in the camera idle listener can cancel
     * the pending reload before posting it again.
     */
    private var executeRPTask = kotlinx.coroutines.Runnable {
        loadPoisToMap()
    }
}
