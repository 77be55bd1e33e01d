/*
 * Fills an Anko AlertBuilder for a failed login with a fixed title, a message chosen by the
 * LoginResult subtype, and an OK button with an empty handler. It extends Lambda with arity 1 and
 * implements the builder function type, so an instance can be passed wherever an alert setup block
 * is expected.
 */
package info.obvobex.startrackwebservices

import android.content.DialogInterface

import info.obvobex.startrackwebservices.http.LoginResult

import kotlin.jvm.internal.Lambda

import org.jetbrains.anko.AlertBuilder

internal class LoginFailureAlert(
    private val result: LoginResult,
    private val activity: LoginActivity,
) : Lambda<Unit>(1), (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.titleResource = R.string.login_failed_title
        // Network and server errors put result.message into their message strings. Any other
        // result gets the generic login_failed text.
        alert.message = when (result) {
            is LoginResult.CredentialsError -> activity.getString(R.string.error_login_credentials)
            is LoginResult.AccountError -> activity.getString(R.string.error_login_account)
            is LoginResult.NetworkError -> activity.getString(R.string.error_login_network, result.message)
            is LoginResult.ServerError -> activity.getString(R.string.error_login_server, result.message)
            else -> activity.getString(R.string.login_failed)
        }
        alert.positiveButton(android.R.string.ok) { }
    }
}
