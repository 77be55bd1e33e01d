package info.obvobex.startrackwebservices.app

import android.util.Log
import okhttp3.HttpUrl

/** Reports what goes wrong on the network; here it is written to the log. */
object CrashReporting {
    private const val TAG = "CrashReporting"

    fun response(method: String, url: HttpUrl, code: Int, durationMs: Long) {
        // Only the encoded path is logged; the query string is left out.
        val line = "$method ${url.encodedPath} -> $code in $durationMs ms"
        // Codes of 400 and above are warnings, the rest debug.
        if (code >= 400) Log.w(TAG, line) else Log.d(TAG, line)
    }

    fun log(message: String) {
        Log.w(TAG, message)
    }
}
