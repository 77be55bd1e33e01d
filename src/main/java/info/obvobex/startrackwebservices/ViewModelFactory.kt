/*
 * Builds each supported view model from the single StartrackApp, and gives SettingsViewModel its
 * own ApiUsersRepository as well. getInstance caches one factory and reuses it only for the
 * Application it was made for.
 */
package info.obvobex.startrackwebservices

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.AssetListViewModel
import info.obvobex.startrackwebservices.createticket.CreateTicketViewModel
import info.obvobex.startrackwebservices.poi.CreatePoiViewModel
import info.obvobex.startrackwebservices.settings.ApiUsersRepository
import info.obvobex.startrackwebservices.settings.SettingsViewModel

/** Makes the app's view models, which take the application. */
class ViewModelFactory private constructor(private val app: StartrackApp) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass.isAssignableFrom(AssetListViewModel::class.java) -> AssetListViewModel(app)
        modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(app, ApiUsersRepository(app))
        modelClass.isAssignableFrom(CreatePoiViewModel::class.java) -> CreatePoiViewModel(app)
        modelClass.isAssignableFrom(CreateTicketViewModel::class.java) -> CreateTicketViewModel(app)
        else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    } as T

    companion object {
        @Volatile
        private var instance: ViewModelFactory? = null

        /**
         * The cached factory is reused only while its app is this same Application instance;
         * otherwise a new factory replaces it. The cast throws if the Application is not a
         * StartrackApp.
         */
        fun getInstance(application: Application): ViewModelFactory =
            instance?.takeIf { it.app === application }
                ?: ViewModelFactory(application as StartrackApp).also { instance = it }
    }
}
