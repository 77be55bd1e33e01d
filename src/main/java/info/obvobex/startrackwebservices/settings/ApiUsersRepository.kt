package info.obvobex.startrackwebservices.settings

import android.content.ContentValues
import android.net.Uri
import android.util.Base64
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.DataResponse
import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.User
import java.io.IOException

/**
 * The signed-in user's profile on the server, through the app's current session:
 * - GET /ajax/user.php: `{"success": true, "data": {user}}`
 * - POST /ajax/user.php?update=1, form field `picture` (the image, base64): `{"success": true}`
 * Both run on the calling thread and log in again once when the session has expired.
 */
class ApiUsersRepository(private val app: StartrackApp) {

    /** The user, or null when the server cannot be reached or does not answer with one. */
    fun loadUser(): User? = app.api.let { api ->
        api.loginRepository.withLoginRetry {
            try {
                val body = api.httpClient.okHttpGet(Api.http + api.server.url + URL_USER)
                // The anonymous TypeToken keeps the User type argument that Gson needs to build
                // data as a User. An empty body parses to null, which gives null.
                api.gson.fromJson<DataResponse<User>>(body, object : TypeToken<DataResponse<User>>() {}.type)?.data
            } catch (e: IOException) {
                e.printStackTrace()
                null
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }
    }

    /** Sends the image at the uri as the user's photo; true when the server took it. */
    fun uploadUserPhoto(uri: Uri): Boolean? {
        val image = try {
            // The whole file is read into memory, and base64 grows it by a third: a 3 MB photo
            // goes out as 4 MB of text. A null stream or a read error gives false without a
            // request.
            app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } ?: return false
        val values = ContentValues(1)
        // NO_WRAP keeps the value on one line, without the line breaks Base64.DEFAULT inserts
        // every 76 characters.
        values.put("picture", Base64.encodeToString(image, Base64.NO_WRAP))
        val api = app.api
        return api.loginRepository.withLoginRetry {
            try {
                val body = api.httpClient.okHttpPost(Api.http + api.server.url + URL_UPDATE_USER, values)
                // Only an explicit success of true counts; a missing or empty body gives false.
                api.gson.fromJson(body, StsaApiResponse::class.java)?.success == true
            } catch (e: IOException) {
                e.printStackTrace()
                false
            } catch (e: JsonParseException) {
                e.printStackTrace()
                false
            }
        }
    }

    private companion object {
        const val URL_USER = "/ajax/user.php"
        const val URL_UPDATE_USER = "/ajax/user.php?update=1"
    }
}
