package info.obvobex.startrackwebservices.http

import android.content.ContentValues
import android.content.Context
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * The alerts request behind Api.getAlertsList. Without forceUpdate the list the app already
 * holds is returned with no request; otherwise GET /ajax/redflags.php replaces it. When the
 * request or its answer fails, the list the app holds (or an empty one) is returned unchanged.
 */
fun getAlertsListRequest(context: Context, api: Api, forceUpdate: Boolean): () -> List<Alert> = {
    val app = context.applicationContext as StartrackApp
    val held: List<Alert>? = app.getCurrentAlertList()
    if (!forceUpdate && held != null) held
    else try {
        // getAlertList gives null when the answer's `success` is false.
        val alerts = Alert.getAlertList(JSONObject(api.httpClient.okHttpGet(api.getUrlWithAppendedPath(Api.URL_RED_FLAGS))))
        // Only a list that was read replaces the held one. Otherwise the held list, or an empty
        // one, comes back.
        alerts?.also { app.setCurrentAlertList(it) } ?: held ?: emptyList()
    } catch (e: IOException) {
        e.printStackTrace()
        held ?: emptyList()
    } catch (e: JSONException) {
        e.printStackTrace()
        held ?: emptyList()
    }
}

/**
 * The request behind Api.changeInsuranceExpiration: POSTs `insurance_expiration` to the asset
 * update URL, as updateAsset does with its fields. Gives the server's `success`, false on a
 * failure.
 */
fun changeInsuranceExpirationRequest(vehId: Long, dateStr: String, api: Api): () -> Boolean? = {
    val values = ContentValues(1)
    values.put("insurance_expiration", dateStr)
    try {
        // URL_UPDATE_ASSET is a format string that takes the vehicle id.
        val url = api.getUrlWithAppendedPath(String.format(Api.URL_UPDATE_ASSET, vehId))
        // optBoolean gives false when `success` is missing.
        JSONObject(api.httpClient.okHttpPost(url, values)).optBoolean("success")
    } catch (e: IOException) {
        e.printStackTrace()
        false
    } catch (e: JSONException) {
        e.printStackTrace()
        false
    }
}
