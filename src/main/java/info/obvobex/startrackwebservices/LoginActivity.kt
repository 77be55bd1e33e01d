/*
 * Signs the user in. onCreate lists the saved servers and fills the server fields from a tapped
 * one or from the app's current server. login validates the typed server, sends the request on an
 * IO dispatcher and reacts on the main thread. On success the preferences, saved servers and
 * logged-in flag are updated before MainActivity starts. onDestroy cancels loginScope and
 * dismisses the progress dialog.
 */
package info.obvobex.startrackwebservices

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import info.obvobex.startrackwebservices.adapters.ServersListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.LoginResult
import info.obvobex.startrackwebservices.models.Server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor

/**
 * Login screen: a saved server is picked from the list or a server name and address are typed, then
 * client, user and password. Success opens MainActivity with the extras this screen got; a failure
 * shows LoginFailureAlert.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * The server last put in the fields, checked against what is typed when login starts.
     */
    private var selectedServer: Server? = null
    private var progressDialog: ProgressDialog? = null
    private val loginScope = MainScope()

    private val edtServerName get() = findViewById<EditText>(R.id.edtServerName)
    private val edtServerUrl get() = findViewById<EditText>(R.id.edtServerUrl)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val app = application as StartrackApp

        // A copy of the saved servers' values, whose positions the click handler uses.
        val servers = ArrayList(app.savedServers.values)
        val lstServers = findViewById<ListView>(R.id.lstServers)
        lstServers.adapter = ServersListAdapter(this, servers) { _, _, position, _ ->
            showServer(servers[position])
        }
        if (servers.isEmpty()) {
            lstServers.visibility = View.GONE
            findViewById<View>(R.id.txtSavedServers).visibility = View.GONE
        }
        // The current server is both shown and treated as the selected one.
        app.currentServer?.let { showServer(it) }

        findViewById<Button>(R.id.btnLogin).setOnClickListener { login() }
    }

    override fun onDestroy() {
        loginScope.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun showServer(server: Server) {
        selectedServer = server
        edtServerName.setText(server.name)
        edtServerUrl.setText(server.url)
    }

    /**
     * Trims spaces; the password below is read untrimmed.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun login() {
        val app = application as StartrackApp
        val typed = Server(text(R.id.edtServerName), text(R.id.edtServerUrl))
        // An invalid server marks the address field and stops before anything is changed.
        if (!typed.isValid()) {
            edtServerUrl.error = getString(R.string.login_server_invalid)
            return
        }
        // A picked server keeps its image when its name and address were left as they were.
        val server = selectedServer?.takeIf { it.name == typed.name && it.url == typed.url } ?: typed
        // Set before the request, and kept even when the login then fails.
        app.currentServer = server
        val client = text(R.id.edtClient)
        val user = text(R.id.edtUser)
        val password = findViewById<EditText>(R.id.edtPassword).text.toString()

        // The dialog cannot be cancelled, so it blocks input until the result arrives.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.login_progress), true, false)
        loginScope.launch {
            val result = withContext(Dispatchers.IO) {
                app.api.sendLoginRequest(client, user, password).also {
                    // Preferences are taken from the api only on success and only when it has
                    // them, still on the IO thread.
                    if (it is LoginResult.Success) app.api.preferences?.let { prefs -> app.preferences = prefs }
                }
            }
            progressDialog?.dismiss()
            if (result is LoginResult.Success) {
                val servers = app.savedServers
                // Saved servers are keyed by address, so an entry with the same address is
                // replaced; the map is then written back through savedServers.
                servers[server.url] = server
                app.savedServers = servers
                app.loggedIn = true
                // from_notification, alert and alerts_list go on as SplashActivity passed them
                startActivity(intentFor<MainActivity>().putExtras(intent))
                finish()
            } else {
                // Every other result goes to LoginFailureAlert, and the fields stay as typed.
                alert(LoginFailureAlert(result, this@LoginActivity)).show()
            }
        }
    }
}
