/*
 * Shows the user's places and their groups on one screen with a two-button switch, and runs the
 * server requests that search, edit, move and delete places and create, rename, recolour and
 * delete groups. Groups come from the app-wide cache on StartrackApp: the fragment copies it into
 * groupsList, hands that copy to the groups adapter, and writes server changes back to the cache
 * as well as the copy. Each request launches on its own Main-bound scope, makes the network call
 * in an IO context, then updates views, toasts or the shared progressDialog back on Main.
 * listShown and searchInProgress together decide which of the list, group and empty-state views
 * are visible, and listShown also decides whether the options menu with the search box is
 * inflated. onDestroyView cancels the children of every request Job before the views go away.
 */
package info.obvobex.startrackwebservices.fragments

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.GridView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog

import info.obvobex.startrackwebservices.CreateReferencePointActivity
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.ColorPickerAdapter
import info.obvobex.startrackwebservices.adapters.PlacesListAdapter
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAssetsList
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.PlaceModel

import kotlinx.android.synthetic.main.change_color_dialog.view.gridView
import kotlinx.android.synthetic.main.create_geofence_group.view.btnColor
import kotlinx.android.synthetic.main.create_geofence_group.view.edtName
import kotlinx.android.synthetic.main.create_geofence_group.view.imgColor
import kotlinx.android.synthetic.main.geofence_groups_bottom_sheet.view.changeColorLayout
import kotlinx.android.synthetic.main.geofence_groups_bottom_sheet.view.changeNameLayout
import kotlinx.android.synthetic.main.geofence_groups_bottom_sheet.view.deleteLayout
import kotlinx.android.synthetic.main.geofence_groups_bottom_sheet.view.title
import kotlinx.android.synthetic.main.geofences_bottom_sheet.view.moveLayout
import kotlinx.android.synthetic.main.places_list_layout.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/**
 * The fragment is its own listener for the segmented buttons, the place rows and the group rows,
 * so both adapters are built with this and call back into the methods below.
 */
class PlacesFragment : Fragment(), UpdateableFromAssetsList, View.OnClickListener, PlacesListAdapter.PlaceClickListener,
    PoiGroupsAdapter.PoiGroupClickedListener, PoiGroupsAdapter.PoiGroupMoreListener {

    /**
     * List shown
     */
    private enum class ListType {
        /**
         * POIS shows placesListView and inflates the search menu; GROUPS shows groupLayout and
         * inflates no menu at all.
         */
        POIS, GROUPS
    }

    /**
     * True while the search box holds non-blank text; while it is, the segmented buttons leave the
     * list views alone so the search results or the spinner stay on screen.
     */
    private var searchInProgress = false
    /**
     * The pending or running search, kept so that each new keystroke and a cleared query can
     * cancel it.
     */
    private var searchJob: Job? = null

    private val getPoiListTask = Job()
    private val getPoiGroupsTask = Job()
    private val updatePoiGroupNameTask = Job()
    private val updatePoiGroupColorTask = Job()
    private val editPoiTask = Job()
    private val deletePoiTask = Job()
    private val createPoiGroupTask = Job()
    private val deletePoiGroupTask = Job()
    /**
     * Each kind of request has its own Job, so the requests of all of them can be cancelled together
     * in onDestroyView. Every scope runs on Main so the UI updates after withContext(IO) need no
     * extra switch.
     */
    private val getPoiListScope = CoroutineScope(Dispatchers.Main + getPoiListTask)
    private val getPoiGroupsScope = CoroutineScope(Dispatchers.Main + getPoiGroupsTask)
    private val updatePoiGroupNameScope = CoroutineScope(Dispatchers.Main + updatePoiGroupNameTask)
    private val updatePoiGroupColorScope = CoroutineScope(Dispatchers.Main + updatePoiGroupColorTask)
    private val editPoiScope = CoroutineScope(Dispatchers.Main + editPoiTask)
    private val deletePoiScope = CoroutineScope(Dispatchers.Main + deletePoiTask)
    private val createPoiGroupScope = CoroutineScope(Dispatchers.Main + createPoiGroupTask)
    private val deletePoiGroupScope = CoroutineScope(Dispatchers.Main + deletePoiGroupTask)

    /**
     * One dialog shared by every request: each request closes any dialog still showing before
     * opening its own, indeterminate and not cancelable, and closes it when its result arrives.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * The fragment's copy of the app's group cache; the groups adapter, the duplicate-name check
     * and the empty-state checks read this list, and every change rebuilds it from the cache or
     * the server reply.
     */
    private val groupsList = mutableListOf<GeofenceGroup>()

    /**
     * Decides which tab the segmented buttons highlight, which views the search and refresh paths
     * restore, and whether onCreateOptionsMenu inflates the search menu.
     */
    private var listShown = ListType.POIS

    /**
     * ARGB colour picked in the new-group dialog; it is reset to the palette's first colour each
     * time that dialog opens and is turned into a #RRGGBB string only when the group is created.
     */
    private var newColor = 0

    private val poisAdapter = PlacesListAdapter(true, this)

    /**
     * The groups adapter gets this fragment as both its row-click listener and its more-button
     * listener.
     */
    private val poiGroupsAdapter = PoiGroupsAdapter(true, this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Asks for the options-menu callbacks, which add the search box and handle the new-place
        // item.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val app = requireContext().applicationContext as StartrackApp
        // The copy is taken before the view exists, so onViewCreated hands the adapter whatever
        // the cache held at that moment; a later getPoiGroups replaces it.
        groupsList.clear()
        groupsList.addAll(app.geofenceGroups)
        return inflater.inflate(R.layout.places_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireContext().applicationContext as StartrackApp
        // Starts from the assets list held by the app; updateAssetsList hands the adapter a newer
        // list when the host passes one.
        poisAdapter.setArray(app.fsUpdateList)
        poiGroupsAdapter.setGroupsPermission(app.preferences.poiGroupsPermission)
        poiGroupsAdapter.setData(groupsList)

        placesListView.adapter = poisAdapter
        groupsListView.adapter = poiGroupsAdapter

        segBtnGeofences.setOnClickListener(this)
        segBtnGroups.setOnClickListener(this)

        // Pull-to-refresh re-reads the groups from the server; getPoiGroups stops the spinner
        // whether or not the call succeeds.
        swipeRefreshLayoutGroupsList.setOnRefreshListener { getPoiGroups() }
        // Nothing else loads the app's group cache, which names the places' groups here and in the place screens.
        if (app.geofenceGroups.isEmpty()) getPoiGroups()

        fab_new_poi_group.setOnClickListener {
            // Geofence group creation
            showNewPoiGroupDialog()
        }

    }

    /**
     * Show a dialog for the user to define the new group
     * Name and color
     */
    private fun showNewPoiGroupDialog() {
        @SuppressLint("InflateParams")
        val dialogView = View.inflate(requireContext(), R.layout.create_geofence_group, null)

        // The dialog always opens on the palette's first colour, whatever was chosen the previous
        // time.
        val colors = resources.getIntArray(R.array.geofence_groups_colors)
        newColor = colors[0]
        dialogView.imgColor.setColorFilter(newColor)

        val onClickListener = View.OnClickListener {
            // Show a color picker dialog
            @SuppressLint("InflateParams")
            val v = View.inflate(requireContext(), R.layout.change_color_dialog, null)
            val gv = v.findViewById<GridView>(R.id.gridView)
            // The picker marks the current colour by its #RRGGBB text: an ARGB value such as
            // 0xFF2196F3 is masked to 0x2196F3 and formatted as #2196F3.
            gv.adapter = ColorPickerAdapter(requireContext(), colors, String.format("#%06X", 0xFFFFFF and newColor))
            val d = AlertDialog.Builder(requireContext()).setTitle(R.string.select_color).setView(v)
                .setNeutralButton(R.string.cancel, null).create()
            // Picking a colour takes effect at once: newColor and the preview swatch change and
            // the picker closes, with no confirm step.
            gv.setOnItemClickListener { _, _, position, _ ->
                (gv.adapter as ColorPickerAdapter).setSelected(position)
                newColor = ((gv.adapter as ColorPickerAdapter).selectedColor)
                dialogView.imgColor.setColorFilter(newColor)
                d.dismiss()
            }
            d.show()
        }
        // The button and the preview swatch both open the same picker.
        dialogView.btnColor.setOnClickListener(onClickListener)
        dialogView.imgColor.setOnClickListener(onClickListener)

        // The positive button gets an empty listener here and its real one after show, because the
        // default one would close the dialog even when the name is rejected; getButton only
        // returns the button once the dialog is shown.
        val d = AlertDialog.Builder(requireContext()).setTitle(R.string.create_geofence_group).setView(dialogView)
            .setPositiveButton(R.string.ok) { _, _ -> }.setNeutralButton(R.string.cancel, null).create()
        d.show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialogView.edtName.error = null
            val name = dialogView.edtName.text.toString().trim()
            // Names are compared after trimming and with case kept, so Home and home can coexist,
            // while Home typed with a trailing space counts as a duplicate of Home.
            if (groupsList.firstOrNull { it.name.trim() == name } != null) {
                dialogView.edtName.error = getString(R.string.duplicated_name)
                return@setOnClickListener
            }
            // A blank name only shows a toast and keeps the dialog open; this test runs after the
            // duplicate test.
            if (name.isBlank()) {
                Toast.makeText(requireContext(), R.string.write_a_name, Toast.LENGTH_LONG).show()
            } else {
                d.dismiss()
                // Same #RRGGBB form the picker uses, with the alpha byte dropped before the colour
                // is sent.
                val color = String.format("#%06X", 0xFFFFFF and newColor)
                createPoiGroup(name, color)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only the places tab gets a menu; switching tabs calls invalidateOptionsMenu, which runs
        // this again and so adds or drops the whole menu.
        if (listShown == ListType.POIS) {
            inflater.inflate(R.menu.places_geofences_menu, menu)

            val searchView = menu.findItem(R.id.placesMenuSearch).actionView as SearchView
            // Each rebuild starts with the search box collapsed.
            searchView.isIconified = true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /** The new-place item opens CreateReferencePointActivity, on the fleet's first asset when there is one. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item goes to the default handling.
        if (item.itemId != R.id.placesMenuNew) return super.onOptionsItemSelected(item)
        val app = requireContext().applicationContext as StartrackApp
        val intent = Intent(requireContext(), CreateReferencePointActivity::class.java)
        // The position extra is set only when the assets list has an entry; otherwise the activity
        // starts without one.
        app.fsUpdateList.firstOrNull()?.let { intent.putExtra("position", LatLng(it.latitude, it.longitude)) }
        startActivity(intent)
        return true
    }

    /**
     * Runs before the menu is shown; the safe cast leaves searchView null in the groups tab, where
     * no menu was inflated, so the query listener is attached only in the places tab.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val app = requireContext().applicationContext as StartrackApp

        val searchManager = app.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchView = menu.findItem(R.id.placesMenuSearch)?.actionView as? SearchView
        searchView?.apply {
            // Links the box to the searchable configuration of the host activity.
            setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves the submit to SearchView's default handling once the
                // keyboard is hidden.
                override fun onQueryTextSubmit(query: String): Boolean {
                    hideKeyboard()
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // A blank query ends the search: the adapter's search results are cleared and
                    // the views of whichever tab is selected come back.
                    if (newText.isBlank()) {
                        searchInProgress = false
                        // A search still waiting out its pause would bring its results back.
                        searchJob?.cancel()
                        poisAdapter.setReferencePointArray(null)
                        if (listShown == ListType.POIS) {
                            placesListView.visibility = View.VISIBLE
                            groupLayout.visibility = View.GONE
                        } else if (listShown == ListType.GROUPS) {
                            groupLayout.visibility = View.VISIBLE
                            placesListView.visibility = View.GONE
                            noGeofenceGroupsLayout.visibility = if (groupsList.isEmpty())
                                View.VISIBLE else View.GONE
                        }
                        loadingPlacesProgress.visibility = View.GONE
                        noPlacesFoundLayout.visibility = View.GONE
                    } else {
                        // Each non-blank change restarts the pause in getPoiList, so typing
                        // several characters quickly sends one request, for the final text.
                        searchInProgress = true
                        noPlacesFoundLayout.visibility = View.GONE
                        noGeofenceGroupsLayout.visibility = View.GONE
                        getPoiList(newText)
                    }
                    return false
                }
            })
        }
        super.onPrepareOptionsMenu(menu)
    }

    private fun hideKeyboard() {
        val app = requireContext().applicationContext as StartrackApp
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With HIDE_NOT_ALWAYS a keyboard the user opened explicitly stays open.
        imm.hideSoftInputFromWindow(placesListView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Called by the host with a fresh assets list; only the place adapter is given it.
     */
    override fun updateAssetsList(assets: ArrayList<AssetModel>) {
        poisAdapter.setArray(assets)
    }

    /**
     * This stops every running request so no coroutine touches the views after they are destroyed,
     * and closes the progress dialog they would have closed. The Jobs themselves stay active, so a
     * view made again for this fragment can start requests.
     */
    override fun onDestroyView() {
        getPoiListTask.cancelChildren()
        getPoiGroupsTask.cancelChildren()
        updatePoiGroupNameTask.cancelChildren()
        updatePoiGroupColorTask.cancelChildren()
        editPoiTask.cancelChildren()
        deletePoiTask.cancelChildren()
        createPoiGroupTask.cancelChildren()
        deletePoiGroupTask.cancelChildren()
        progressDialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Tapping the tab that is already shown does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.segBtnGeofences -> if (listShown != ListType.POIS) {
                listShown = ListType.POIS
                updateSegmentedButton()
                // During a search the result area is left as it is; the tab change shows up once
                // the query is cleared, when onQueryTextChange restores this tab's views.
                if (!searchInProgress) {
                    placesListView.visibility = View.VISIBLE
                    groupLayout.visibility = View.GONE
                    noGeofenceGroupsLayout.visibility = View.GONE
                }
                requireActivity().invalidateOptionsMenu() // To show the SearchBar
            }
            R.id.segBtnGroups -> if (listShown != ListType.GROUPS) {
                listShown = ListType.GROUPS
                updateSegmentedButton()
                if (!searchInProgress) {
                    placesListView.visibility = View.GONE
                    groupLayout.visibility = View.VISIBLE
                }
                // The empty-groups notice follows groupsList here even while a search is running.
                noGeofenceGroupsLayout.visibility = if (groupsList.isEmpty()) View.VISIBLE else View.GONE
                requireActivity().invalidateOptionsMenu() // To hide the SearchBar
            }
        }
    }

    /**
     * Highlights the chosen tab with v3_darkblue text on its on drawable, and the other tab with
     * white text on its off drawable.
     */
    private fun updateSegmentedButton() {
        val onColor = ContextCompat.getColor(requireContext(), R.color.v3_darkblue)
        val offColor = ContextCompat.getColor(requireContext(), R.color.white)
        if (listShown == ListType.POIS) {
            segBtnGeofences.setTextColor(onColor)
            segBtnGeofences.setBackgroundResource(R.drawable.segmented_btn_left_on)
            segBtnGroups.setTextColor(offColor)
            segBtnGroups.setBackgroundResource(R.drawable.segmented_btn_right_off)
        } else if (listShown == ListType.GROUPS) {
            segBtnGeofences.setTextColor(offColor)
            segBtnGeofences.setBackgroundResource(R.drawable.segmented_btn_left_off)
            segBtnGroups.setTextColor(onColor)
            segBtnGroups.setBackgroundResource(R.drawable.segmented_btn_right_on)
        }
    }

    /**
     * Hides both lists and shows the spinner at once, then waits out a pause before asking the
     * server.
     */
    private fun getPoiList(query: String) {
        placesListView.visibility = View.GONE
        groupLayout.visibility = View.GONE
        loadingPlacesProgress.visibility = View.VISIBLE
        // Cancelling the previous search here makes the newest query the only one that can still
        // fill the list.
        searchJob?.cancel()
        searchJob = getPoiListScope.launch {
            // A job cancelled during this pause never sends its request: typing a, then b 300 ms
            // later, cancels the a job, and only ab is sent, 800 ms after the b.
            delay(800) // Wait 0.8 seconds before making the request
            val pois = getPoiListResult(query)
            // The not-found notice shows only for a non-null empty list; a null result leaves the
            // notice hidden and is still passed to the adapter.
            noPlacesFoundLayout.visibility = if (pois != null && pois.isEmpty()) View.VISIBLE else View.GONE
            poisAdapter.setReferencePointArray(pois)
            placesListView.visibility = View.VISIBLE
            loadingPlacesProgress.visibility = View.GONE
        }
    }

    /**
     * Runs the search call off the main thread and returns its result, list or null, as it came.
     */
    private suspend fun getPoiListResult(query: String) = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        return@withContext app.api.getReferencePointsSearch(query)
    }

    /**
     * On success the reply replaces the app cache and the local copy, and the place adapter
     * redraws so its rows pick up the new group names; on a null reply the old groups stay.
     */
    private fun getPoiGroups() {
        getPoiGroupsScope.launch {
            val app = requireContext().applicationContext as StartrackApp
            val list = withContext(Dispatchers.IO) { return@withContext app.api.getGeofenceGroups() }
            swipeRefreshLayoutGroupsList.isRefreshing = false
            if (list != null) {
                app.geofenceGroups = list
                groupsList.clear()
                groupsList.addAll(list)
                poiGroupsAdapter.setData(groupsList)
                // The place rows name their group from the cache.
                poisAdapter.notifyDataSetChanged()
            }
            // The empty-groups notice is updated only while the groups tab is shown, and a null
            // reply counts as empty here.
            if (listShown == ListType.GROUPS) {
                noGeofenceGroupsLayout.visibility = if ((list == null) || list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The group keeps its old name until the server answers true; only then is the object renamed
     * and the list redrawn.
     */
    private fun updatePoiGroupName(group: GeofenceGroup, newName: String) {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(requireContext(), null, getString(R.string.updating_group), true, false)
        updatePoiGroupNameScope.launch {
            val result = withContext(Dispatchers.IO) { updatePoiGroupNameResult(group, newName) }
            progressDialog?.dismiss()
            // Comparing with true also treats a null reply as a failure, which shows the toast.
            if (result == true) {
                group.name = newName
                groupsListView.adapter?.notifyDataSetChanged()
            } else Toast.makeText(requireContext(), R.string.error_group_update, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The name travels as Base64 of its UTF-8 bytes with no line breaks, so abc is sent as YWJj,
     * and the colour argument is null.
     */
    private suspend fun updatePoiGroupNameResult(group: GeofenceGroup, newName: String) = withContext(
        Dispatchers.IO
    ) {
        val app = requireContext().applicationContext as StartrackApp
        return@withContext app.api.updateGeofenceGroup(
            group.id, Base64.encodeToString(
                newName.toByteArray(
                    charset =
                    Charsets.UTF_8
                ), Base64.NO_WRAP
            ), null
        )
    }

    private fun updatePoiGroupColor(group: GeofenceGroup, color: Int) {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(requireContext(), null, getString(R.string.updating_group), true, false)
        updatePoiGroupColorScope.launch { updatePoiGroupColorCoroutine(color, group) }
    }

    /**
     * Formats the colour once and uses the same string both for the request and, on success, for
     * the group, so 0xFF4CAF50 is sent and stored as #4CAF50.
     */
    private suspend fun updatePoiGroupColorCoroutine(color: Int, group: GeofenceGroup) {
        val hexColor = String.format("#%06X", 0xFFFFFF and color)
        val result = withContext(Dispatchers.IO) { updatePoiGroupColorResult(group, hexColor) }
        progressDialog?.dismiss()
        if (result == true) {
            group.color = hexColor
            groupsListView.adapter?.notifyDataSetChanged()
        } else Toast.makeText(requireContext(), R.string.error_group_update, Toast.LENGTH_LONG).show()
    }

    /**
     * Sends only the colour; the name argument is null.
     */
    private suspend fun updatePoiGroupColorResult(group: GeofenceGroup, color: String) = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        return@withContext app.api.updateGeofenceGroup(group.id, null, color)
    }

    /**
     * Moves a place to another group; the local groupID changes only after the server answers
     * true, and the place list then redraws to show the new group.
     */
    fun editPlace(placeModel: PlaceModel, groupID: Long) {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(requireContext(), null, getString(R.string.editing_place), true, false)
        editPoiScope.launch {
            val result = withContext(Dispatchers.IO) { editPlaceResult(placeModel, groupID) }
            progressDialog?.dismiss()
            if (result == true) {
                placeModel.groupID = groupID
                poisAdapter.notifyDataSetChanged()
            } else Toast.makeText(requireContext(), R.string.errorEditingPlace, Toast.LENGTH_LONG).show()
        }
    }

    private suspend fun editPlaceResult(placeModel: PlaceModel, groupID: Long) = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        // The update sends every field: a place known only from the fleet update is loaded first.
        if (!placeModel.isInfoLoaded) placeModel.setInfo(app.api.getReferencePoint(placeModel.id.toString()) ?: return@withContext null)
        // Reached only with the details loaded; a failed lookup above has already returned null,
        // which editPlace reports with an error toast.
        return@withContext app.api.updatePlace(placeModel.id, placeModel.name, placeModel.contact, placeModel.isUseAsAddress, groupID)
    }

    /**
     * The row leaves the adapter only after the server confirms; any other reply keeps it and
     * shows a toast.
     */
    private fun deletePlace(placeModel: PlaceModel) {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(requireContext(), null, getString(R.string.editing_place), true, false)
        deletePoiScope.launch {
            val result = withContext(Dispatchers.IO) { deletePlaceResult(placeModel) }
            progressDialog?.dismiss()
            if (result == true) {
                poisAdapter.remove(placeModel)
            } else {
                Toast.makeText(requireContext(), R.string.error_deleting_place, Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun deletePlaceResult(placeModel: PlaceModel) = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        return@withContext app.api.deletePlace(placeModel.id)
    }

    /**
     * Unlike the other requests, this one closes the progress dialog only after the lists are
     * updated or the toast is shown.
     */
    private fun createPoiGroup(name: String, color: String) {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(
            requireContext(),
            null,
            getString(R.string.creating_geofence_group),
            true,
            false
        )
        createPoiGroupScope.launch {
            val app = requireContext().applicationContext as StartrackApp
            val group = withContext(Dispatchers.IO) { createPoiGroupResult(app, name, color) }
            if (group != null) {
                // The new group joins the app cache, which is then sorted by name ignoring case,
                // as in alpha, Beta, gamma; the local list and the adapter are rebuilt from it.
                app.geofenceGroups.add(group)
                app.geofenceGroups.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name, true) })
                groupsList.clear()
                groupsList.addAll(app.geofenceGroups)
                poiGroupsAdapter.setData(groupsList)
                // Hidden unconditionally, since the list now holds at least one group.
                noGeofenceGroupsLayout.visibility = View.GONE
            } else {
                Toast.makeText(requireContext(), R.string.error_creating_geofence_group, Toast.LENGTH_LONG).show()
            }
            progressDialog?.dismiss()
        }
    }

    private suspend fun createPoiGroupResult(app: StartrackApp, name: String, color: String) = withContext(
        Dispatchers.IO
    ) {
        // Same Base64 name encoding as a rename, with the #RRGGBB colour sent as plain text; the
        // reply is the created group or null.
        return@withContext app.api.createGeofenceGroup(
            Base64.encodeToString(
                name.toByteArray(
                    charset = Charsets.UTF_8
                ), Base64.NO_WRAP
            ), color
        )
    }

    /**
     * Reached only from onMoreClicked, and only for groups whose place count is zero.
     */
    private fun deletePoiGroup(group: GeofenceGroup) {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(
            requireContext(),
            null,
            getString(R.string.deleting_geofence_group),
            true,
            false
        )
        deletePoiGroupScope.launch {
            val app = requireContext().applicationContext as StartrackApp
            val result = withContext(Dispatchers.IO) { deletePoiGroupResult(app, group) }
            progressDialog?.dismiss()
            if (result == true) {
                // The deleted group is removed from the cache and then the list is rebuilt from
                // the cache.
                app.geofenceGroups.remove(group)
                groupsList.clear()
                groupsList.addAll(app.geofenceGroups)
                app.geofenceGroups.sortBy { it.name }
                poiGroupsAdapter.setData(groupsList)

                // The notice is only ever shown here, never hidden, since a delete can only shrink
                // the list.
                if (groupsList.isEmpty() && listShown == ListType.GROUPS) noGeofenceGroupsLayout.visibility =
                    View.VISIBLE
            } else {
                Toast.makeText(requireContext(), R.string.error_deleting_geofence_group, Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun deletePoiGroupResult(app: StartrackApp, group: GeofenceGroup) = withContext(Dispatchers.IO) {
        return@withContext app.api.deleteGeofenceGroup(group.id)
    }

    /**
     * Opens a PlaceProfileActivity to analyse the selected place
     */
    override fun onPlaceClicked(place: PlaceModel) {
        // Anko's startActivity builds the Intent with the place stored under EXTRA_PLACE.
        requireActivity().startActivity<PlaceProfileActivity>(PlaceProfileActivity.EXTRA_PLACE to place)
    }

    /**
     * Shows a dialog with the possible actions for the selected place
     * Move to another group or delete
     */
    override fun onPlaceLongClicked(place: PlaceModel) {
        val sheetView = View.inflate(requireContext(), R.layout.geofences_bottom_sheet, null)
        val d = BottomSheetDialog(requireContext())
        sheetView.title.text = place.name

        // Delete asks for confirmation first, and the sheet closes before the confirm dialog
        // opens.
        sheetView.deleteLayout.setOnClickListener {
            d.dismiss()
            AlertDialog.Builder(requireContext()).setMessage(String.format(getString(R.string.sure_to_delete_item), place.name))
                .setPositiveButton(R.string.delete) { _, _ -> deletePlace(place) }
                .setNeutralButton(R.string.cancel, null).show()
        }

        sheetView.moveLayout.setOnClickListener {
            d.dismiss()
            // The group picker is a bare RecyclerView inside an AlertDialog, built fresh on each
            // tap.
            val rv = RecyclerView(requireContext())
            // MATCH_PARENT for width and height, and the 16 dp margins are converted to pixels.
            rv.layoutParams = (ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                val m = requireActivity().dip(16)
                setMargins(m, m, m, m)
            })
            rv.layoutManager = LinearLayoutManager(requireContext())
            val app = requireContext().applicationContext as StartrackApp
            val changeGroupDialog =
                AlertDialog.Builder(requireContext()).setTitle(R.string.select_geofence_group).setView(rv)
                    .create()
            // This local adapter hides the field of the same name and reads the app cache
            // directly; picking a row closes the dialog and moves the place with editPlace.
            val poiGroupsAdapter =
                PoiGroupsAdapter(false, object : PoiGroupsAdapter.PoiGroupClickedListener {
                    override fun onGroupClicked(poiGroup: GeofenceGroup) {
                        changeGroupDialog.dismiss()
                        editPlace(place, poiGroup.id)
                    }
                }).apply {
                    setGroupsPermission(app.preferences.poiGroupsPermission)
                    setData(app.geofenceGroups)
                }
            rv.adapter = poiGroupsAdapter
            changeGroupDialog.show()
        }

        d.setContentView(sheetView)
        d.show()
    }

    /**
     * Opens a fragment with the list of places who belongs to the selected group
     */
    override fun onGroupClicked(poiGroup: GeofenceGroup) {
        // The tag names the dialog in the activity's fragment manager.
        PoiListOfPoiGroupDialog.newInstance(poiGroup)
            .show(requireActivity().supportFragmentManager, "group_poi_list_bottom_dialog_fragment")
    }

    /**
     * Shows a dialog with all possible actions for the selected geofence group
     * Change name, change color or delete group
     */
    override fun onMoreClicked(poiGroup: GeofenceGroup) {
        val bottomSheetView = View.inflate(requireContext(), R.layout.geofence_groups_bottom_sheet, null)
        val d = BottomSheetDialog(requireContext())
        bottomSheetView.title.text = poiGroup.name

        bottomSheetView.changeNameLayout.setOnClickListener {
            d.dismiss()
            @SuppressLint("InflateParams")
            val nameView = View.inflate(requireContext(), R.layout.change_name_dialog, null)
            // The rename dialog starts with the current name; a name that is empty after trimming
            // only shows a toast and sends nothing.
            nameView.edtName.setText(poiGroup.name)
            AlertDialog.Builder(requireContext()).setTitle(poiGroup.name)
                .setView(nameView).setPositiveButton(R.string.change_name) { _, _ ->
                    val newName = nameView.edtName.text.toString().trim()
                    if (newName.isNotEmpty()) {
                        updatePoiGroupName(poiGroup, newName)
                    } else {
                        Toast.makeText(requireContext(), R.string.invalid_name, Toast.LENGTH_LONG).show()
                    }
                }.setNeutralButton(R.string.cancel, null).show()
        }

        bottomSheetView.changeColorLayout.setOnClickListener {
            d.dismiss()
            @SuppressLint("InflateParams") val colorView = View.inflate(requireContext(), R.layout.change_color_dialog, null)
            val colors = resources.getIntArray(R.array.geofence_groups_colors)
            // The picker opens on the group's stored colour string; taps only move the selection,
            // and the positive button sends whatever is then selected, even an unchanged colour.
            colorView.gridView.adapter = ColorPickerAdapter(requireContext(), colors, poiGroup.color)
            colorView.gridView.setOnItemClickListener { _, _, position, _ ->
                (colorView.gridView.adapter as ColorPickerAdapter).setSelected(position)
            }
            AlertDialog.Builder(requireContext()).setTitle(poiGroup.name)
                .setView(colorView).setPositiveButton(R.string.change_group_color) { _, _ ->
                    val color = (colorView.gridView.adapter as ColorPickerAdapter).selectedColor
                    updatePoiGroupColor(poiGroup, color)
                }.setNeutralButton(R.string.cancel, null).show()
        }

        // place_cnt is text: an empty value counts as 0 places, otherwise it is parsed, so "3"
        // gives 3.
        val placeCount = if (poiGroup.place_cnt.isNotEmpty()) poiGroup.place_cnt.toInt() else 0

        // Only a group with no places can be deleted; for any other group the delete row is
        // removed from the sheet.
        if (placeCount == 0) {
            bottomSheetView.deleteLayout.setOnClickListener {
                d.dismiss()
                AlertDialog.Builder(requireContext())
                    .setMessage(String.format(getString(R.string.sure_to_delete_item), poiGroup.name))
                    .setPositiveButton(R.string.delete) { _, _ -> deletePoiGroup(poiGroup) }
                    .setNeutralButton(R.string.cancel, null).show()
            }
        } else {
            bottomSheetView.deleteLayout.visibility = View.GONE
        }

        d.setContentView(bottomSheetView)
        d.show()
    }

}
