package info.obvobex.startrackwebservices.http

import android.content.ContentValues
import com.google.gson.Gson
import info.obvobex.startrackwebservices.models.Server
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The plain GET / form POST behind Api's string-built calls. An expired session (HTTP 401) throws
 * Api.AuthErrorException so withLoginRetry logs in again; any other non-2xx answer is an
 * IOException.
 */
@Suppress("UNUSED_PARAMETER")
class HttpClient(private val okHttpClient: OkHttpClient, gson: Gson, server: Server) {

    @Throws(IOException::class, Api.AuthErrorException::class)
    fun okHttpGet(url: String): String? = execute(Request.Builder().url(url).build())

    /** Values are sent form-encoded; a null value is left out. */
    @Throws(IOException::class, Api.AuthErrorException::class)
    fun okHttpPost(url: String, values: ContentValues?): String? {
        val form = FormBody.Builder()
        // Each value is sent as its toString.
        values?.keySet()?.forEach { key -> values.get(key)?.let { form.add(key, it.toString()) } }
        return execute(Request.Builder().url(url).post(form.build()).build())
    }

    /**
     * use closes the response, and with it the body, on every path.
     */
    private fun execute(request: Request): String? = okHttpClient.newCall(request).execute().use { response ->
        if (response.code == 401) throw Api.AuthErrorException()
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${request.url.encodedPath}")
        // The body must be read inside use, before the response closes; a missing body gives null.
        response.body?.string()
    }
}
