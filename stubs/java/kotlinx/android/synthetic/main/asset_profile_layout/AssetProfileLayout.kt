// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout asset_profile_layout: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.asset_profile_layout

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import info.obvobex.startrackwebservices.R

/**
 * Each read runs findViewById again; the plugin's properties cached views per activity.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.appbar: AppBarLayout? get() = findViewById(R.id.appbar)
val Activity.collapsing_toolbar: CollapsingToolbarLayout get() = findViewById(R.id.collapsing_toolbar)
val Activity.txtAssetDateAndTime: TextView get() = findViewById(R.id.txtAssetDateAndTime)
val Activity.txtAssetState: TextView get() = findViewById(R.id.txtAssetState)
val Activity.fabAssetCommands: View get() = findViewById(R.id.fabAssetCommands)
val Activity.imgAsset: ImageView get() = findViewById(R.id.imgAsset)
val Activity.viewpager: ViewPager get() = findViewById(R.id.viewpager)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
