/*
 * Pages the events of one asset into LiveData for its profile screen, one trip per call. The
 * factory builds the view model from the application and the asset, so the screen can obtain it
 * through a ViewModelProvider.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetEvent
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.CustomEventReason
import info.obvobex.startrackwebservices.models.TripInformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The events of one asset, newest first: the points of its trips (Api.getTripsList, then Api.getTrip),
 * one more trip for each [fetchNextEvents]. It starts with an empty state, so the list shows and asks
 * for the first page.
 */
class AssetProfileViewModel(private val app: StartrackApp, private val asset: AssetModel) : ViewModel() {
    class UiState(val events: List<AssetEvent>, val customEventReasons: Map<Int, CustomEventReason>)

    private val state = MutableLiveData(UiState(emptyList(), emptyMap()))
    val uiState: LiveData<UiState> = state

    /**
     * Fetched on the first call and then kept; nextTrip indexes into it.
     */
    private var trips: List<TripInformation>? = null
    private var nextTrip = 0
    private var loading = false

    fun fetchNextEvents() {
        // Ignores calls while a page is loading, so a list that asks twice does not read the same
        // trip twice.
        if (loading) return
        loading = true
        viewModelScope.launch {
            val events = withContext(Dispatchers.IO) {
                val list = trips ?: app.api.getTripsList(asset.id, TRIPS_TO_READ).also { trips = it }
                list.getOrNull(nextTrip)?.let { app.api.getTrip(it.id) }?.tripPointsHashMap?.values
                    ?.sortedByDescending { it.epoch }?.map { AssetEvent.fromTripPoint(it) }
            }
            // events is null past the last trip or when getTrip fails. In that case nextTrip stays
            // put and the state is unchanged, so the next call retries the same trip. Each new
            // page also resets customEventReasons to an empty map.
            if (events != null) {
                nextTrip++
                state.value = UiState(state.value!!.events + events, emptyMap())
            }
            loading = false
        }
    }

    companion object {
        /**
         * At most 50 trips are listed, so the list holds at most 50 pages.
         */
        private const val TRIPS_TO_READ = 50
    }
}

class AssetProfileViewModelFactory(private val app: StartrackApp, private val asset: AssetModel) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AssetProfileViewModel(app, asset) as T
}
