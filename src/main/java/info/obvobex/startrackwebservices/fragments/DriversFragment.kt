/*
 * Shows the client's drivers in a searchable list and lets the user give a vehicle to a driver or
 * take it back. onViewCreated connects the list, its empty view and the search box to the
 * adapter's filter, then loadDrivers fetches the drivers off the main thread and hands them to the
 * adapter. The adapter calls back onAssignClicked and onDriverClick, whose dialogs lead to
 * assignVehicle or releaseVehicle. Each of these asks the server first and changes the adapter's
 * rows in place only after a success, without reloading the list. All coroutines run in the view's
 * lifecycle scope, so they are cancelled when the view is destroyed.
 */
package info.obvobex.startrackwebservices.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.AssetChoiceAdapter
import info.obvobex.startrackwebservices.adapters.DriversListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The drivers tab: the client's drivers (DriversListAdapter) with a search by name or vehicle. An
 * available driver's "assign" button opens the vehicle picker (AssetChoiceAdapter) and gives them the
 * chosen vehicle; tapping a driver who has one offers to release it.
 */
class DriversFragment : Fragment(), DriversListAdapter.AssignDriverClickListener {
    /**
     * Set in onViewCreated. Every server call and the shared fleet data (fsUpdateList,
     * currentVehiclesData) go through it.
     */
    private lateinit var app: StartrackApp
    private lateinit var adapter: DriversListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_drivers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        app = requireContext().applicationContext as StartrackApp
        adapter = DriversListAdapter(requireContext(), this)
        val list = view.findViewById<ListView>(R.id.lstDrivers)
        list.adapter = adapter
        list.emptyView = view.findViewById(R.id.txtNoDrivers)
        // Both a submitted query and every keystroke refilter, so the list narrows as the user
        // types. Returning true marks the event as handled.
        view.findViewById<SearchView>(R.id.driversSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                adapter.getFilter().filter(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter.getFilter().filter(newText)
                return true
            }
        })
        loadDrivers()
    }

    private fun loadDrivers() {
        // If the view is destroyed before the fetch returns, this coroutine is cancelled and
        // setItems never runs.
        viewLifecycleOwner.lifecycleScope.launch {
            val drivers = withContext(Dispatchers.IO) { app.api.fetchDriverList() }
            adapter.setItems(drivers)
        }
    }

    /** The vehicle picker; the fleet is loaded first if no fleet update has come yet. */
    override fun onAssignClicked(driver: AssetDriver) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The server is asked only when the shared list is empty. The list is then read again
            // below, whether or not the call added anything.
            if (app.fsUpdateList.isEmpty()) withContext(Dispatchers.IO) { app.api.fsUpdate(app) }
            // Keeps only vehicles, in AssetModel's natural order. The array is what the dialog
            // shows, so the tapped index `which` picks the same vehicle from it.
            val vehicles = app.fsUpdateList.filter { it.isVehicle }.sorted().toTypedArray()
            // If there are still no vehicles after loading, a toast is shown and no dialog opens.
            if (vehicles.isEmpty()) {
                Toast.makeText(requireContext(), R.string.no_vehicles, Toast.LENGTH_SHORT).show()
                return@launch
            }
            AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.choose_vehicle, driver.name))
                .setAdapter(AssetChoiceAdapter(requireActivity(), vehicles)) { _, which -> assignVehicle(driver, vehicles[which]) }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun assignVehicle(driver: AssetDriver, asset: AssetModel) {
        viewLifecycleOwner.lifecycleScope.launch {
            val assigned = withContext(Dispatchers.IO) { app.api.setDriver(asset.id, driver.id) }
            // On a failed assignment nothing local changes, so the list still matches the server.
            if (!assigned) {
                Toast.makeText(requireContext(), R.string.error_assign_vehicle, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // a vehicle has one driver: whoever had it before is free now
            if (asset.driverID != -1L) adapter.removeVehicleFromDriver(asset.driverID)
            // This must come after the removal above, which reads the previous driver's id from
            // this field. For example, vehicle 12 held by driver 5 and given to driver 9: driver
            // 5's row loses the vehicle, driverID becomes 9, and driver 9's row gets vehicle 12.
            asset.driverID = driver.id
            adapter.addVehicleToDriver(driver.id, asset.id, asset.description)
        }
    }

    /** A driver with a vehicle can be released from it. */
    override fun onDriverClick(driver: AssetDriver) {
        // A driver without a vehicle gets no dialog; the tap does nothing.
        val vehicleId = driver.vehicleId ?: return
        AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.release_vehicle_question, driver.vehicleDescription, driver.name))
            .setPositiveButton(R.string.release) { _, _ -> releaseVehicle(driver, vehicleId) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun releaseVehicle(driver: AssetDriver, vehicleId: Long) {
        viewLifecycleOwner.lifecycleScope.launch {
            val released = withContext(Dispatchers.IO) { app.api.resetDriver(vehicleId) }
            // The result is nullable; null counts as a failure, just like false.
            if (released != true) {
                Toast.makeText(requireContext(), R.string.error_release_vehicle, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Marks the cached vehicle as having no driver, using -1, the same value assignVehicle
            // checks. A vehicle that is not in the cache is skipped.
            app.currentVehiclesData[vehicleId]?.driverID = -1
            adapter.removeVehicleFromDriver(driver.id)
        }
    }
}
