/*
 * The tab's lifecycle wiring. onViewCreated builds the adapter from the app's current alerts and
 * lays the list out with sticky headers. onResume registers the broadcast receiver, binds
 * AlertsUpdateService and refreshes once, and onPause undoes both in the same pairing. Each
 * broadcast makes the adapter re-read app.getCurrentAlertList(); the broadcast itself carries
 * nothing that is read. Clicks come back through AlertAdapterClickListener and start activities
 * with the alerts as extras.
 */
package info.obvobex.startrackwebservices.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.StickyLayoutManager
import info.obvobex.startrackwebservices.AlertProfileActivity
import info.obvobex.startrackwebservices.AlertsListActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.AlertAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection

/**
 * The alerts tab: the app's alerts grouped by date, asset or rule (AlertAdapter), kept live by
 * AlertsUpdateService while the tab is shown. A row opens the alert's profile; "show more" opens
 * the alerts list screen for that asset or rule.
 */
class AlertsFragment : Fragment(), AlertAdapter.AlertAdapterClickListener {
    /**
     * Set in onViewCreated, before onResume registers the receiver that reads it.
     */
    private lateinit var app: StartrackApp
    /**
     * Null until the view is created, hence the null-safe calls.
     */
    private var adapter: AlertAdapter? = null
    /**
     * The same connection object is used for binding and unbinding, so unbindService matches the
     * bind from onResume.
     */
    private val alertsUpdateConnection = MyServiceConnection()
    private val alertsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The whole current list is handed to the adapter on every broadcast.
            adapter?.updateAlerts(app.getCurrentAlertList())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_alerts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        app = requireContext().applicationContext as StartrackApp
        // A null alert list is shown as empty on the first fill.
        val alertAdapter = AlertAdapter(requireContext(), app.getCurrentAlertList() ?: emptyList())
        // Set before the first layout: the adapter wires its clicks only when it has a listener.
        alertAdapter.setAlertClickListener(this)
        val list = view.findViewById<RecyclerView>(R.id.alertsRecyclerView)
        // The layout manager is given the adapter so it can tell which rows are sticky headers.
        list.layoutManager = StickyLayoutManager(requireContext(), alertAdapter)
        list.adapter = alertAdapter
        adapter = alertAdapter
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // RECEIVER_NOT_EXPORTED accepts only this app's own broadcasts. Registration here must
        // pair with the unregister in onPause, since unregistering a receiver that is not
        // registered throws.
        ContextCompat.registerReceiver(context, alertsUpdateReceiver,
            IntentFilter(getString(R.string.REQUEST_ALERTS_UPDATE)), ContextCompat.RECEIVER_NOT_EXPORTED)
        // BIND_AUTO_CREATE creates the service if needed and keeps it while bound; onPause's
        // unbind lets it stop when nothing else holds it.
        context.bindService(Intent(context, AlertsUpdateService::class.java), alertsUpdateConnection, Context.BIND_AUTO_CREATE)
        // Picks up alerts that changed while the tab was paused and no receiver was registered.
        adapter?.updateAlerts(app.getCurrentAlertList())
    }

    override fun onPause() {
        super.onPause()
        requireContext().unregisterReceiver(alertsUpdateReceiver)
        requireContext().unbindService(alertsUpdateConnection)
    }

    override fun onAlertItemClick(position: Int, alert: Alert) {
        startActivity(Intent(requireContext(), AlertProfileActivity::class.java).putExtra("alert", alert))
    }

    override fun onShowMoreOfAlertClick(ruleId: Long, alerts: List<Alert>) {
        // The rule id is passed as an Int, and the alerts are copied into an ArrayList to go into
        // the intent.
        startActivity(Intent(requireContext(), AlertsListActivity::class.java)
            .putExtra(AlertsListActivity.ARG_RULE_ID, ruleId.toInt())
            .putExtra(AlertsListActivity.ARG_ALERTS_LIST, ArrayList(alerts)))
    }

    override fun onShowMoreOfAssetClick(asset: AssetModel, alerts: List<Alert>) {
        // Same screen as for a rule, but keyed by the asset instead of a rule id.
        startActivity(Intent(requireContext(), AlertsListActivity::class.java)
            .putExtra(AlertsListActivity.ARG_ASSET, asset)
            .putExtra(AlertsListActivity.ARG_ALERTS_LIST, ArrayList(alerts)))
    }
}
