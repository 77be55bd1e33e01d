/*
 * Shows one alert. onCreate reads it from the intent and fills the rule, asset, date and message
 * from the app's preferences and current vehicle data. It then loads the alert's recipients on an
 * IO dispatcher and adds a row for each. The load runs in a scope owned by this screen that
 * onDestroy cancels, so a result arriving after the screen closes is dropped.
 */
package info.obvobex.startrackwebservices

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.util.DateTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One alert (extra "alert"): its rule, asset, date and message, and the people it was sent to
 * (Api.getEventPersonsList). Extra "from_notification": the app may not be set up yet.
 */
class AlertProfileActivity : AppCompatActivity() {
    /**
     * Main dispatcher, so the result handling below may touch views; cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext as StartrackApp
        // Runs before anything below reads app.preferences, currentVehiclesData or api.
        if (intent.getBooleanExtra("from_notification", false)) app.initApp()
        val alert = intent.getSerializableExtra("alert") as Alert?
        if (alert == null) {
            // Without an alert the screen closes before any layout is set.
            finish()
            return
        }
        setContentView(R.layout.activity_alert_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // No rules map, or no name for this rule id, gives the system alerts label, used as both
        // title and rule text.
        val rule = app.preferences.rules?.get(alert.ruleId.toLong()) ?: getString(R.string.system_alerts)
        title = rule
        findViewById<TextView>(R.id.txtAlertRule).text = rule
        // An asset missing from the current vehicle data leaves the field blank.
        findViewById<TextView>(R.id.txtAlertAsset).text = app.currentVehiclesData[alert.vehicleId()]?.description ?: ""
        findViewById<TextView>(R.id.txtAlertDate).text =
            "${DateTool.dayFromNowString(alert.timestampInMillis(), this)} ${DateTool.prettyTimeOfDay(alert.epoch)}"
        // toString drops the spans, so the HTML message shows as plain text.
        findViewById<TextView>(R.id.txtAlertMessage).text =
            HtmlCompat.fromHtml(alert.message, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()

        val status = findViewById<TextView>(R.id.txtPersonsStatus)
        val persons = findViewById<LinearLayout>(R.id.personsLayout)
        scope.launch {
            val list = withContext(Dispatchers.IO) { app.api.getEventPersonsList(alert.id) }
            when {
                // null means the load failed, unlike an empty list, which means nobody received
                // the alert.
                list == null -> status.setText(R.string.error_loading_persons)
                list.isEmpty() -> status.setText(R.string.no_persons)
                else -> {
                    // The status line hides only when there are rows to show.
                    status.visibility = View.GONE
                    list.forEach { person ->
                        val row = layoutInflater.inflate(android.R.layout.simple_list_item_2, persons, false)
                        row.findViewById<TextView>(android.R.id.text1).text = person.name
                        row.findViewById<TextView>(android.R.id.text2).text = person.contact ?: ""
                        persons.addView(row)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
