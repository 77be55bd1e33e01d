/*
 * Outcomes of a password login: success or one of four failures, two carrying a message.
 */
package info.obvobex.startrackwebservices.http

sealed class LoginResult {
    object AccountError : LoginResult()
    object Success : LoginResult()
    data class ServerError(val message: String) : LoginResult()
    object CredentialsError : LoginResult()
    data class NetworkError(val message: String?) : LoginResult()
}
