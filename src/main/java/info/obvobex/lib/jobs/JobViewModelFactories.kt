/*
 * Two factories build view models by casting the Application to the module interfaces that hold
 * the repositories: one for the job screen, one for the new-or-edit screen. The Application must
 * implement JobsModule, PoisModule and FormsModule, or create throws ClassCastException.
 * AuthApiClient is optional and is passed as null when the Application doesn't implement it.
 * modelClass is never looked at: each factory always builds its one view model.
 */
package info.obvobex.lib.jobs

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.pois.PoisModule

/** Makes the job screen's view model from the modules of the Application. */
class JobViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    /**
     * The cast to T can't be checked, since the returned type is fixed whatever modelClass asks
     * for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val jobs = application as JobsModule
        val pois = application as PoisModule
        return JobViewModel(
            jobs.jobsRepository, jobs.apiJobsRepository, (application as FormsModule).formsRepository, jobs.jobTypesRepository,
            pois.poiRepository, pois.apiPoiRepository, pois.poiGroupRepository, jobs.jobStatusesRepository,
            jobs.usersRepository, application as? AuthApiClient
        ) as T
    }
}

/** Makes the new-or-edit job screen's view model from the modules of the Application. */
class ViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val jobs = application as JobsModule
        val pois = application as PoisModule
        return NewJobViewModel(
            jobs.jobsRepository, jobs.jobStatusesRepository, (application as FormsModule).formsRepository, jobs.jobTypesRepository,
            pois.poiRepository, pois.poiGroupRepository, jobs.jobsJsonSchemaRepository, application as? AuthApiClient,
            jobs.usersRepository, jobs.productsRepository
        ) as T
    }
}
