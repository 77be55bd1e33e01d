package info.obvobex.startrackwebservices.poi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The custom fields a new place can have: the server's POI schema. */
class CreatePoiViewModel(private val app: StartrackApp) : ViewModel() {
    private val _jsonSchema = MutableLiveData<PoiJsonSchema?>()
    val jsonSchema: LiveData<PoiJsonSchema?> = _jsonSchema

    /** Null until the schema arrives, and after a failed load. */
    fun loadPoisJsonSchema() {
        viewModelScope.launch {
            // The request runs on the IO dispatcher, and the value is set back on the main thread.
            // Each call replaces the value, so a failed reload clears a schema loaded before.
            _jsonSchema.value = withContext(Dispatchers.IO) { app.api.getPoisJsonSchema() }
        }
    }

    /** The schema loaded, or one without fields. */
    fun jsonSchemaOrEmpty(): PoiJsonSchema = _jsonSchema.value ?: PoiJsonSchema()
}
