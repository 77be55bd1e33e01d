/*
 * Assigns a driver to an asset. onCreate checks the asset extra, loads the drivers on an IO
 * dispatcher, and only then sets the adapter and the click handler. choose sends the assignment
 * and refreshes the fleet in the same background step when it succeeds.
 */
package info.obvobex.startrackwebservices

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import info.obvobex.startrackwebservices.adapters.DriverChoiceAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks the driver of one asset (extra [EXTRA_ASSET], an AssetModel): the active drivers with their
 * vehicles (DriverChoiceAdapter). A choice goes to Api.setDriver; on success the fleet is loaded again
 * and the screen ends with RESULT_OK, as AssetProfileActivity's REQUEST_DRIVER_ACTIVITY expects.
 */
class DriverChoiceActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ASSET = "asset"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val asset = intent.getParcelableExtra<AssetModel>(EXTRA_ASSET)
        if (asset == null) {
            // Without an asset the screen closes before its layout is set.
            finish()
            return
        }
        val app = applicationContext as StartrackApp
        setContentView(R.layout.activity_driver_choice)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.choose_driver, asset.description)

        val list = findViewById<ListView>(R.id.lstDriverChoice)
        // The empty view also shows while the list has no adapter, that is, before the drivers
        // arrive.
        list.emptyView = findViewById(R.id.txtDriverChoiceEmpty)
        lifecycleScope.launch {
            // Only drivers with deactivated == 0 are kept, sorted by name; the click handler
            // relies on array positions matching the adapter's.
            val drivers = withContext(Dispatchers.IO) { app.api.fetchDriverList() }
                .filter { it.deactivated == 0 }.sortedBy { it.name }.toTypedArray()
            list.adapter = DriverChoiceAdapter(this@DriverChoiceActivity, drivers)
            // Until this runs there is no click handler, so taps during the load do nothing.
            list.setOnItemClickListener { _, _, position, _ -> choose(app, asset, drivers[position]) }
        }
    }

    private fun choose(app: StartrackApp, asset: AssetModel, driver: AssetDriver) {
        lifecycleScope.launch {
            val assigned = withContext(Dispatchers.IO) {
                // fsUpdate runs only after a successful setDriver and before the result is set, so
                // the caller sees the fleet already refreshed.
                app.api.setDriver(asset.id, driver.id).also { if (it) app.api.fsUpdate(app) }
            }
            if (assigned) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                // A failed assignment keeps the screen open for another pick.
                Toast.makeText(this@DriverChoiceActivity, R.string.error_assign_vehicle, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up ends without setResult, so the caller gets RESULT_CANCELED.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
