/*
 * Logs the user in to the configured server's login.php with stored credentials, either a client,
 * user and password set or a token pair. It also wraps API calls so that an expired session is
 * renewed once and the call is repeated. execWithRetry runs Retrofit calls and turns HTTP errors
 * into typed exceptions, and withLoginRetry repeats any block after an Api.AuthErrorException.
 * After each successful renewal, both copy app.api.preferences into app.preferences so later
 * requests use the refreshed settings.
 */
package info.obvobex.startrackwebservices.http

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Server
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import retrofit2.Call

class LoginRepository(
    val app: StartrackApp,
    private val server: Server,
    gson: Gson,
    private val okHttpClient: OkHttpClient,
    private val credentialsRepository: CredentialsRepository,
) {

    /**
     * Public, like app, because the public inline execWithRetry uses it, and Kotlin does not let
     * public inline functions reach non-public members.
     */
    val errorMessageParser = ErrorMessageParser(gson)

    /**
     * Returns true only when a login attempt succeeds. With no stored credentials it returns false
     * without sending a request. An IOException escaping loginWithCredentials, such as one from
     * reading the response body, also yields false.
     */
    fun login(): Boolean {
        return when (val credentials = credentialsRepository.getUserCredentials()) {
            is PasswordCredentials -> {
                try {
                    loginWithCredentials(credentials.client, credentials.user, credentials.password) is LoginResult.Success
                } catch (e: IOException) {
                    e.printStackTrace()
                    false
                }
            }
            is TokenCredentials -> {
                loginWithToken(credentials.token, credentials.refreshToken)
            }
            null -> {
                false
            }
        }
    }

    @Throws(IOException::class, Api.AuthErrorException::class, UnauthorizedException::class)
    inline fun <reified T : StsaApiResponse> execWithRetry(networkFunction: () -> Call<T>): T {
        var attempt = 0
        var result: T? = null
        // A 401 on the first attempt triggers a new login and one more attempt.
        while (attempt < 2) {
            // networkFunction is invoked on each attempt because a Retrofit Call can be executed
            // only once.
            val call = networkFunction.invoke()
            val url = call.request().url.toString()
            val response = call.execute()
            if (response.isSuccessful) {
                result = response.body()
                break
            }
            val code = response.code()
            // Example: a 401 at attempt 0 runs login(); on success attempt becomes 1 and the call
            // is rebuilt, and a second 401 throws UnauthorizedException. Any other error code
            // throws on whichever attempt it occurs, so the loop ends only by break or throw.
            if (code == 401 && attempt == 0) {
                if (!login()) {
                    throw Api.AuthErrorException()
                }
                app.api.preferences?.let { app.preferences = it }
                attempt++
                continue
            }
            if (code == 401 && attempt == 1) {
                throw UnauthorizedException()
            }
            val errorBody = response.errorBody()?.string()
            val body = if (errorBody.isNullOrEmpty()) "Unexpected code $response" else errorMessageParser.parseJsonError(url, errorBody)
            // 500 and 503 map to RetryableHttpException, and 409 and 410 map to
            // NotRetryableHttpException. Any other unlisted code, such as 502, becomes a plain
            // IOException.
            when {
                code == 400 -> throw BadRequestIOException(body)
                code == 500 || code == 503 -> throw RetryableHttpException(code, errorContent = body)
                code == 403 -> throw ForbiddenIOException(body)
                code == 404 -> throw NotFoundIOException(body)
                code == 409 || code == 410 -> throw NotRetryableHttpException(code, errorContent = body)
                else -> throw IOException("Unexpected code $response")
            }
        }
        // A 2xx response with no body yields a default T.
        return result ?: T::class.java.getDeclaredConstructor().newInstance()
    }

    /**
     * Returns the block's result, or null when the session cannot be renewed or the repeated block
     * hits an auth error again. Exceptions other than Api.AuthErrorException pass through.
     */
    fun <T> withLoginRetry(block: () -> T): T? {
        return try {
            block.invoke()
        } catch (ex: Api.AuthErrorException) {
            Log.v("LoginRepository", "Session has expired, trying to login.")
            if (login()) {
                app.api.preferences?.let { app.preferences = it }
                try {
                    block()
                } catch (ex: Api.AuthErrorException) {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * A failed network call gives NetworkError, and a 2xx or redirect response saves the
     * credentials and gives Success. For an error status, a 502 gives ServerError("Code 502"). A
     * 403 whose errorMsg contains "client blocked" in any letter case gives AccountError, and any
     * other 4xx gives CredentialsError.
     */
    fun loginWithCredentials(client: String, user: String, password: String): LoginResult {
        val url = "https://${server.url}/login.php"
        val body: RequestBody = FormBody.Builder()
            .add("client", client)
            .add("username", user)
            .add("password", password)
            .add("rememberMe", "1")
            .add("retcode", "1")
            .build()
        val request: Request = Request.Builder().url(url).post(body).build()
        val response: Response
        response = try {
            okHttpClient.newCall(request).execute()
        } catch (ex: IOException) {
            Log.w("LoginRepository", ex.message.toString())
            return LoginResult.NetworkError(ex.message)
        }
        if (!response.isSuccessful && !response.isRedirect) {
            // response.body is read once here; a non-JSON body, such as an HTML error page, gives
            // no errorMsg.
            val sResponse = try {
                Gson().fromJson<StsaResponse?>(response.body?.string(), StsaResponse::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
            val errorMsg = sResponse?.errorMsg
            val code = response.code
            // Only whether a password was present is logged.
            val hasPassword = !password.isNullOrBlank()
            Log.w("LoginRepository", "Failed to login client=$client user=$user hasPassword=$hasPassword code=$code")

            if (code >= 500) {
                return LoginResult.ServerError("Code $code")
            } else if (code == 403 && errorMsg != null && errorMsg.contains("Client Blocked", true)) {
                return LoginResult.AccountError
            } else if (code >= 400) {
                return LoginResult.CredentialsError
            }
        } else {
            response.close()
            credentialsRepository.setCredentials(client, user, password)
        }
        return LoginResult.Success
    }

    fun loginWithToken(token: String, refreshToken: String): Boolean {
        val url = "https://${server.url}/login.php"
        val body: RequestBody = FormBody.Builder()
            .add("token", token)
            .add("refresh_token", refreshToken)
            .add("retcode", "1")
            .add("rememberMe", "1")
            .build()
        val request: Request = Request.Builder().url(url).post(body).build()
        val success = try {
            // use closes the response. Only the status is checked, and nothing is stored on
            // success.
            okHttpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (ex: IOException) {
            false
        }
        if (!success) {
            Log.w("LoginRepository", "Failed to login with token")
        }
        return success
    }
}
