package info.obvobex.startrackwebservices.http

import info.obvobex.formslib.repository.FormsListResponse
import info.obvobex.startrackwebservices.http.models.ApiPreferences
import info.obvobex.startrackwebservices.models.TrackerUserStatus
import info.obvobex.startrackwebservices.models.VehicleStatus
import retrofit2.Call
import retrofit2.http.GET

/** An answer of the common `{"success": .., "data": ..}` shape. */
class DataResponse<T> : StsaApiResponse() {
    /**
     * null when the answer has no `data`.
     */
    val data: T? = null
}

/**
 * The server calls Api makes through Retrofit; paths are relative to `https://<server.url>/`:
 * - GET ajax/prefs.php?mobile=1: the user's preferences (see ApiPreferences)
 * - GET ajax/status.php?l=1&type=vehicle: the statuses a vehicle can be given
 * - GET ajax/status.php?l=1&type=user: the statuses a tracked user can be given
 * - GET ajax/surveys.php?cmd=list: the forms (formslib's FormsListResponse)
 */
interface StartrackApiService {
    /**
     * No leading slash, so Retrofit resolves the path against the base URL's path rather than the
     * host root. The query is sent as written.
     */
    @GET("ajax/prefs.php?mobile=1")
    fun getPreferences(): Call<DataResponse<ApiPreferences>>

    @GET("ajax/status.php?l=1&type=vehicle")
    fun getVehicleStatuses(): Call<DataResponse<List<VehicleStatus>>>

    @GET("ajax/status.php?l=1&type=user")
    fun getTrackerUserStatuses(): Call<DataResponse<List<TrackerUserStatus>>>

    @GET("ajax/surveys.php?cmd=list")
    fun fetchNormalForms(): Call<FormsListResponse>
}
