/*
 * Builds a Retrofit jobs service for one server and wraps its calls as job operations: creating,
 * updating and fetching jobs, plus preferences, custom-field schema, statuses, types and products.
 * Most methods run the same loop of at most two attempts. On the first 401 they log in again
 * through loginRepository, copy any fresh API preferences into the app, and resend the request; a
 * second 401 throws UnauthorizedException. Other failing status codes become typed exceptions
 * carrying a message taken from the parsed error body. What reaches the caller differs by method:
 * createJob and updateJob turn exceptions into SendResult values via execAndHandleExceptions,
 * fetchJobsAssignedToMe returns null on any Exception, and the other fetchers mostly let
 * exceptions propagate.
 */
package info.obvobex.startrackwebservices.http.jobs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.ToNumberPolicy

import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.apirepository.model.JobsPreferences
import info.obvobex.apirepository.model.SendResult
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.BadRequestIOException
import info.obvobex.startrackwebservices.http.ForbiddenIOException
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotFoundIOException
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.UnauthorizedException
import info.obvobex.startrackwebservices.models.Server

import java.io.IOException
import java.util.Calendar

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import timber.log.Timber

/**
 * server and okHttpClient are used only while building the service in init; loginRepository is
 * kept for re-login, error-message parsing, copying preferences and the products retry wrapper.
 */
class AppApiJobsRepository(
    server: Server,
    okHttpClient: OkHttpClient,
    private val loginRepository: LoginRepository,
) : ApiJobsRepository {

    /**
     * Assigned once in init and used by every request method, so the base URL, converters and HTTP
     * client are fixed for the life of the repository.
     */
    private val service: JobsApiService

    init {
        // The scalars converter is registered first, so String and primitive bodies go to it and
        // Gson handles the rest. LONG_OR_DOUBLE makes numbers that land in untyped Object or Map
        // slots come back as Long when integral (42) and Double otherwise (4.2), instead of always
        // Double.
        val retrofit =
            Retrofit.Builder()
                .baseUrl("https://${server.url}")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()))
                .client(okHttpClient)
                .build()

        // The proxy returned here produces Call objects, which this class always runs
        // synchronously with execute().
        service = retrofit.create(JobsApiService::class.java)
    }

    /**
     * Sends the job as form fields and reports SUCCESS with the new id as text. If the body is
     * null, toString on the null id gives the text "null". Failures are turned into SendResult
     * types by execAndHandleExceptions.
     */
    @Suppress("TooGenericException")
    override fun createJob(job: ApiJob): SendResult {
        return execAndHandleExceptions {
            // retries counts successful re-logins, so the loop body runs at most twice: the first
            // attempt, and one more after a 401 followed by a successful login.
            var retries = 0
            var body: CreateJobResponse? = null
            while (retries < 2) {
                // A new Call is built on each pass because a Retrofit Call can be executed only
                // once; the form map is rebuilt from job as well.
                val call = service.createJob(job.toApiJobCreationRequest())
                // The request URL is read before execution and passed to the error parser together
                // with the error body text.
                val url = call.request().url.toString()
                val result = call.execute()

                if (!result.isSuccessful) {
                    val code = result.code()
                    // On the first 401, log in again and retry the request once
                    if (code == 401 && retries == 0) {
                        // Comparing with true makes both false and null count as a failed login,
                        // which ends in AuthErrorException with no further attempt.
                        val loggedIn = loginRepository.login()
                        if (loggedIn == true) {
                            // Preferences loaded by the API layer during login are copied to the
                            // app; when they are null, the app keeps its existing preferences.
                            loginRepository.app.api.preferences?.let { prefs ->
                                loginRepository.app.preferences = prefs
                            }
                            // Incrementing before continue means a second 401 hits the
                            // UnauthorizedException branch instead of logging in again.
                            retries++
                            continue
                        } else {
                            throw Api.AuthErrorException()
                        }
                    } else if (code == 401 && retries == 1) {
                        throw UnauthorizedException()
                    }

                    // Reading errorBody consumes its stream. A null or empty text falls back to a
                    // message built from the Response's toString; otherwise the parser turns it
                    // into the message.
                    val errorText = result.errorBody()?.string()
                    val message = if (errorText.isNullOrEmpty()) {
                        "Unexpected code $result"
                    } else {
                        loginRepository.errorMessageParser.parseJsonError(url, errorText)
                    }
                    // Traced through execAndHandleExceptions: 500 gives RetryableHttpException and
                    // FAIL_BACKOFF, 409 gives NotRetryableHttpException and FAIL_MANUAL, and 418
                    // gives a plain IOException whose message ignores the parsed error text.
                    when (code) {
                        400 -> throw BadRequestIOException(message)
                        500, 503 -> throw RetryableHttpException(code, message)
                        403 -> throw ForbiddenIOException(message)
                        404 -> throw NotFoundIOException(message)
                        409, 410 -> throw NotRetryableHttpException(code, message)
                        else -> throw IOException("Unexpected code $result")
                    }
                }
                // A successful response can still carry a null body, which is passed on as null.
                body = result.body()
                break
            }
            SendResult(SendResult.Type.SUCCESS, body?.id.toString())
        }
    }

    /**
     * Same two-attempt login flow as createJob, but nothing is caught, so every HTTP failure is
     * thrown to the caller. Returns the data of the response, or null when the body is null.
     */
    @Suppress("TooGenericException", "InstanceOfCheckForException")
    override fun fetchById(id: Long): ApiJob? {
        var retries = 0
        var body: FetchJobResponse? = null
        while (retries < 2) {
            val call = service.fetchJobById(id)
            val url = call.request().url.toString()
            val response = call.execute()

            if (!response.isSuccessful) {
                val code = response.code()
                // On the first 401, log in again and retry the request once
                if (code == 401 && retries == 0) {
                    val loggedIn = loginRepository.login()
                    if (loggedIn == true) {
                        loginRepository.app.api.preferences?.let { prefs ->
                            loginRepository.app.preferences = prefs
                        }
                        retries++
                        continue
                    } else {
                        throw Api.AuthErrorException()
                    }
                } else if (code == 401 && retries == 1) {
                    throw UnauthorizedException()
                }

                val errorText = response.errorBody()?.string()
                val message = if (errorText.isNullOrEmpty()) {
                    "Unexpected code $response"
                } else {
                    loginRepository.errorMessageParser.parseJsonError(url, errorText)
                }
                when (code) {
                    400 -> throw BadRequestIOException(message)
                    500, 503 -> throw RetryableHttpException(code, message)
                    403 -> throw ForbiddenIOException(message)
                    404 -> throw NotFoundIOException(message)
                    409, 410 -> throw NotRetryableHttpException(code, message)
                    else -> throw IOException("Unexpected code $response")
                }
            }
            body = response.body()
            break
        }
        return body?.data
    }

    /**
     * Single attempt with no 401 handling. An IOException or a missing body gives null, while any
     * other exception type, such as a JSON conversion error, propagates.
     */
    override fun fetchJobPreferences(): JobsPreferences? {
        val result = try { service.fetchJobPreferences().execute().body() } catch (e: IOException) { null }
        return result?.fields
    }

    // Always reloads the whole date range around today; changedDate is not used.
    @Suppress("TooGenericException")
    override suspend fun fetchJobsAssignedToMe(changedDate: Long): List<ApiJob>? {
        // Any Exception thrown inside, including the mapped HTTP exceptions, is printed and turned
        // into a null result, so from here callers cannot tell one failure from another.
        try {
            var retries = 0
            var body: FetchJobListResponse? = null
            while (retries < 2) {
                // The date window is recomputed on each pass, so a retry after re-login uses the
                // current time again.
                val today = Calendar.getInstance()
                val calToday = today.atMidnight()
                val beginCal = removeDays(calToday, 30)
                val endCal = addDays(calToday, 15)
                // Dividing by 1000 truncates to whole epoch seconds for the query, so
                // 1,700,000,000,999 ms becomes 1,700,000,000.
                val call = service.fetchJobsBetweenDate(beginCal.timeInMillis / 1000, endCal.timeInMillis / 1000)
                val url = call.request().url.toString()

                val response = call.execute()
                if (!response.isSuccessful) {
                    val code = response.code()
                    // On the first 401, log in again and retry the request once
                    if (code == 401 && retries == 0) {
                        val loggedIn = loginRepository.login()
                        if (loggedIn == true) {
                            loginRepository.app.api.preferences?.let { prefs ->
                                loginRepository.app.preferences = prefs
                            }
                            retries++
                            continue
                        } else {
                            throw Api.AuthErrorException()
                        }
                    } else if (code == 401 && retries == 1) {
                        throw UnauthorizedException()
                    }

                    val errorText = response.errorBody()?.string()
                    val message = if (errorText.isNullOrEmpty()) {
                        "Unexpected code $response"
                    } else {
                        loginRepository.errorMessageParser.parseJsonError(url, errorText)
                    }
                    when (code) {
                        400 -> throw BadRequestIOException(message)
                        500, 503 -> throw RetryableHttpException(code, message)
                        403 -> throw ForbiddenIOException(message)
                        404 -> throw NotFoundIOException(message)
                        409, 410 -> throw NotRetryableHttpException(code, message)
                        else -> throw IOException("Unexpected code $response")
                    }
                }
                body = response.body()
                break
            }
            // A successful response without a body yields the data of a default
            // FetchJobListResponse, so null from this method comes only from a caught exception.
            return (body ?: FetchJobListResponse()).data
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Same re-login flow as createJob, but error exceptions carry result.message(), the HTTP
     * reason phrase, instead of the parsed error body. The reported id comes from body.data, and a
     * missing body or data gives the text "null".
     */
    @Suppress("TooGenericException")
    override fun updateJob(job: ApiJob): SendResult {
        return execAndHandleExceptions {
            var retries = 0
            var body: EditJobResponse? = null
            while (retries < 2) {
                // This holds the unexecuted Call; result holds the executed Response.
                val response = service.updateJob(job.id, job.toApiJobEdit())

                val result = response.execute()

                if (!result.isSuccessful) {
                    if (result.code() == 401 && retries == 0) {
                        val loggedIn = loginRepository.login()
                        if (loggedIn == true) {
                            loginRepository.app.api.preferences?.let { prefs ->
                                loginRepository.app.preferences = prefs
                            }
                            retries++
                            continue
                        } else {
                            throw Api.AuthErrorException()
                        }
                    } else if (result.code() == 401 && retries == 1) {
                        throw UnauthorizedException()
                    } else if (result.code() == 400) {
                        throw BadRequestIOException(result.message())
                    } else if (result.code() == 403) {
                        throw ForbiddenIOException(result.message())
                    } else if (result.code() == 404) {
                        throw NotFoundIOException((result.message()))
                    } else if ((result.code() == 500) || (result.code() == 503)) {
                        throw RetryableHttpException(result.code(), result.message())
                    } else if ((result.code() == 409) || (result.code() == 410)) {
                        throw NotRetryableHttpException(result.code(), result.message())
                    } else {
                        throw IOException("Unexpected code $result")
                    }
                }
                body = result.body()
                break
            }
            SendResult(SendResult.Type.SUCCESS, body?.data?.id.toString())
        }
    }

    /**
     * Turns exceptions from block into SendResult values. DuplicateResponseException counts as
     * SUCCESS with no payload; retryable HTTP errors, other IOExceptions and JSON parse errors ask
     * for backoff; 409 and 410 ask for manual handling. The specific HTTP types are caught before
     * IOException, so they keep their own result if they subclass it. Exception types not listed
     * here propagate unchanged.
     */
    @Suppress("InstanceOfCheckForException")
    private fun execAndHandleExceptions(block: () -> SendResult): SendResult {
        return try {
            block()
        } catch (e: DuplicateResponseException) {
            SendResult(SendResult.Type.SUCCESS)
        } catch (e: RetryableHttpException) {
            Timber.w(e, "RetryableHttpException")
            SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        } catch (e: NotRetryableHttpException) {
            Timber.w(e, "NotRetryableHttpException")
            SendResult(SendResult.Type.FAIL_MANUAL, e.message ?: "")
        } catch (e: IOException) {
            Timber.w(e, "IOException")
            SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        } catch (e: JsonParseException) {
            Timber.w(e, "JsonParseException")
            SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        }
    }

    /**
     * Same flow as fetchById, with exceptions propagating. A null body is replaced by a default
     * JobCustomFieldsSchemaResponse, so callers never receive null.
     */
    @Suppress("TooGenericException")
    fun fetchCustomFieldsSchema(): JobCustomFieldsSchemaResponse {
        var retries = 0
        var body: JobCustomFieldsSchemaResponse? = null
        while (retries < 2) {
            val call = service.fetchCustomFieldsSchema()
            val url = call.request().url.toString()
            val response = call.execute()
            if (!response.isSuccessful) {
                val code = response.code()
                if (code == 401 && retries == 0) {
                    val loggedIn = loginRepository.login()
                    if (loggedIn == true) {
                        loginRepository.app.api.preferences?.let { prefs ->
                            loginRepository.app.preferences = prefs
                        }
                        retries++
                        continue
                    } else {
                        throw Api.AuthErrorException()
                    }
                } else if (code == 401 && retries == 1) {
                    throw UnauthorizedException()
                }

                val errorText = response.errorBody()?.string()
                val message = if (errorText.isNullOrEmpty()) {
                    "Unexpected code $response"
                } else {
                    loginRepository.errorMessageParser.parseJsonError(url, errorText)
                }
                when (code) {
                    400 -> throw BadRequestIOException(message)
                    500, 503 -> throw RetryableHttpException(code, message)
                    403 -> throw ForbiddenIOException(message)
                    404 -> throw NotFoundIOException(message)
                    409, 410 -> throw NotRetryableHttpException(code, message)
                    else -> throw IOException("Unexpected code $response")
                }
            }
            body = response.body()
            break
        }
        return body ?: JobCustomFieldsSchemaResponse()
    }

    @Throws(Api.AuthErrorException::class, UnauthorizedException::class, IOException::class)
    fun fetchStatuses(): JobStatusesResponse {
        var retries = 0
        var body: JobStatusesResponse? = null
        while (retries < 2) {
            val call = service.fetchJobStatuses()
            val url = call.request().url.toString()
            val response = call.execute()
            if (!response.isSuccessful) {
                val code = response.code()
                if (code == 401 && retries == 0) {
                    val loggedIn = loginRepository.login()
                    if (loggedIn == true) {
                        loginRepository.app.api.preferences?.let { prefs ->
                            loginRepository.app.preferences = prefs
                        }
                        retries++
                        continue
                    } else {
                        throw Api.AuthErrorException()
                    }
                } else if (code == 401 && retries == 1) {
                    throw UnauthorizedException()
                }

                val errorText = response.errorBody()?.string()
                val message = if (errorText.isNullOrEmpty()) {
                    "Unexpected code $response"
                } else {
                    loginRepository.errorMessageParser.parseJsonError(url, errorText)
                }
                when (code) {
                    400 -> throw BadRequestIOException(message)
                    500, 503 -> throw RetryableHttpException(code, message)
                    403 -> throw ForbiddenIOException(message)
                    404 -> throw NotFoundIOException(message)
                    409, 410 -> throw NotRetryableHttpException(code, message)
                    else -> throw IOException("Unexpected code $response")
                }
            }
            body = response.body()
            break
        }
        return body ?: JobStatusesResponse()
    }

    /**
     * Same flow, with a null body replaced by a default JobTypeListResponse.
     */
    @Throws(Api.AuthErrorException::class, UnauthorizedException::class, IOException::class)
    fun fetchTypes(): JobTypeListResponse {
        var retries = 0
        var body: JobTypeListResponse? = null
        while (retries < 2) {
            val call = service.fetchJobTypes()
            val url = call.request().url.toString()
            val response = call.execute()
            if (!response.isSuccessful) {
                val code = response.code()
                if (code == 401 && retries == 0) {
                    val loggedIn = loginRepository.login()
                    if (loggedIn == true) {
                        loginRepository.app.api.preferences?.let { prefs ->
                            loginRepository.app.preferences = prefs
                        }
                        retries++
                        continue
                    } else {
                        throw Api.AuthErrorException()
                    }
                } else if (code == 401 && retries == 1) {
                    throw UnauthorizedException()
                }

                val errorText = response.errorBody()?.string()
                val message = if (errorText.isNullOrEmpty()) {
                    "Unexpected code $response"
                } else {
                    loginRepository.errorMessageParser.parseJsonError(url, errorText)
                }
                when (code) {
                    400 -> throw BadRequestIOException(message)
                    500, 503 -> throw RetryableHttpException(code, message)
                    403 -> throw ForbiddenIOException(message)
                    404 -> throw NotFoundIOException(message)
                    409, 410 -> throw NotRetryableHttpException(code, message)
                    else -> throw IOException("Unexpected code $response")
                }
            }
            body = response.body()
            break
        }
        return body ?: JobTypeListResponse()
    }

    /**
     * A 401 here becomes AuthErrorException and is rethrown past the generic catch, out to
     * withLoginRetry. Any other failure, including other error codes, is logged or mapped to null,
     * and a null overall result becomes an empty list.
     */
    fun fetchProducts(): List<ApiProduct> = loginRepository.withLoginRetry {
        try {
            val response = service.fetchProducts().execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                if (response.code() == 401) {
                    throw Api.AuthErrorException()
                } else {
                    null
                }
            }
        } catch (e: Api.AuthErrorException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Failed to fetch products")
            null
        }
    } ?: emptyList()
}
