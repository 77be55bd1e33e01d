/*
 * Keeps the assets a ticket is about and sends the ticket through app.api.createTicket, reporting
 * progress in createTicketState. setAssets and removeAsset edit the list, and createTicket reads a
 * snapshot of it. The comment is checked first. The state then goes to Loading while, on the IO
 * dispatcher, the photos are encoded and one ticket is sent per asset, or a single one with no
 * asset. The outcome becomes Success or Error(SERVER) carrying what failed.
 */
package info.obvobex.startrackwebservices.createticket

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The assets a problem report is about, and its sending: one ticket per asset, or one without an asset. */
class CreateTicketViewModel(private val app: StartrackApp) : ViewModel() {

    sealed class CreateTicketState {
        object None : CreateTicketState()
        object Loading : CreateTicketState()
        object Success : CreateTicketState()
        /** [assets]: the assets whose ticket was not created (null when no asset was chosen). */
        class Error(val errorType: ErrorType?, val assets: List<AssetModel>?) : CreateTicketState()
    }

    enum class ErrorType { EMPTY_COMMENT, SERVER }

    private val _assets = MutableLiveData<List<AssetModel>?>()
    val assets: LiveData<List<AssetModel>?> = _assets

    private val _createTicketState = MutableLiveData<CreateTicketState>(CreateTicketState.None)
    val createTicketState: LiveData<CreateTicketState> = _createTicketState

    fun setAssets(assets: List<AssetModel>) {
        _assets.value = assets
    }

    fun removeAsset(asset: AssetModel) {
        // Removal matches by id, so any asset with that id goes; with no list set yet the value
        // stays null.
        _assets.value = _assets.value?.filter { it.id != asset.id }
    }

    /** Sends the comment with the photos (base64) for each chosen asset; a blank comment sends nothing. */
    fun createTicket(comment: String, images: List<Uri>) {
        if (comment.isBlank()) {
            _createTicketState.value = CreateTicketState.Error(ErrorType.EMPTY_COMMENT, null)
            return
        }
        _createTicketState.value = CreateTicketState.Loading
        // Read before launching, so changes to the assets during the send do not affect it.
        val assets = _assets.value.orEmpty()
        viewModelScope.launch {
            val failed = withContext(Dispatchers.IO) {
                // Every image is encoded, but only the first two go to the server and a missing
                // one is sent as null. A uri that cannot be opened also becomes null.
                val shots = images.map { base64(it) }
                val send = { asset: AssetModel? ->
                    app.api.createTicket(asset?.id, comment, shots.getOrNull(0), shots.getOrNull(1))
                }
                // Tickets are sent one after another. With no assets, a sent ticket gives an empty
                // list and a refused one gives null; with assets [A, B] where only B fails, the
                // result is [B].
                if (assets.isEmpty()) (if (send(null)) emptyList() else null) else assets.filterNot { send(it) }
            }
            // Only an empty list is Success. Null, from a failed ticket with no asset, becomes
            // Error(SERVER, null) to match Error's "no asset chosen" meaning.
            _createTicketState.value =
                if (failed?.isEmpty() == true) CreateTicketState.Success
                else CreateTicketState.Error(ErrorType.SERVER, failed)
        }
    }

    /**
     * Reads the whole file into memory and encodes it without line breaks; use closes the stream.
     */
    private fun base64(uri: Uri): String? =
        app.contentResolver.openInputStream(uri)?.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
}
