/*
 * Wraps the tracking server's HTTP endpoints in blocking calls that build a URL, send it, and turn
 * the JSON answer into model objects or success flags. One OkHttpClient is built in init with a
 * shared cookie jar, a via query-parameter interceptor and a timing interceptor. That client backs
 * HttpClient, the Retrofit service and LoginRepository, so cookies set at login go out with every
 * later request. Most calls run inside loginRepository.withLoginRetry and return null, false or an
 * empty list when I/O or JSON parsing fails. Some bodies throw AuthErrorException to pass an auth
 * failure on to that wrapper.
 */
package info.obvobex.startrackwebservices.http

import android.content.ContentValues
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.repository.FormsListResponse
import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.CrashReporting
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.models.ApiPreferences
import info.obvobex.startrackwebservices.http.models.DriversResponse
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.AssetStatus
import info.obvobex.startrackwebservices.models.Command
import info.obvobex.startrackwebservices.models.CommandHistoryItem
import info.obvobex.startrackwebservices.models.CommandParameter
import info.obvobex.startrackwebservices.models.EventReceiver
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.models.Server
import info.obvobex.startrackwebservices.models.Stop
import info.obvobex.startrackwebservices.models.TrackerUserStatus
import info.obvobex.startrackwebservices.models.Trip
import info.obvobex.startrackwebservices.models.TripInformation
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import info.obvobex.startrackwebservices.models.VehicleStatus
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URLEncoder
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Takes the Context for string resources and the application object, the Server whose url prefixes
 * every handwritten URL, and the credentials repository handed on to LoginRepository. init and
 * registerForNotificationsCall cast mContext.applicationContext to StartrackApp, so the context
 * must belong to that application.
 */
class Api(private val mContext: Context, server: Server, val credentialsRepository: CredentialsRepository) {
    companion object {
        /**
         * Paths are relative to the host and are appended to http + server.url. Patterns with %s
         * or %d are filled by String.format; those ending in '=' get their value concatenated
         * directly.
         */
        const val URL_LOGIN = "/login.php"
        const val LOGO = "/images/logo.gif"
        const val URL_LOGOUT = "/logout.php"
        private const val URL_FSUPDATE = "/ajax/fsupdate.php?mobile=1"
        private const val URL_GET_TRIPS_LIST = "/ajax/trips.php?vehId=%s&pLen=%s"
        private const val URL_TRIPS_BY_DRIVER = "/ajax/trips.php?driverId=%s&pLen=%s"
        private const val URL_GET_STOPS_LIST = "/ajax/stops.php?vehId=%s&pLen=%s"
        private const val URL_GET_STOPS_IN_PLACE_LIST = "/ajax/stopsAtRef.php?rpid=%s&pLen=%s"
        private const val URL_REF_POINT_GET = "/ajax/refpoints.php?id=%s"
        private const val URL_REF_POINT_SEARCH = "/ajax/refpoints.php?c=1&n=%s"
        internal const val URL_RED_FLAGS = "/ajax/redflags.php"
        private const val URL_RED_FLAGS_DELETE = "/ajax/redflags.php?act=d&ids=%s"
        private const val URL_GET_TRIP_INFO = "/ajax/trip.php?tid=%s"
        private const val URL_TRIP_GET = "/ajax/tripPoints.php?tripId=%s"
        /**
         * Shared head of both place-create URLs. The caller appends an optional group_id, then
         * either CIRCULAR_TAIL with longitude and latitude or POLYGONAL_TAIL with the corner list.
         */
        private const val URL_REF_POINTS_CREATE = "/ajax/refpoints.php?s=1&type=%s&name=%s&contact=%s&use_as_address=%s&radius=%s"
        private const val CIRCULAR_TAIL = "&x=%s&y=%s"
        private const val POLYGONAL_TAIL = "&corners=%s"
        /**
         * Bounding box given as lon,lat of the lower-left corner followed by lon,lat of the
         * upper-right corner; getReferencePoints fills it.
         */
        private const val URL_REF_POINTS_GET = "/ajax/refpoints.php?c=1&bb=%s,%s,%s,%s"
        private const val URL_API_POI_GET = "/api/poi/%s"
        private const val URL_API_GET_POIS_FROM_GROUP = "/api/pois?filter_by=group_id&filter_values="
        private const val URL_API_POI_SCHEMA = "/api/poi/custom-fields-schema"
        private const val URL_VEHICLE_STATUSES = "/ajax/status.php?vehId=%s&l=1"
        private const val URL_STATUS = "/ajax/status.php?vehId=%s"
        private const val URL_SET_VEHICLE_STATUS = "/ajax/status.php?vehId=%s&s=1&status=%s"
        private const val URL_EVENT_ARRAY = "/ajax/alerts.php?eId=%s"
        private const val URL_DRIVERS_LIST = "/ajax/drivers.php?l=1"
        private const val URL_COMMAND_LIST = "/ajax/cmdList.php?vehId="
        private const val URL_COMMAND_PARAMS = "/ajax/cmdParams.php?vehId=%s&cmdName=%s"
        private const val URL_COMMAND_SEND = "/ajax/cmdSend.php?vehId=%s&cmdName=%s"
        private const val URL_COMMAND_HISTORY = "/ajax/cmdHist.php?vehId=%s&pLen=%s"
        private const val URL_SET_DRIVER = "/ajax/drivers.php?s=1&vehId=%s&objId=%s"
        private const val URL_RESET_DRIVER = "/ajax/drivers.php?d=1&vehId=%s"
        private const val URL_GET_TRIP_POINT_ALERTS = "/ajax/alerts.php?pId=%s"
        /**
         * Uses %d for the id, the address flag and the group, so only integer arguments fit;
         * updatePlace formats it with Locale.ROOT.
         */
        private const val URL_SET_PLACE =
            "/ajax/refpoints.php?s=1&id=%d&name=%s&contact=%s&use_as_address=%d&group_id=%d"
        private const val URL_DELETE_PLACE = "/ajax/refpoints.php?d=1&id=%d"
        private const val URL_UPDATE_DRIVER = "/ajax/drivers.php?update=1&driver_id=%s"
        internal const val URL_UPDATE_ASSET = "/ajax/vehicles.php?update=1&id=%s"
        private const val URL_DRIVER_PICTURE = "/images/attribs/driver/picture_"
        private const val URL_ASSET_PICTURE = "/images/attribs/vehicle/picture_"
        private const val URL_SAVE_TICKET = "/ajax/tickets.php?vehId=%s&cmd=save"
        private const val URL_SAVE_TICKET_NO_VEHICLE = "/ajax/tickets.php?cmd=save"
        private const val URL_GEOFENCE_GROUPS_LIST = "/ajax/namedPlaceGroups.php?cmd=list"
        private const val URL_GEOFENCE_GROUP_UPDATE = "/ajax/namedPlaceGroups.php?cmd=update"
        private const val URL_CREATE_GEOFENCE_GROUP = "/ajax/namedPlaceGroups.php?cmd=create"
        private const val URL_DELETE_GEOFENCE_GROUPS = "/ajax/namedPlaceGroups.php?cmd=delete&id="
        private const val URL_INSPECTION_FORMS = "/ajax/app/supervisor.php?cmd=getInspectionForms"
        private const val URL_NORMAL_FORMS = "/ajax/surveys.php?cmd=list"
        private const val URL_FORM_UPLOAD = "/ajax/surveyResponses.php?cmd=respond"
        private const val URL_FORM_PHOTO_UPLOAD = "/ajax/surveyResponses.php?cmd=uploadPhoto"
        /**
         * Filled with client, user and player id by registerForNotificationsCall; after
         * formatting, spaces are turned into %20.
         */
        private const val URL_REGISTER_FOR_NOTIFICATIONS =
            "/ajax/notifications.php?cmd=register&app=startrack&client=%s&user=%s&player_id=%s"
        private const val URL_UNREGISTER_FOR_NOTIFICATIONS =
            "/ajax/notifications.php?cmd=unregister&app=startrack&client=%s&user=%s&player_id=%s"
        /**
         * versionCheck appends the installed version text directly after the trailing '='.
         */
        private const val URL_VERSION_CHECK =
            "/ajax/app/versionCheck.php?os=android&appName=supervisor&installedVersion="
        private const val URL_PREFERENCES = "/ajax/prefs.php?mobile=1"

        /**
         * Scheme prefix placed before server.url in every handwritten URL and in the Retrofit base
         * URL.
         */
        const val http = "https://"
    }

    /**
     * Thrown inside withLoginRetry blocks on a 401 from Retrofit calls or an auth error reported
     * in the drivers list. It is neither an IOException nor a JSONException, so the blocks' own
     * catch clauses let it pass out to withLoginRetry.
     */
    class AuthErrorException : Exception()

    /**
     * Shared Server object. setServer changes its fields in place rather than replacing it, and
     * every handwritten URL reads server.url at call time.
     */
    val server: Server = server
    /**
     * GET/POST helper built on okHttpClient; okHttpGet and okHttpPost delegate to it.
     */
    var httpClient: HttpClient
    /**
     * One Gson instance, also given to HttpClient and LoginRepository, and used here for the
     * driver list, the POI schema and geofence groups.
     */
    val gson = Gson()
    val okHttpClient: OkHttpClient
    /**
     * Typed Retrofit interface used for preferences, vehicle statuses, tracker user statuses and
     * normal forms; every other call builds its URL by hand.
     */
    val service: StartrackApiService
    /**
     * Provides both login and the withLoginRetry wrapper that most data calls run through.
     */
    var loginRepository: LoginRepository

    init {
        // The CookieManager holds cookies in memory for as long as this Api lives. ACCEPT_ALL
        // stores cookies from any host, not only from the origin server.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        // The same jar serves every request made through this client, so cookies from the login
        // call are sent with later data calls.
        val cookieJar: CookieJar =
            LoginCookieJar(JavaNetCookieJar(cookieManager), CrashReporting)

        // A single client carries all traffic: connecting may take up to 30 seconds and each read
        // up to 3 minutes.
        okHttpClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.MINUTES)
            .addInterceptor { chain: Interceptor.Chain ->
                // add via parameter
                val original = chain.request()
                // Combines the app code name from resources with the fixed version text 4.6.0. The
                // result is added as the via parameter on every request, including Retrofit's,
                // because they share this client.
                val viaValue = "android-${mContext.getString(R.string.app_code_name)}-4.6.0"
                // addQueryParameter encodes the value and appends it after any existing query, so
                // HttpUrl chooses between '?' and '&'.
                val url = original.url.newBuilder()
                        .addQueryParameter("via", viaValue)
                        .build()
                val request: Request

                request = original.newBuilder()
                        .url(url)
                        .build()
                chain.proceed(request)
            }
            .addInterceptor { chain ->
                val request = chain.request()

                // elapsedRealtime is monotonic, so wall-clock changes cannot skew the measured
                // time. This interceptor is added second, so the request it times already carries
                // the via parameter.
                val startMillis = SystemClock.elapsedRealtime()
                val response = chain.proceed(request)
                val finishMillis = SystemClock.elapsedRealtime()

                // Reports method, full URL, status code and elapsed milliseconds for each
                // response. A request whose proceed throws never reaches this line.
                CrashReporting.response(request.method, request.url, response.code, finishMillis - startMillis)

                response
            }
            .build()

        // HttpClient receives the same client and therefore shares its cookies, timeouts and
        // interceptors.
        httpClient = HttpClient(okHttpClient, gson, server)

        // Retrofit uses the first converter factory that accepts a type. Scalars is registered
        // first, so String bodies stay plain text and all other types go to Gson. The base URL is
        // fixed here from server.url.
        service = Retrofit.Builder()
            .baseUrl(http + server.url)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(StartrackApiService::class.java)

        // Receives the same client, Gson and Server object, so login cookies land in the shared
        // jar.
        loginRepository = LoginRepository(mContext.applicationContext as StartrackApp, server, gson, okHttpClient, credentialsRepository)
    }

    /**
     * Returns the body as nullable text; IOException is not caught here and is left to each
     * caller's catch.
     */
    private fun okHttpGet(url: String): String? = httpClient.okHttpGet(url)

    private fun okHttpPost(url: String, values: ContentValues?) = httpClient.okHttpPost(url, values)

    fun login(): Boolean = loginRepository.login()

    /**
     * Passes explicit client, user and password to LoginRepository, unlike the no-argument
     * login().
     */
    fun sendLoginRequest(client: String, user: String, password: String): LoginResult {
        return loginRepository.loginWithCredentials(client, user, password)
    }

    /**
     * Passes a request built by getAlertsListRequest to the withLoginRetry overload that takes it,
     * and maps a null result to an empty list.
     */
    fun getAlertsList(context: Context, forceUpdate: Boolean): List<Alert> = loginRepository.withLoginRetry(getAlertsListRequest(context, this, forceUpdate)) ?: emptyList()

    /**
     * For example, assetID 12 and numberOfTrips 5 give /ajax/trips.php?vehId=12&pLen=5. I/O and
     * JSON failures yield an empty list, and a null from withLoginRetry also becomes an empty
     * list, so callers never receive null.
     */
    fun getTripsList(assetID: Long?, numberOfTrips: Int): ArrayList<TripInformation> = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_GET_TRIPS_LIST, assetID, numberOfTrips)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            TripInformation.getTripsList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            ArrayList()
        } catch (e: JSONException) {
            e.printStackTrace()
            ArrayList()
        }
    } ?: ArrayList()

    /**
     * Parses the same trip list format as getTripsList, filtered by driver. Unlike getTripsList,
     * failures come back as null, so callers must check for it.
     */
    fun getTripsByDriver(driverID: Long?, pageLength: Int): ArrayList<TripInformation>? = loginRepository.withLoginRetry {
        val url = String.format(URL_TRIPS_BY_DRIVER, driverID, pageLength)
        val fullUrl = http + server.url + url
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            TripInformation.getTripsList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A null body counts as a failure and returns null before any JSON parsing.
     */
    fun getTripPointAlertsList(pointId: Long): List<Alert>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_GET_TRIP_POINT_ALERTS, pointId)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            if (response != null) {
                val jsonResponse = JSONObject(response)
                Alert.getAlertList(jsonResponse)
            } else
                null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    @Deprecated("Context was used to update fleet status but this is repository's responsibility.", replaceWith = ReplaceWith("fsUpdate()"))
    fun fsUpdate(context: Context): Boolean? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_FSUPDATE
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data")) {
                val vehicles = jsonResponse.getJSONArray("data")
                (context.applicationContext as StartrackApp).setCurrentVehiclesData(AssetModel.getFSUpdateArray(vehicles))

                true
            } else
                false
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns the parsed fleet instead of storing it. A false success flag, null data and caught
     * errors all fall through to the final null.
     */
    fun fsUpdate(): ArrayList<AssetModel>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_FSUPDATE
        try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data")) {
                val vehicles = jsonResponse.getJSONArray("data")
                return@withLoginRetry AssetModel.getFSUpdateArray(vehicles)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return@withLoginRetry null
    }

    /**
     * Fetches the summary of a single trip by id; I/O and parse errors give null.
     */
    fun getTripInformation(tripId: Long): TripInformation? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_GET_TRIP_INFO, tripId)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            TripInformation.getTripInformation(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Fetches the point list of a trip from tripPoints.php and parses it with Trip.getTrip; errors
     * give null.
     */
    fun getTrip(tripId: Long): Trip? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_TRIP_GET, tripId)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            Trip.getTrip(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Computed property: every read runs a blocking Retrofit call and is not wrapped in
     * withLoginRetry. A non-2xx answer has a null body() and so yields null.
     */
    val preferences: ApiPreferences? get() {
        try {
            val preferencesCall = service.getPreferences()
            val preferences = preferencesCall.execute().body()
            return preferences?.data
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * vehId is concatenated onto the trailing '=', so id 3 gives cmdList.php?vehId=3. Failures,
     * and a null from withLoginRetry, give an empty list.
     */
    fun getCommandList(vehId: Long): ArrayList<Command> = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_COMMAND_LIST + vehId
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            Command.getCommandList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            ArrayList()
        } catch (e: JSONException) {
            e.printStackTrace()
            ArrayList()
        }
    } ?: ArrayList()

    /**
     * commandName is inserted into the query as given, without encoding.
     */
    fun getCommandParams(vehId: Long, commandName: String?): ArrayList<CommandParameter>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_COMMAND_PARAMS, vehId, commandName)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            CommandParameter.getCommandParameters(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Longitude comes before latitude for each corner. For example, lower-left (lat 10, lng 20)
     * and upper-right (lat 11, lng 21) give bb=20.0,10.0,21.0,11.0.
     */
    fun getReferencePoints(bottomLeft: LatLng, upperRight: LatLng): ArrayList<ReferencePoint>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_REF_POINTS_GET, bottomLeft.longitude, bottomLeft.latitude, upperRight.longitude, upperRight.latitude)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            ReferencePoint.getReferencePointsList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * URLEncoder applies form encoding, so a space in the hint becomes '+'; for example 'north
     * gate' is sent as north+gate.
     */
    fun getReferencePointsSearch(hint: String?): ArrayList<ReferencePoint>? = loginRepository.withLoginRetry {
        // The hint goes into the query encoded.
        val fullUrl = http + server.url + String.format(URL_REF_POINT_SEARCH, URLEncoder.encode(hint, "UTF-8"))
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            ReferencePoint.getReferencePointsList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Shared by both create methods. It sends the finished URL as a GET and, on success, builds
     * the place from the first element of the data array. An empty data array raises JSONException
     * and so yields null.
     */
    private fun storeReferencePoint(url: String): ReferencePoint? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val response = okHttpGet(url)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success")) {
                ReferencePoint.getReferencePoint(jsonResponse.getJSONArray("data").getJSONObject(0))
            } else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A groupID of -1 leaves group_id out. For example, type 1, name Depot, no contact, address
     * flag true, radius 50 and group 4 give
     * ...&name=Depot&contact=&use_as_address=1&radius=50&group_id=4, followed by x=longitude and
     * y=latitude. Only a charset failure returns null here; network and parse failures are handled
     * in storeReferencePoint.
     */
    fun storeCircularReferencePoint(name: String?, contact: String?, useAsAddress: Boolean, type: Int, radius: Int, longitude: Double, latitude: Double, groupID: Long): ReferencePoint? {
        val fullUrl: String
        try {
            val encodedName = URLEncoder.encode(name, "UTF-8")
            val encodedContact =
                if (contact == null) "" else URLEncoder.encode(contact, "UTF-8")
            fullUrl = http + server.url +
                    String.format(URL_REF_POINTS_CREATE,
                        type,
                        encodedName,
                        encodedContact,
                        if (useAsAddress) 1 else 0,
                        radius) +
                    (if (groupID != -1L) "&group_id=$groupID" else "") +
                    String.format(CIRCULAR_TAIL, longitude, latitude)
        } catch (ex: UnsupportedEncodingException) {
            return null
        }
        return storeReferencePoint(fullUrl)
    }

    /**
     * radius is sent for polygons too. Each corner is written as longitude, %20, latitude, and
     * corners are joined by commas; storeReferencePoint does the request and parsing.
     */
    fun storePolygonalReferencePoint(name: String?, contact: String?, useAsAddress: Boolean, type: Int, radius: Int, points: ArrayList<LatLng>, groupID: Long): ReferencePoint? {
        val fullUrl: String
        try {
            val encodedName = URLEncoder.encode(name, "UTF-8")
            val encodedContact =
                if (contact == null) "" else URLEncoder.encode(contact, "UTF-8")
            val baseUrl = http + server.url +
                    String.format(URL_REF_POINTS_CREATE,
                        type,
                        encodedName,
                        encodedContact,
                        if (useAsAddress) 1 else 0,
                        radius) +
                    if (groupID != -1L) "&group_id=$groupID" else ""

            val sb = StringBuilder()
            // For example, points (lat 1, lng 2) and (lat 3, lng 4) build 2.0%201.0,4.0%203.0,
            // with a trailing comma.
            points.forEach {
                sb.append(it.longitude).append("%20").append(it.latitude).append(",")
            }
            // Drops the trailing comma left by the loop.
            val corners = sb.substring(0, sb.length - 1)

            // The corner text is passed as a format argument, not as the pattern, so its %20
            // sequences are not read as format specifiers.
            fullUrl = baseUrl + String.format(POLYGONAL_TAIL, corners)
            Log.d("PURL", "Polygonal url = $fullUrl")
        } catch (ex: UnsupportedEncodingException) {
            return null
        }
        return storeReferencePoint(fullUrl)
    }

    /**
     * Reads from the /api/poi/{id} path, where data is a single object rather than the array the
     * ajax endpoints return; it is parsed with getReferencePointFromApi.
     */
    fun getReferencePoint(id: String?): ReferencePoint? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_API_POI_GET, id)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)

            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success"))
                ReferencePoint.getReferencePointFromApi(jsonResponse.getJSONObject("data"))
            else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Has no success check: a response without a data array raises JSONException and returns null.
     */
    fun getPoisOfGroup(groupId: Long): ArrayList<ReferencePoint>? = loginRepository.withLoginRetry {
        val fullUrl = "$http${server.url}$URL_API_GET_POIS_FROM_GROUP$groupId"
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            ReferencePoint.getReferencePointsFromApi(jsonResponse.getJSONArray("data"))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /** The JSON schema of the places' custom fields. */
    fun getPoisJsonSchema(): PoiJsonSchema? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            // The data object is serialised back to a string so Gson can map it onto
            // PoiJsonSchema.
            val jsonResponse = JSONObject(okHttpGet(http + server.url + URL_API_POI_SCHEMA))
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data"))
                gson.fromJson(jsonResponse.getJSONObject("data").toString(), PoiJsonSchema::class.java)
            else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Replaces a place's custom fields. Each value goes as the schema's type says: "true"/"false" as a
     * boolean, integer and number fields as numbers (text that is no number as null), the rest as text.
     */
    fun updatePoiCustomFields(id: Long, customFields: Map<String, String>, schema: PoiJsonSchema?): Boolean? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val fields = JSONObject()
            // For example, with an integer-typed field, ' 12 ' is sent as 12 and 'abc' as JSON
            // null, while 'yes' for a boolean field becomes false. A null schema sends every value
            // as text.
            customFields.forEach { (name, value) ->
                fields.put(name, when (schema?.properties?.get(name)?.type) {
                    "boolean" -> value == "true"
                    "integer" -> value.trim().toLongOrNull() ?: JSONObject.NULL
                    "number" -> value.trim().toDoubleOrNull() ?: JSONObject.NULL
                    else -> value
                })
            }
            // The whole field object is posted as one JSON string under custom_fields, to the same
            // /api/poi/{id} path used for reading.
            val values = ContentValues(1)
            values.put("custom_fields", fields.toString())
            JSONObject(okHttpPost(http + server.url + String.format(URL_API_POI_GET, id), values)).optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Ajax variant that lists the statuses for one vehicle (l=1). It needs both success and
     * non-null data, otherwise it returns null.
     */
    fun getVehicleStatusList(vehicleID: Long?): ArrayList<VehicleStatus>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_VEHICLE_STATUSES, vehicleID)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data"))
                VehicleStatus.getVehicleStatuses(jsonResponse.getJSONArray("data"))
            else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Retrofit variant. A 401 becomes AuthErrorException, which escapes the catch clauses below.
     * Other non-2xx codes give null, and a 2xx with no body gives null through body()?.
     */
    fun getVehicleStatusList(): List<VehicleStatus>? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val vehicleStatusesCall = service.getVehicleStatuses()
            val response = vehicleStatusesCall.execute()
            when {
                response.isSuccessful -> response.body()?.data
                response.code() == 401 -> throw AuthErrorException()
                else -> null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Follows the same flow as the Retrofit getVehicleStatusList: 2xx gives the data list, 401
     * throws AuthErrorException, anything else gives null.
     */
    fun getTrackerUserStatusList(): List<TrackerUserStatus>? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val call = service.getTrackerUserStatuses()
            val response = call.execute()
            when {
                response.isSuccessful -> response.body()?.data
                response.code() == 401 -> throw AuthErrorException()
                else -> null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the server's success flag, with false on caught errors. The nullable return type
     * comes from withLoginRetry's result.
     */
    fun setVehicleStatus(id: Long, status: Long): Boolean? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_SET_VEHICLE_STATUS, id, status)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)

            val jsonResponse = JSONObject(response)
            jsonResponse.optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Caught errors fall through to the trailing null.
     */
    fun getStopsList(assetID: Long, stopsPreviewNumber: Int): ArrayList<Stop>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_GET_STOPS_LIST, assetID, stopsPreviewNumber)
        try {
            val response = okHttpGet(fullUrl)
            return@withLoginRetry Stop.getStopsList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        null
    }

    /**
     * Lists stops recorded at one reference point, limited by pLen; errors give null.
     */
    fun getStopsInPlaceList(refPointID: Long, stopsPreviewNumber: Int): ArrayList<Stop>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_GET_STOPS_IN_PLACE_LIST, refPointID, stopsPreviewNumber)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            Stop.getStopsList(JSONObject(response))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The requested assetID is passed to AssetStatus.getStatus together with the data object.
     */
    fun getStatus(assetID: Long): AssetStatus? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_STATUS, assetID)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data")) {
                val data = jsonResponse.getJSONObject("data")
                AssetStatus.getStatus(data, assetID)
            } else
                null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Requires both success and non-null data before parsing the history array; otherwise it
     * returns null.
     */
    fun getCommandHistory(assetID: Long, length: Int): ArrayList<CommandHistoryItem>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_COMMAND_HISTORY, assetID, length)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data")) {
                CommandHistoryItem.getCommandHistory(jsonResponse.getJSONArray("data"))
            } else
                null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * params is appended unchanged after cmdName, so it must be a ready-encoded query fragment
     * beginning with '&', such as &p1=5. The raw response text is returned unparsed, which is why
     * only IOException is caught.
     */
    fun sendCommand(vehicleId: Long, command: Command, params: String?): String? = loginRepository.withLoginRetry {
        var fullUrl = http + server.url + String.format(URL_COMMAND_SEND, vehicleId, command.commandName)
        if (params != null)
            fullUrl += params
        return@withLoginRetry try {
            okHttpGet(fullUrl)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The auth-error message is checked only when success is true, and the comparison ignores
     * case. A match throws AuthErrorException out of the block; a null from withLoginRetry becomes
     * an empty list.
     */
    fun fetchDriverList(): List<AssetDriver> = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_DRIVERS_LIST
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            // gson.fromJson returns null for a null or empty response, which reads as no success.
            val driversResponse = gson.fromJson(response, DriversResponse::class.java)
            if (driversResponse?.success == true) {
                if (driversResponse.errorMsg?.toLowerCase(Locale.getDefault()) == "auth error") throw AuthErrorException()
                driversResponse.data
            } else
                emptyList()
        } catch (e: IOException) {
            e.printStackTrace()
            emptyList()
        } catch (e: JSONException) {
            e.printStackTrace()
            emptyList()
        }
    } ?: emptyList()

    /**
     * Returns the server's success flag. Caught errors and a null from withLoginRetry both become
     * false, so the result is never null.
     */
    fun setDriver(assetID: Long, newDriverID: Long): Boolean = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val fullUrl = http + server.url + String.format(URL_SET_DRIVER, assetID, newDriverID)
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            jsonResponse.optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    } ?: false

    /**
     * Clears the vehicle's driver; like setDriver it returns the success flag, but it keeps the
     * nullable type from withLoginRetry.
     */
    fun resetDriver(assetID: Long): Boolean? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_RESET_DRIVER, assetID)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            jsonResponse.optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Requires success and non-null data before parsing the receivers; otherwise it returns null.
     */
    fun getEventPersonsList(eventID: Long): LinkedList<EventReceiver>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(URL_EVENT_ARRAY, eventID)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data")) {
                EventReceiver.getPersonsList(jsonResponse.getJSONArray("data"))
            } else
                null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the alert list carried in the response, parsed like getTripPointAlertsList, rather
     * than a success flag.
     */
    fun deleteAlert(alertID: Long): List<Alert>? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val fullUrl = http + server.url + String.format(URL_RED_FLAGS_DELETE, alertID)
            val response = okHttpGet(fullUrl)

            if (response != null) {
                val jsonResponse = JSONObject(response)
                Alert.getAlertList(jsonResponse)
            } else
                null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * alertIDs goes into the ids parameter unchanged, so callers pass an already formatted id
     * list; the URL pattern is the same as deleteAlert's.
     */
    fun deleteAlerts(alertIDs: String?): List<Alert>? = loginRepository.withLoginRetry {
        return@withLoginRetry try {
            val fullUrl = http + server.url + String.format(URL_RED_FLAGS_DELETE, alertIDs)
            val response = okHttpGet(fullUrl)

            if (response != null) {
                val jsonResponse = JSONObject(response)
                Alert.getAlertList(jsonResponse)
            } else
                null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Unlike the create methods, group_id is always sent here. The request is a GET whose success
     * flag is returned, with null on caught errors.
     */
    fun updatePlace(placeID: Long, name: String?, contact: String?, useAsAddress: Boolean, groupID: Long): Boolean? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url
        return@withLoginRetry try {
            val encodedName = URLEncoder.encode(name, "UTF-8")
            val encodedContact =
                if (contact == null) "" else URLEncoder.encode(contact, "UTF-8")
            // %d is used for the numbers here, so Locale.ROOT is passed to String.format to keep
            // the digits ASCII whatever the device's locale.
            val url = fullUrl + String.format(Locale.ROOT, URL_SET_PLACE, placeID, encodedName, encodedContact, if (useAsAddress) 1 else 0, groupID)
            val response = okHttpGet(url)

            JSONObject(response).optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun deletePlace(placeID: Long): Boolean? = loginRepository.withLoginRetry {
        // Locale.ROOT keeps the %d id in ASCII digits.
        val fullUrl = http + server.url + String.format(Locale.ROOT, URL_DELETE_PLACE, placeID)
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)

            val jsonResponse = JSONObject(response)
            jsonResponse.optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Only non-null fields go into the POST body. The block always returns an
     * UpdateDriverResponse: result false on any failure, or true with the raw JSON and an optional
     * picture id on success.
     */
    fun updateDriver(driverID: Long, firstName: String?, lastName: String?, mobile: String?, license: String?, expiration: String?): UpdateDriverResponse? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(Locale.getDefault(), URL_UPDATE_DRIVER, driverID)
        val values = ContentValues(6)
        if (firstName != null)
            values.put("first_name", firstName)
        if (lastName != null)
            values.put("last_name", lastName)
        if (mobile != null)
            values.put("mobile_number", mobile)
        if (license != null)
            values.put("license", license)
        if (expiration != null)
            values.put("license_expiration", expiration)
        // Starts as a failure, so every caught error returns this object with result false.
        val result = UpdateDriverResponse()
        result.result = false
        try {
            val response = okHttpPost(fullUrl, values)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success")) {
                result.jsonResponse = response
                result.result = true
                if (!jsonResponse.isNull("picture"))
                    result.imageID = jsonResponse.getString("picture")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return@withLoginRetry result
    }

    /**
     * Posts only the base64 picture to the same driver-update URL. The result is built the same
     * way as in updateDriver.
     */
    fun updateDriverPhoto(driverID: Long, base64Picture: String): UpdateDriverResponse? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(Locale.getDefault(), URL_UPDATE_DRIVER, driverID)
        val values = ContentValues(1)
        values.put("picture", base64Picture)
        val result = UpdateDriverResponse()
        result.result = false
        try {
            val response = okHttpPost(fullUrl, values)
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success")) {
                result.jsonResponse = response
                result.result = true
                if (!jsonResponse.isNull("picture"))
                    result.imageID = jsonResponse.getString("picture")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        result
    }

    /**
     * The raw response is stored before the success check, so a failed call still carries the
     * server text. An empty or null picture string is not sent.
     */
    fun updateAsset(assetID: Long, description: String?, base64Picture: String?): UpdateDriverResponse? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + String.format(Locale.getDefault(), URL_UPDATE_ASSET, assetID)
        val values = ContentValues(2)
        if (description != null)
            values.put("description", description)
        if (base64Picture != null && base64Picture.isNotEmpty())
            values.put("picture", base64Picture)
        val result = UpdateDriverResponse()
        result.result = false
        try {
            val response = okHttpPost(fullUrl, values)
            result.jsonResponse = response
            val jsonResponse = JSONObject(response)
            if (jsonResponse.optBoolean("success")) {
                result.result = true
                if (!jsonResponse.isNull("picture")) {
                    // A picture value that cannot be read as a string is only logged; result stays
                    // true.
                    try {
                        result.imageID = jsonResponse.getString("picture")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        result
    }

    /**
     * Both public helpers differ only in the ImageType passed to imageUrl.
     */
    fun driverImageUrl(pictureId: String, isThumbnail: Boolean): String = imageUrl(pictureId, isThumbnail, ImageType.Driver)

    fun assetImageUrl(pictureId: String, isThumbnail: Boolean): String = imageUrl(pictureId, isThumbnail, ImageType.Asset)

    private fun imageUrl(pictureId: String, isThumbnail: Boolean, imageType: ImageType): String {
        val urlPrefix = when (imageType) {
            ImageType.Asset -> URL_ASSET_PICTURE
            ImageType.Driver -> URL_DRIVER_PICTURE
        }

        // a trailing ";<digit>" encodes the image format
        val hasImageIndex = pictureId.matches(Regex(".*;\\d"))
        // matches() tests the whole string, so 'abc;3' is cut to 'abc'. 'abc;12' does not match
        // and keeps its suffix, giving picture_abc;12.jpg.
        val imgLoc = if (hasImageIndex) pictureId.dropLast(2) else pictureId
        return getUrlWithAppendedPath(
            urlPrefix +
                    imgLoc +
                    (if (isThumbnail) "_thumb" else "") +
                    when {
                        // A suffix digit other than 1 to 3 is still stripped but falls back to
                        // .jpg, as does an id with no suffix.
                        pictureId.endsWith(";3") -> ".png"
                        pictureId.endsWith(";2") -> ".jpg"
                        pictureId.endsWith(";1") -> ".gif"
                        else -> ".jpg"
                    })
    }

    /**
     * A null vehicleID selects the URL without vehId. Empty screenshots are left out, and caught
     * errors or a null from withLoginRetry give false.
     */
    fun createTicket(vehicleID: Long?, comment: String?, screenshot1_base64: String?, screenshot2_base64: String?): Boolean = loginRepository.withLoginRetry {
        val fullUrl = http + server.url +
                if (vehicleID == null)
                    URL_SAVE_TICKET_NO_VEHICLE
                else
                    String.format(Locale.getDefault(), URL_SAVE_TICKET, vehicleID)
        val values = ContentValues(3)
        if (comment != null)
            values.put("comment", comment)
        if (screenshot1_base64 != null && screenshot1_base64.isNotEmpty())
            values.put("screenshot_1", screenshot1_base64)
        if (screenshot2_base64 != null && screenshot2_base64.isNotEmpty())
            values.put("screenshot_2", screenshot2_base64)
        return@withLoginRetry try {
            val response = okHttpPost(fullUrl, values)
            JSONObject(response).optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    } ?: false

    /**
     * Copies name, url and urlImage into the existing Server, so anything holding that same object
     * sees the new values. The Retrofit service keeps the base URL it was built with.
     */
    @Suppress("unused")
    fun setServer(server: Server) {
        this.server.name = server.name
        this.server.url = server.url
        this.server.urlImage = server.urlImage

    }

    /**
     * path must begin with '/', as every constant here does.
     */
    fun getUrlWithAppendedPath(path: String): String {
        return http + server.url + path
    }

    /**
     * Passes a request built by changeInsuranceExpirationRequest to withLoginRetry, in the same
     * way as getAlertsList.
     */
    fun changeInsuranceExpiration(vehId: Long, dateStr: String): Boolean? = loginRepository.withLoginRetry(changeInsuranceExpirationRequest(vehId, dateStr, this))

    /**
     * The anonymous TypeToken subclass keeps the ArrayList<GeofenceGroup> element type that
     * erasure would lose, so Gson builds GeofenceGroup objects instead of maps. A false success
     * flag or null data falls through to null.
     */
    fun getGeofenceGroups(): ArrayList<GeofenceGroup>? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_GEOFENCE_GROUPS_LIST
        try {
            val jsonResponse = JSONObject(okHttpGet(fullUrl))
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data")) {
                return@withLoginRetry gson.fromJson(jsonResponse.getJSONArray("data").toString(), object : TypeToken<ArrayList<GeofenceGroup>>() {}.type)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return@withLoginRetry null
    }

    /**
     * Posts id, name and color as form values and returns the success flag, with false on caught
     * errors.
     */
    fun updateGeofenceGroup(id: Long, name: String?, color: String?): Boolean? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_GEOFENCE_GROUP_UPDATE
        return@withLoginRetry try {
            val values = ContentValues(3)
            values.put("id", id)
            values.put("name", name)
            values.put("color", color)

            JSONObject(okHttpPost(fullUrl, values)).optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns the created group parsed from the data object, or null when success is false, data
     * is null or an error is caught.
     */
    fun createGeofenceGroup(name: String?, color: String?): GeofenceGroup? = loginRepository.withLoginRetry {
        val fullUrl = http + server.url + URL_CREATE_GEOFENCE_GROUP
        return@withLoginRetry try {
            val values = ContentValues(2)
            values.put("name", name)
            values.put("color", color)

            val responseJson = okHttpPost(fullUrl, values)
            val jsonResponse = JSONObject(responseJson)
            if (jsonResponse.optBoolean("success") && !jsonResponse.isNull("data"))
                GeofenceGroup.fromJsonData(jsonResponse.getJSONObject("data"))
            else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun deleteGeofenceGroup(id: Long): Boolean? = loginRepository.withLoginRetry {
        // The id is concatenated onto the trailing '=' of the delete URL.
        val fullUrl = http + server.url + URL_DELETE_GEOFENCE_GROUPS + id
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            JSONObject(response).optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Selects the URL prefix in imageUrl.
     */
    private enum class ImageType { Asset, Driver }

    /**
     * Not wrapped in withLoginRetry, and the status code is ignored. The response is closed at
     * once to release the connection, and I/O errors are only logged.
     */
    fun logout() {
        val url = http + server.url + URL_LOGOUT
        try {
            okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .build()
            ).execute().close()
        } catch (e: IOException) {
            Log.w("LoginRepository", e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Returns an unexecuted Call, leaving execute or enqueue to the caller. Client and user come
     * from the app's stored preferences. Only spaces are escaped, so a user name 'a b' goes out as
     * a%20b.
     */
    fun registerForNotificationsCall(playerID: String?): Call {
        val app = mContext.applicationContext as StartrackApp
        val url = http + server.url +
                String.format(Locale.getDefault(), URL_REGISTER_FOR_NOTIFICATIONS,
                    app.preferences?.clientId,
                    app.preferences?.userName,
                    playerID)

        return generateCall(url.replace(" ", "%20"))
    }

    /**
     * Takes client and user as arguments rather than reading the app preferences; the rest of the
     * flow matches registerForNotificationsCall.
     */
    fun unregisterForNotificationsCall(clientID: String?,
                                               user: String?,
                                               playerID: String?): Call {
        val url = http + server.url +
                String.format(Locale.getDefault(), URL_UNREGISTER_FOR_NOTIFICATIONS,
                        clientID,
                        user,
                        playerID)

        return generateCall(url.replace(" ", "%20"))
    }

    /**
     * Builds a plain GET through the shared client, so the cookie jar and both interceptors apply.
     */
    private fun generateCall(url: String): Call {
        val request = Request.Builder()
                .url(url)
                .build()

        return okHttpClient.newCall(request)
    }

    fun updateMeters(vehicleID: Long, key: String, value: Double): Boolean? = loginRepository.withLoginRetry {
        // key and value are concatenated without encoding. For example, vehicleID 7, key k and
        // value 1200.5 give /ajax/odometers.php?vehId=7&k=1200.5.
        val fullUrl = http + server.url + "/ajax/odometers.php?vehId=" + vehicleID + "&" + key + "=" + value
        return@withLoginRetry try {
            val response = okHttpGet(fullUrl)
            JSONObject(response).optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Not wrapped in withLoginRetry. It returns the raw body, or null on IOException, and leaves
     * parsing to the caller.
     */
    fun versionCheck() = try {
        okHttpGet(
            http + server.url + URL_VERSION_CHECK + "4.6.0"
        )
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    fun fetchInspectionForms(changedSince: Long = 0) = try {
        // A changedSince of 0 or less omits the filter; 1700 adds &changed_since=1700. The raw
        // body is returned, or null on IOException.
        val changedSinceParam = if (changedSince > 0) "&changed_since=$changedSince" else ""
        okHttpGet(http + server.url + URL_INSPECTION_FORMS + changedSinceParam)
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    /**
     * Returns the whole Retrofit body rather than a data field. A 401 throws AuthErrorException
     * out to withLoginRetry, and other failures give null.
     */
    fun fetchNormalForms(): FormsListResponse? = loginRepository.withLoginRetry {
        try {
            val responseCall = service.fetchNormalForms()
            val response = responseCall.execute()
            when {
                response.isSuccessful -> response.body()
                response.code() == 401 -> throw AuthErrorException()
                else -> null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Not wrapped in withLoginRetry; the raw response text is returned for the caller to
     * interpret. A null vehicleId is placed in the ContentValues as null.
     */
    fun uploadCompletedForm(formId: Long, json: String, vehicleId: Long?): String? {
        val values = ContentValues()
        values.put("id", formId)
        values.put("json", json)
        values.put("vehicle_id", vehicleId)
        return try {
            okHttpPost(http + server.url + URL_FORM_UPLOAD, values)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A formId of 0 or less leaves form_id out. pictureId is sent as response_id, and the raw
     * response or null on IOException is returned.
     */
    fun submitFormPhoto(pictureId: Long, encodedPhoto: String, formId: Long): String? {
        val values = ContentValues()
        if (formId > 0)
            values.put("form_id", formId)
        values.put("response_id", pictureId)
        values.put("photo", encodedPhoto)
        return try {
            okHttpPost(http + server.url + URL_FORM_PHOTO_UPLOAD, values)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
