/*
 * Declares the Retrofit endpoints the jobs repository calls. Each method returns an unexecuted
 * Call that the caller runs once with execute(), and the body is decoded by the scalars or Gson
 * converter into the declared response type.
 */
package info.obvobex.startrackwebservices.http.jobs

import info.obvobex.apirepository.model.ApiProduct

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface JobsApiService {

    @GET("ajax/app/jobs.php?cmd=list")
    fun fetchJobsBetweenDate(
        @Query(value = "start_epoch", encoded = false) startDateEpoch: Long,
        @Query(value = "end_epoch", encoded = false) endDateEpoch: Long
    ): Call<FetchJobListResponse>

    /**
     * The id is added as a query parameter next to cmd=detail.
     */
    @GET("ajax/app/jobs.php?cmd=detail")
    fun fetchJobById(@Query(value = "id", encoded = false) id: Long): Call<FetchJobResponse>

    @GET("internal/api/module/jobs/preferences-v1")
    fun fetchJobPreferences(): Call<JobPreferencesResponse>

    @GET("api/job/custom-fields-schema")
    fun fetchCustomFieldsSchema(): Call<JobCustomFieldsSchemaResponse>

    @GET("api/job/status?fetch_all_statuses=1")
    fun fetchJobStatuses(): Call<JobStatusesResponse>

    /**
     * A leading slash resolves from the host root rather than from the base URL's path; with the
     * host-only base URL built by the repository, both forms reach the same root.
     */
    @GET("/api/job/type")
    fun fetchJobTypes(): Call<JobTypeListResponse>

    @GET("/internal/api/product-v1?include_deactivated=false")
    fun fetchProducts(): Call<List<ApiProduct>>

    /**
     * Form-encoded POST in which each map entry becomes one form field.
     */
    @POST("ajax/app/jobs.php?cmd=create")
    @FormUrlEncoded
    fun createJob(@FieldMap map: Map<String, String>): Call<CreateJobResponse>

    /**
     * jobId is sent as its own id field alongside the map entries, so an id key inside the map
     * would be sent as a second field.
     */
    @FormUrlEncoded
    @POST("ajax/app/jobs.php?cmd=update")
    fun updateJob(
        @Field("id") jobId: Long,
        @FieldMap map: Map<String, String>
    ): Call<EditJobResponse>
}
