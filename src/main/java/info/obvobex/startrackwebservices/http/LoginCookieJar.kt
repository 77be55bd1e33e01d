package info.obvobex.startrackwebservices.http

import info.obvobex.startrackwebservices.app.CrashReporting
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Keeps cookies in [delegate] and reports a login answer that set no session cookie. */
class LoginCookieJar(private val delegate: CookieJar, private val crash: CrashReporting) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // This only logs. The cookies, even an empty list, still go to the delegate.
        if (url.encodedPath.endsWith(Api.URL_LOGIN) && cookies.isEmpty()) crash.log("login answer set no cookie: ${url.host}")
        delegate.saveFromResponse(url, cookies)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = delegate.loadForRequest(url)
}
