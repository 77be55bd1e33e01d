package info.obvobex.startrackwebservices.assetslist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.TrackerUserStatus
import info.obvobex.startrackwebservices.models.User
import info.obvobex.startrackwebservices.models.VehicleStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The statuses the asset list shows beside each asset: those a vehicle can be given and those a
 * tracked user can be given, from the server. A failed load leaves the list null.
 */
class AssetListViewModel(private val app: StartrackApp) : ViewModel() {
    private val _vehicleStatusList = MutableLiveData<List<VehicleStatus>?>()
    val vehicleStatusList: LiveData<List<VehicleStatus>?> get() = _vehicleStatusList

    private val _trackerUserStatusList = MutableLiveData<List<TrackerUserStatus>?>()
    val trackerUserStatusList: LiveData<List<TrackerUserStatus>?> get() = _trackerUserStatusList

    /** The tracked users with their pictures; the server offers no call that lists them, so it stays unset. */
    val userList: LiveData<List<User>?> = MutableLiveData()

    fun fetchAllStatuses() {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue because this runs on IO. The loads run one after the other, and a null
            // result is posted as it is.
            _vehicleStatusList.postValue(app.api.getVehicleStatusList())
            _trackerUserStatusList.postValue(app.api.getTrackerUserStatusList())
        }
    }
}
