/*
 * Splash screen that routes a launch to MainActivity or LoginActivity. onCreate keeps any
 * notification extras, and onStart opens a Branch session whose link parameters may switch the
 * server and log in with a token before init runs. init is a chain that calls itself again with
 * flags cleared: privacy notice, then version check, then permissions, then login. Network work
 * runs on Dispatchers.IO inside two scopes whose jobs onDestroy cancels, and the kept extras are
 * forwarded to whichever activity comes next.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.Server
import info.obvobex.startrackwebservices.util.NetworkUtils
import info.obvobex.startrackwebservices.util.PermissionUtils

import io.branch.referral.Branch
import io.branch.referral.Branch.BranchReferralInitListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.okButton
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    companion object {
        /**
         * Only permission results carrying this code are handled in onRequestPermissionsResult.
         */
        const val REQUEST_CODE_LOCATION_PERMISSION = 1
    }

    /**
     * Taken from the launch extras and forwarded unchanged by goToMain and goToLoginActivity.
     */
    private var alert: Alert? = null
    private var alerts: ArrayList<Alert>? = null
    private var fromNotification = false
    /**
     * Shown only during token login; any previous dialog is dismissed before a new one is created.
     */
    internal var progressDialog: ProgressDialog? = null
    /**
     * Each scope has its own Job so onDestroy can cancel both and stop coroutines resuming on a
     * destroyed activity.
     */
    private val versionTask = Job()
    private val versionScope = CoroutineScope(Dispatchers.Main + versionTask)
    private val loginTask = Job()
    private val loginScope = CoroutineScope(Dispatchers.Main + loginTask)

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
     * request location alone.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
    } else {
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        (application as StartrackApp).initApp()
        supportActionBar?.hide()

        val bundle = intent.extras
        bundle?.let {
            // These keys match the extras goToMain and goToLoginActivity put, so the values pass
            // through unchanged.
            alert = it.getSerializable("alert") as Alert?
            alerts = it.getSerializable("alerts_list") as ArrayList<Alert>?
            fromNotification = it.getBoolean("from_notification", false)
        }
        onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        val branch = Branch.getInstance()

        var nameP: String
        var domainP: String
        var tokenP: String

        // The intent's data URI is passed as the link to resolve, and the callback decides whether
        // the server changes before init.
        branch.initSession(
            BranchReferralInitListener { referringParams, error ->
                if (error == null) {
                    // A null payload becomes an empty object, so every optString below falls back
                    // to its default.
                    val params = referringParams ?: JSONObject()
                    // "title" wins over "name", and "server" over "d"; e.g. {"name":"X","d":"h"}
                    // gives nameP "X" and domainP "h".
                    nameP = params.optString("title", params.optString("name", ""))
                    domainP = params.optString("server", params.optString("d", ""))
                    // The server changes only when both the address and the name are present;
                    // otherwise the stored server stays.
                    if (!domainP.isNullOrBlank() && !nameP.isNullOrBlank()) {
                        tokenP = params.optString("token", "")
                        if (!tokenP.isNullOrBlank()) {
                            loginWithToken(domainP, nameP, tokenP)
                            // Returning skips the init below, because loginWithToken calls init
                            // itself once the login finishes.
                            return@BranchReferralInitListener
                        } else {
                            onNewServer(domainP, nameP)
                        }
                    }
                } else {
                    Log.wtf("Branch.initSession", error.toString())
                }
                // Without a token, and on a Branch error, the flow goes straight on to init on the
                // main thread.
                MainScope().launch {
                    init()
                }
            }, intent.data, this
        )
    }

    private fun loginWithToken(serverUrl: String?, title: String?, token: String) {
        // Logs out and selects the link's server before any token login is tried.
        onNewServer(serverUrl, title)
        val app = application as StartrackApp
        loginScope.launch {
            // When offline, no login is attempted and init continues with the session already
            // logged out.
            if (!app.isNetworkConnected()) {
                Toast.makeText(
                    this@SplashActivity,
                    R.string.connect_to_the_internet,
                    Toast.LENGTH_LONG
                ).show()
                init()
                return@launch
            }
            progressDialog?.dismiss()
            // Indeterminate and not cancelable, so the user waits for the login result.
            progressDialog = ProgressDialog.show(
                this@SplashActivity, null,
                getString(R.string.login_progress), true, false
            )

            val success =
                withContext(Dispatchers.IO) {
                    loginWithTokenSuccess(app, token)
                }

            if (success) {
                // The token is stored only after the server accepted it.
                app.credentialsRepo.token = token
                app.resetRecentAssets()
            } else {
                Toast.makeText(this@SplashActivity, R.string.invalid_login_link, Toast.LENGTH_LONG)
                    .show()
            }
            progressDialog?.dismiss()
            // init runs whether or not the login worked; a failed login is left to init's
            // credential check.
            init()
        }
    }

    /**
     * Adds or updates the server keyed by its URL and always makes it current when it is valid.
     */
    private fun storeAndSelectServer(serverUrl: String?, title: String?) {
        val server = Server(title, serverUrl)
        if (server.isValid()) {
            val app = application as StartrackApp
            val servers = app.savedServers
            var shouldStore = false
            // A stored entry with the same URL but different contents is replaced; an equal entry
            // leaves the map untouched.
            if (servers.containsKey(server.url) && servers[server.url] != server) {
                servers.remove(server.url)
                servers[server.url] = server
                shouldStore = true
            } else if (!servers.containsKey(server.url)) {
                servers[server.url] = server
                shouldStore = true
            }
            app.currentServer = server
            if (shouldStore) {
                // Written back only when the map changed.
                app.savedServers = servers
            }
        } else {
            // An invalid server leaves currentServer as it was and only shows this message.
            alert {
                messageResource = R.string.invalid_login_link
                okButton { }
            }
                .show()
        }
    }

    private fun onNewServer(serverStr: String?, title: String?) {
        val app = application as StartrackApp
        app.logout()
        storeAndSelectServer(serverStr, title)
    }

    /**
     * Defaults run every stage. Callers pass false for the stages already done, so each call
     * resumes the chain at the next stage.
     */
    private fun init(checkVersion: Boolean = true, showNotices: Boolean = true) {
        val app = application as StartrackApp
        if (showNotices && app.shouldShowPrivacyNotice) {
            showPrivacyPolicyNoticeDialog()
        } else if (checkVersion) {
            // With a good connection the requirement is fetched first; otherwise the last known
            // requirement is checked.
            if (NetworkUtils.isConnectedWithGoodConnection(this)) {
                fetchAppVersion()
            } else {
                checkAppVersion()
            }
        } else {
            if (PermissionUtils.hasPermissions(this, permissions)) {
                app.initApp()
                Log.d("BRANCH", "INIT")
                if (app.isNetworkConnected()) {
                    // A network connection and valid stored credentials are both needed to log in
                    // automatically.
                    if (app.credentialsRepo.validCredentials()) {
                        doLogin()
                    } else {
                        Toast.makeText(this, R.string.invalid_credentials, Toast.LENGTH_LONG).show()
                        goToLoginActivity()
                    }
                } else {
                    Toast.makeText(this, R.string.deviceIsNotOnline, Toast.LENGTH_LONG)
                        .show()
                    goToLoginActivity()
                }
            } else {
                // The answer arrives in onRequestPermissionsResult, which restarts init.
                PermissionUtils.requestPermissions(this, permissions)
            }
        }
    }

    private fun showPrivacyPolicyNoticeDialog() {
        val view = View.inflate(this, R.layout.privacy_policy_notice, null)
        val txtPrivacyPolicy = view.findViewById<TextView>(R.id.txtPrivacyPolicy)
        txtPrivacyPolicy.setOnClickListener {
            val policyUrl = getString(R.string.privacy_policy_url)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
        }
        // Ticking the checkbox sets shouldShowPrivacyNotice false, so later launches skip the
        // notice.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.notice_title)
            .setCancelable(false)
            .setView(view)
            .setPositiveButton(R.string.agree) { _, _ ->
                (application as StartrackApp).shouldShowPrivacyNotice =
                    !view.findViewById<CheckBox>(R.id.checkBoxDontShowThisAgain).isChecked
            }
            .create()

        // Agreeing dismisses the dialog, and init then moves on to the version check with notices
        // off for this pass.
        dialog.setOnDismissListener {
            init(true, false)
        }

        dialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // An empty result, as from a cancelled request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults.all { value -> value == PackageManager.PERMISSION_GRANTED }) {
                // checkVersion stays true, so the version check runs again before the login stage.
                init(showNotices = false)
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    val permissionIndex = grantResults.indexOfFirst {
                        it != PackageManager.PERMISSION_GRANTED
                    }
                    // A cancelled request has no denied entry to name
                    val permissionName = permissions.getOrNull(permissionIndex)
                        ?.replace("android.permission.", "") ?: ""
                    Toast.makeText(
                        this@SplashActivity,
                        "Permission not granted: $permissionName, closing...",
                        Toast.LENGTH_LONG
                    ).show()
                    // The wait leaves the toast on screen before the activity closes.
                    delay(3000)
                    finish()
                }
            }
        }
    }

    private fun checkAppVersion() {
        val app = application as StartrackApp
        val upgrade = app.appUpdateType
        // The dialog appears only for a required update, or an optional one whose time has come,
        // and only when lastUpgradeVersionUsed equals "4.6.0", which fetchAppVersion stores after
        // a non-empty response.
        if ((upgrade == StartrackApp.AppUpdate.REQUIRED ||
                    (upgrade == StartrackApp.AppUpdate.OPTIONAL && app.isTimeToShowUpdate())
                    ) &&
            "4.6.0" == app.lastUpgradeVersionUsed
        ) {
            findViewById<View>(R.id.progressBar2).visibility = View.INVISIBLE
            // The check time is recorded each time the dialog is shown.
            app.lastUpgradeVersionCheckTime = System.currentTimeMillis()
            val builder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_play_store) { _, _ -> goToPlayStore() }
            // A required update has only the Play Store button and the dialog cannot be cancelled,
            // so the flow stops here.
            if (upgrade == StartrackApp.AppUpdate.REQUIRED) {
                builder.setTitle(R.string.update_app_title)
                    .setMessage(R.string.update_app_message)
            } else {
                builder.setTitle(R.string.new_version_available)
                    .setMessage(R.string.new_version_available_message)
                    .setNeutralButton(R.string.remind_me_later) { _, _ ->
                        findViewById<View>(R.id.progressBar2).visibility =
                            View.VISIBLE
                        // "Remind me later" restores the progress bar and continues to permissions
                        // and login.
                        init(false, false)
                    }
            }
            builder.show()
        } else {
            init(false, false)
        }
    }

    private fun fetchAppVersion() {
        // The request runs on IO, then checkAppVersion runs back on the main thread.
        versionScope.launch {
            withContext(Dispatchers.IO) {
                val app = application as StartrackApp
                val versionReq = app.api.versionCheck()
                // A null or empty response keeps the previous requirement and version marker.
                if (!versionReq.isNullOrEmpty()) {
                    app.upgradeVersionRequirement = versionReq
                    app.lastUpgradeVersionUsed = "4.6.0"
                }
            }
            checkAppVersion()
        }
    }

    private fun goToPlayStore() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            // When no app handles the market scheme, the web store address is opened instead.
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    )
            )
        }
        // The splash closes whichever store page was opened.
        finish()
    }

    private fun doLogin() {
        // A successful login goes to MainActivity; any failure falls back to LoginActivity.
        loginScope.launch {
            val success = withContext(Dispatchers.IO) {
                doLoginSuccess(this@SplashActivity)
            }
            if (success) {
                goToMain()
            } else {
                goToLoginActivity()
            }
        }
    }

    private fun goToMain() {
        (applicationContext as StartrackApp).loggedIn = true
        val i = intentFor<MainActivity>()
            .putExtra("from_notification", fromNotification)
        alert?.let {
            i.putExtra("alert", it)
        }
        alerts?.let {
            i.putExtra("alerts_list", it)
        }
        startActivity(i)
        finish()
    }

    override fun onDestroy() {
        versionTask.cancel()
        loginTask.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes onStart hand the newest link data to Branch.
        setIntent(intent)
    }

    private fun goToLoginActivity() {
        val i = intentFor<LoginActivity>()
            .putExtra("from_notification", fromNotification)
        alert?.let {
            i.putExtra("alert", it)
        }
        alerts?.let {
            i.putExtra("alerts_list", it)
        }
        startActivity(i)
        finish()
    }
}

/** Logs in again with the stored credentials, then loads the user's preferences. */
private fun doLoginSuccess(activity: SplashActivity): Boolean {
    val app = activity.application as StartrackApp
    // A failed login returns false without touching the preferences.
    if (!app.api.login()) return false
    // When the API has no preferences, the app's current preferences stay as they are.
    app.api.preferences?.let { app.preferences = it }
    return true
}

/** Logs in with a login link's token (which comes without a refresh token), then loads the user's preferences. */
private fun loginWithTokenSuccess(app: StartrackApp, token: String): Boolean {
    // A rejected token returns false and the stored preferences are left unchanged.
    if (!app.api.loginRepository.loginWithToken(token, "")) return false
    app.api.preferences?.let { app.preferences = it }
    return true
}
