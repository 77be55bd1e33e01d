/*
 * Supplies the main screen's tab pages. evaluateTabs builds an ordered list of tab kinds, and the
 * fragment, title and icon lookups all index that list by position. Assets, places, alerts and
 * settings are always present. The drivers tab is added only outside the tigo flavor and only when
 * at least one asset is not a cellphone. Call evaluateTabs again after the asset list changes to
 * rebuild the tabs and notify the pager.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import info.obvobex.startrackwebservices.BuildConfig
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import info.obvobex.startrackwebservices.fragments.AlertsFragment
import info.obvobex.startrackwebservices.fragments.DriversFragment
import info.obvobex.startrackwebservices.fragments.PlacesFragment
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.settings.SettingsFragment

/**
 * fm must be non-null, because the !! throws otherwise.
 */
class MainTabsPagerAdapter(private val mContext: Context, fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

    /**
     * Its order is the page order, and a position outside it throws in getItem, getPageTitle and
     * getIconRes.
     */
    private val fragmentIndex = mutableListOf<TabKind>()
    /**
     * The CELLPHONES icon replaces the assets icon when there are no vehicles, and kinds with no
     * entry fall back to the gear icon.
     */
    private val iconsMap =
        mapOf(
            TabKind.CELLPHONES to R.drawable.ic_tab_cellphones,
            TabKind.ASSETS to R.drawable.ic_tab_car,
            TabKind.PLACES to R.drawable.ic_tab_tack,
            TabKind.DRIVERS to R.drawable.ic_tab_driver,
            TabKind.ALERTS to R.drawable.ic_tab_bell,
            TabKind.SETTINGS to R.drawable.ic_tab_gear,
            TabKind.JOBS to R.drawable.baseline_job_24
        )

    /**
     * Kinds with no title here fall back to the settings string in getPageTitle.
     */
    private val titleMap =
        mapOf(
            TabKind.ASSETS to R.string.assets,
            TabKind.PLACES to R.string.places,
            TabKind.DRIVERS to R.string.drivers,
            TabKind.ALERTS to R.string.alerts,
            TabKind.SETTINGS to R.string.settings,
		TabKind.JOBS to R.string.jobs
        )

    init {
        evaluateTabs()
    }

    /**
     * For example, an account with only cellphones gets ASSETS, PLACES, ALERTS, SETTINGS (4 tabs).
     * Outside tigo, one vehicle inserts DRIVERS at index 2, which gives 5 tabs.
     */
    fun evaluateTabs() {
        fragmentIndex.clear()
        fragmentIndex += TabKind.ASSETS
        fragmentIndex += TabKind.PLACES
        if (BuildConfig.FLAVOR != "tigo" && hasVehicles()) {
            fragmentIndex += TabKind.DRIVERS
        }
        fragmentIndex += TabKind.ALERTS
        fragmentIndex += TabKind.SETTINGS
        // Tells the pager that the page count and order may have changed.
        notifyDataSetChanged()
    }

    // True when any asset is not a cellphone
    private fun hasVehicles() =
        (mContext.applicationContext as StartrackApp).fsUpdateList.any {
            // An empty asset list gives false, which hides the drivers tab and switches to the
            // cellphone icon.
            it.type != AssetModel.CELLPHONE
        }

    /**
     * Builds a new fragment on each call, and FragmentPagerAdapter asks only when it has no
     * fragment for that position.
     */
    override fun getItem(position: Int): Fragment =
        when (fragmentIndex[position]) {
            TabKind.ASSETS -> AssetsFragment()
            TabKind.PLACES -> PlacesFragment()
            TabKind.DRIVERS -> DriversFragment()
            TabKind.ALERTS -> AlertsFragment()
            TabKind.SETTINGS -> SettingsFragment()
		else -> SettingsFragment()
        }

    override fun getCount(): Int {
        return fragmentIndex.size
    }

    override fun getPageTitle(position: Int): CharSequence =
        (titleMap[fragmentIndex[position]] ?: R.string.settings).let {
            mContext.getString(it)
        }

    /**
     * Position 0 in an account with only phones returns the cellphones icon, and every other
     * position uses its own kind's icon.
     */
    @DrawableRes
    fun getIconRes(position: Int): Int =
        if (fragmentIndex[position] == TabKind.ASSETS &&
            !hasVehicles()
        ) {
            iconsMap[TabKind.CELLPHONES]
        } else {
            iconsMap[fragmentIndex[position]]
        } ?: R.drawable.ic_tab_gear

    enum class TabKind {
        CELLPHONES,
        ASSETS,
        PLACES,
        DRIVERS,
        ALERTS,
        SETTINGS,
		JOBS
    }
}
