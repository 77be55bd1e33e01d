/*
 * Holds the fields object that fetchJobPreferences unwraps and returns.
 */
package info.obvobex.startrackwebservices.http.jobs

import info.obvobex.apirepository.model.JobsPreferences

data class JobPreferencesResponse(
    val fields: JobsPreferences
)
