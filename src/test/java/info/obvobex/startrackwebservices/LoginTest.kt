/*
 * Tests the login and session calls of app.api and the credentials repository against a
 * StandInServer on a free port from seed.json, with app.currentServer pointed at it before each
 * test. One test walks through every login outcome by changing the server's users and failures
 * between calls. The others check that an HTML error page counts as a server error and that an
 * expired session is renewed once.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.LoginResult
import info.obvobex.startrackwebservices.models.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer
import java.net.ServerSocket

/** The session layer (Api, LoginRepository) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as StartrackApp

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which address() then reports.
        server = StandInServer.start(0, javaClass.getResource("/seed.json")!!.readText()).trustIt()
        app.currentServer = Server("Stand-in", server.address())
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun eachLoginOutcomeMapsToItsResult() {
        // A wrong password must leave no valid credentials behind.
        assertEquals(LoginResult.CredentialsError, app.api.sendLoginRequest("demo", "ana", "wrong"))
        assertFalse(app.credentialsRepo.validCredentials())

        // blocked is set and then cleared on the same user, so the later logins succeed.
        server.state().list("users")[0].asJsonObject.addProperty("blocked", true)
        assertEquals(LoginResult.AccountError, app.api.sendLoginRequest("demo", "ana", "secret"))
        server.state().list("users")[0].asJsonObject.addProperty("blocked", false)

        // Only the next request fails with 503; the login after it succeeds.
        server.failNextWith(503)
        assertEquals(LoginResult.ServerError("Code 503"), app.api.sendLoginRequest("demo", "ana", "secret"))
        assertFalse(app.credentialsRepo.validCredentials())

        assertEquals(LoginResult.Success, app.api.sendLoginRequest("demo", "ana", "secret"))
        assertTrue(app.credentialsRepo.validCredentials())
        // the session cookie goes with the next call
        assertEquals(3, app.api.fsUpdate()?.size)

        // The port is bound and closed at once, so nothing listens there and the login gives
        // NetworkError instead of a server answer.
        val closedPort = ServerSocket(0).use { it.localPort }
        app.currentServer = Server("Gone", "localhost:$closedPort")
        assertTrue(app.api.sendLoginRequest("demo", "ana", "secret") is LoginResult.NetworkError)
    }

    @Test
    fun aServerErrorPageIsAServerError() {
        server.openRoute("/login.php") { it.text(502, "<html><body>Bad gateway</body></html>") }
        assertEquals(LoginResult.ServerError("Code 502"), app.api.sendLoginRequest("demo", "ana", "secret"))
    }

    @Test
    fun expiredSessionIsRenewedOnceAndTheFleetParsed() {
        app.credentialsRepo.setCredentials("demo", "ana", "secret")
        assertTrue(app.api.login())
        server.expireSessions()

        val fleet = app.api.fsUpdate()!!

        assertEquals(listOf("Truck 12", "Van 7", "Ana's phone"), fleet.map { it.description })
        assertEquals(-12.0464, fleet[0].latitude, 1e-6)
        assertEquals("Av. Central 100", fleet[1].placeName)
        // Two logins: the explicit one and the single renewal after the session expired.
        assertEquals(2, server.requests().count { it.startsWith("POST /login.php") })

        // a login that fails again gives no result rather than a retry loop
        server.expireSessions()
        // Changing the password on the server makes the renewal's login fail.
        server.state().list("users")[0].asJsonObject.addProperty("password", "changed")
        assertEquals(null, app.api.fsUpdate())
    }
}
