package info.obvobex.startrackwebservices.http

import android.content.SharedPreferences

/** What LoginRepository logs in with: a password login, or a token from a login link. */
sealed class UserCredentials
data class PasswordCredentials(val client: String, val user: String, val password: String) : UserCredentials()
data class TokenCredentials(val token: String, val refreshToken: String) : UserCredentials()

/**
 * Keeps the user's login in the app's SharedPreferences. Storing a password login drops a token
 * and the other way round, so only the latest way of logging in is kept.
 */
class CredentialsRepository(private val prefs: SharedPreferences) {
    /**
     * These keys are what logins were stored under; renaming one loses the stored login.
     */
    private companion object {
        const val CLIENT = "info.obvobex.startrackwebservices.client"
        const val USER = "info.obvobex.startrackwebservices.user"
        const val PASSWORD = "info.obvobex.startrackwebservices.password"
        const val TOKEN = "info.obvobex.startrackwebservices.token"
    }

    /**
     * Writing null removes the token as well, since SharedPreferences treats a null string as a
     * removal.
     */
    var token: String?
        get() = prefs.getString(TOKEN, null)
        set(value) = prefs.edit().remove(CLIENT).remove(USER).remove(PASSWORD).putString(TOKEN, value).apply()

    fun setCredentials(client: String, user: String, password: String) =
        prefs.edit().remove(TOKEN).putString(CLIENT, client).putString(USER, user).putString(PASSWORD, password).apply()

    /** A login link carries no refresh token, so a stored token goes with an empty one. */
    fun getUserCredentials(): UserCredentials? {
        val client = prefs.getString(CLIENT, null)
        val user = prefs.getString(USER, null)
        val password = prefs.getString(PASSWORD, null)
        // When all three password fields are there, they win over a token.
        if (client != null && user != null && password != null) return PasswordCredentials(client, user, password)
        return token?.let { TokenCredentials(it, "") }
    }

    fun validCredentials(): Boolean = when (val c = getUserCredentials()) {
        is PasswordCredentials -> c.client.isNotBlank() && c.user.isNotBlank() && c.password.isNotEmpty()
        is TokenCredentials -> c.token.isNotBlank()
        null -> false
    }

    fun clear() = prefs.edit().remove(CLIENT).remove(USER).remove(PASSWORD).remove(TOKEN).apply()
}
