/*
 * Fetches one asset's last HISTORY_LENGTH (50) commands once, from init, and publishes the outcome
 * as a StateFlow. The state is Loading until the call returns, then Success with the list or Error
 * when the api returns null.
 */
package info.obvobex.startrackwebservices.commands

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.CommandHistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The commands sent to one vehicle (Api.getCommandHistory), loaded when the model is made. */
class CommandListViewModel(app: StartrackApp, assetId: Long) : ViewModel() {
    sealed class CommandsListState {
        object Loading : CommandsListState()
        class Success(val data: List<CommandHistoryItem>) : CommandsListState()
        object Error : CommandsListState()
    }

    private val mutableState = MutableStateFlow<CommandsListState>(CommandsListState.Loading)
    val state: StateFlow<CommandsListState> = mutableState

    init {
        viewModelScope.launch {
            // The api call runs on the IO dispatcher, off the main thread. viewModelScope cancels
            // the load if the model is cleared before the answer arrives.
            val history = withContext(Dispatchers.IO) { app.api.getCommandHistory(assetId, HISTORY_LENGTH) }
            // An empty list is still Success; only null means Error. Nothing retries, so Error
            // stays until a new model is made.
            mutableState.value = if (history != null) CommandsListState.Success(history) else CommandsListState.Error
        }
    }

    companion object {
        /**
         * Passed to getCommandHistory as the number of commands to fetch.
         */
        private const val HISTORY_LENGTH = 50
    }
}
