package info.obvobex.startrackwebservices.http

import com.google.gson.Gson
import info.obvobex.startrackwebservices.app.CrashReporting
import com.google.gson.JsonParseException
import java.io.IOException

/** The root of the server's JSON answers: `{"success": true|false, "errorMsg": "..."}`; subclasses add `data`. */
open class StsaApiResponse {
    /**
     * Gson fills these despite val. A missing `success` stays false and reads as a failure.
     */
    val success: Boolean = false
    val errorMsg: String? = null
}

/** An answer read only for its `errorMsg`. */
typealias StsaResponse = StsaApiResponse

/** Turns an error body into a message: its `errorMsg` when it is such JSON, else the body itself. */
class ErrorMessageParser(private val gson: Gson) {
    fun parseJsonError(url: String, errorBody: String): String = try {
        // Gson gives null for an empty body, and the body itself is used then. Malformed JSON
        // lands in the catch.
        gson.fromJson(errorBody, StsaApiResponse::class.java)?.errorMsg ?: errorBody
    } catch (e: JsonParseException) {
        errorBody
    }.also { CrashReporting.log("error from $url: $it") }
}

class UnauthorizedException : Exception("Unauthorized after logging in again")
class BadRequestIOException(message: String) : IOException(message)
class ForbiddenIOException(message: String) : IOException(message)
class NotFoundIOException(message: String) : IOException(message)
class RetryableHttpException(val code: Int, val errorContent: String) : IOException("HTTP $code: $errorContent")
class NotRetryableHttpException(val code: Int, val errorContent: String) : IOException("HTTP $code: $errorContent")
