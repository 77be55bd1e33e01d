package info.obvobex.startrackwebservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import info.obvobex.startrackwebservices.adapters.MainTabsPagerAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.UpdateableFromAssetsList
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection

/**
 * The main screen: the toolbar and the tabs of MainTabsPagerAdapter. While it shows, it keeps the
 * fleet updating (bound to FSUpdateService), evaluates the tabs again when the fleet changes and hands
 * the fleet to the tabs that follow it. An alert ("alert") or alerts ("alerts_list") handed on from
 * SplashActivity open over it, with "from_notification".
 */
class MainActivity : AppCompatActivity() {
    private lateinit var tabsAdapter: MainTabsPagerAdapter
    private lateinit var tabs: TabLayout
    private val fleetUpdateConnection = MyServiceConnection()

    private val fleetChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The tabs are evaluated before the icons are set, because the tabs can be rebuilt and
            // lose their icons.
            tabsAdapter.evaluateTabs()
            showTabIcons()
            val fleet = (application as StartrackApp).fsUpdateList
            // Only fragments that implement UpdateableFromAssetsList get the fleet. Since no page
            // is dropped, hidden tabs stay current too.
            supportFragmentManager.fragments.filterIsInstance<UpdateableFromAssetsList>().forEach { it.updateAssetsList(fleet) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        tabsAdapter = MainTabsPagerAdapter(this, supportFragmentManager)
        val pager = findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = tabsAdapter
        // The tabs' fragments are written for views that live as long as this screen: no page is dropped.
        pager.offscreenPageLimit = MainTabsPagerAdapter.TabKind.values().size
        tabs = findViewById(R.id.tabs)
        tabs.setupWithViewPager(pager)
        showTabIcons()
        val alertScreen = when {
            intent.hasExtra("alert") -> AlertProfileActivity::class.java
            intent.hasExtra("alerts_list") -> AlertsListActivity::class.java
            else -> null
        }
        // This runs only on first creation, so rotating the screen does not open the alert again.
        if (savedInstanceState == null && alertScreen != null) startActivity(Intent(this, alertScreen).putExtras(intent))
    }

    override fun onResume() {
        super.onResume()
        // The receiver lives from onResume to onPause, so fleet changes reach only a visible
        // screen. NOT_EXPORTED accepts only this app's broadcasts.
        ContextCompat.registerReceiver(this, fleetChangedReceiver, IntentFilter(getString(R.string.UPDATE_VIEWS)), ContextCompat.RECEIVER_NOT_EXPORTED)
        // BIND_AUTO_CREATE creates the service if it is not running. The binding ends in onPause.
        bindService(Intent(this, FSUpdateService::class.java), fleetUpdateConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        // Registration and unregistration must stay paired with onResume, because unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(fleetChangedReceiver)
        unbindService(fleetUpdateConnection)
        super.onPause()
    }

    /** The tabs are made again from the adapter's titles whenever it changes, so the icons go on after. */
    private fun showTabIcons() {
        for (i in 0 until tabs.tabCount) tabs.getTabAt(i)?.setIcon(tabsAdapter.getIconRes(i))
    }
}
