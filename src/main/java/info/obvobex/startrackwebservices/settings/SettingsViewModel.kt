/*
 * Backs the settings screen by building one immutable UiState from stored app settings, the
 * available map service, the current server and push-notification state, and exposing it as
 * LiveData that is replaced with copies as the user acts. Setters store the value on app first and
 * then update the state, and map changes also send a package-scoped broadcast. User loading and
 * photo uploads go through apiUsersRepository on the IO dispatcher, and the state is written back
 * inside viewModelScope. Logout sends an asynchronous notification unregister before handing off
 * to app.logout().
 */
package info.obvobex.startrackwebservices.settings

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.GoogleMap
import com.onesignal.OSDeviceState
import com.onesignal.OneSignal
import info.obvobex.mapskit.utils.CheckServiceAvailable
import info.obvobex.mapskit.utils.DistributeType
import info.obvobex.startrackwebservices.BuildConfig
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.User
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SettingsViewModel(
    private val app: StartrackApp,
    private val apiUsersRepository: ApiUsersRepository,
) : ViewModel() {

    /**
     * Everything the screen shows. serverName has no default, so every construction must supply
     * it. Once set, showErrorUploadingPhoto stays true until resetErrorState clears it.
     */
    data class UiState(
        val mapType: Int = GoogleMap.MAP_TYPE_NORMAL,
        val trafficEnabled: Boolean = false,
        val showMapSelector: Boolean = true,
        val versionName: String = BuildConfig.VERSION_NAME,
        val serverName: String,
        val oneSignalState: OSDeviceState? = null,
        val branchAnalyticsEnabled: Boolean = true,
        val user: User? = null,
        val showPhotoUploadProgress: Boolean = false,
        val showErrorUploadingPhoto: Boolean = false,
        val tutorialsUrl: String? = null,
        val jobsEnabled: Boolean = false,
    )

    private val _uiState: MutableLiveData<UiState>

    val uiState: LiveData<UiState>
        get() = _uiState

    init {
        val mapType = app.storedMapType
        val trafficEnabled = app.trafficEnabled
        val service = CheckServiceAvailable.getAvailableService(app)
        // The map type selector is not offered with Huawei services
        val showMapSelector = when (service) {
            DistributeType.HUAWEI_SERVICES -> false
            else -> true
        }
        val branchAnalyticsEnabled = !app.isBranchTrackingDisabled
        val preferences = app.preferences
        val serverName = app.currentServer.prettyStr()
        val deviceState = OneSignal.getDeviceState()

        val tutorialsUrl = preferences.tutorials?.url
        val jobsEnabled = preferences.jobsAccess

        // Given at construction (on any thread), so every later copy-based update has a state to copy.
        _uiState = MutableLiveData(UiState(
            mapType = mapType,
            trafficEnabled = trafficEnabled,
            showMapSelector = showMapSelector,
            serverName = serverName,
            oneSignalState = deviceState,
            branchAnalyticsEnabled = branchAnalyticsEnabled,
            tutorialsUrl = tutorialsUrl,
            jobsEnabled = jobsEnabled,
        ))

        // Runs once per ViewModel instance. The only later reload is after a successful photo
        // upload.
        fetchUser()
    }

    private fun fetchUser() {
        viewModelScope.launch {
            // The repository call runs on IO. The result is applied after returning to
            // viewModelScope's main dispatcher, where setting LiveData.value is allowed.
            val user = withContext(Dispatchers.IO) {
                apiUsersRepository.loadUser()
            }

            // Every update copies the current state.
            _uiState.value = _uiState.value?.copy(user = user)
        }
    }

    fun launchUploadUserPhoto(uri: Uri) {
        viewModelScope.launch {
            // The progress flag is raised before the upload and cleared after it whatever the
            // result, so the indicator does not outlive the call.
            _uiState.value = _uiState.value?.copy(showPhotoUploadProgress = true)

            val success = withContext(Dispatchers.IO) {
                apiUsersRepository.uploadUserPhoto(uri)
            }

            _uiState.value = _uiState.value?.copy(showPhotoUploadProgress = false)

            // Only an explicit true counts as success, so false and null both raise the error
            // flag. On success the user is reloaded so the new photo is shown.
            if (success == true) {
                fetchUser()
            } else {
                _uiState.value = _uiState.value?.copy(showErrorUploadingPhoto = true)
            }
        }
    }

    fun setMapType(newMapType: Int) {
        // The value is stored before the broadcast, so a receiver that reads app.storedMapType
        // gets the new value. setPackage limits delivery to this app.
        app.storedMapType = newMapType
        _uiState.value = _uiState.value?.copy(mapType = newMapType)
        // the Assets map reads both settings again
        app.sendBroadcast(Intent("map_settings_changed").setPackage(app.packageName))
    }

    fun setTrafficEnabled(enabled: Boolean) {
        app.trafficEnabled = enabled
        _uiState.value = _uiState.value?.copy(trafficEnabled = enabled)
        app.sendBroadcast(Intent("map_settings_changed").setPackage(app.packageName))
    }

    fun setBranchAnalyticsEnabled(enabled: Boolean) {
        // The app keeps a disabled flag while the UI shows an enabled switch, so the value is
        // inverted: enabled = true stores false.
        app.isBranchTrackingDisabled = !enabled
        _uiState.value = _uiState.value?.copy(branchAnalyticsEnabled = enabled)
    }

    fun logout() {
        val preferences = app.preferences
        // These values are read before app.logout(), so the unregister request uses the identity
        // that was active before logout.
        val clientId = preferences.clientId
        val userName = preferences.userName
        sendUnregisterForNotifications(clientId, userName)

        app.logout()
    }

    private fun sendUnregisterForNotifications(client: Long?, userName: String?) {
        val deviceState = OneSignal.getDeviceState()
        // If the device state, client or user name is null, no request is sent and app.playerID is
        // left as it was.
        if (deviceState != null && client != null && userName != null) {
            app.api.unregisterForNotificationsCall(client.toString(),
                userName, deviceState.userId
            ).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    app.playerID = null
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    app.playerID = null
                }
            })
        }
    }

    /**
     * Clears only the error flag, and every other field is copied unchanged.
     */
    fun resetErrorState() {
        _uiState.value = _uiState.value?.copy(showErrorUploadingPhoto = false)
    }

}
