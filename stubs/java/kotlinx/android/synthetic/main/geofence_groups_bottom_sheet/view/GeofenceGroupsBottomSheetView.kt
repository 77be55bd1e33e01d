// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout geofence_groups_bottom_sheet (View receivers): the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.geofence_groups_bottom_sheet.view

import android.view.View
import android.widget.TextView
import info.obvobex.startrackwebservices.R

val View.title: TextView get() = findViewById(R.id.title)
val View.changeNameLayout: View get() = findViewById(R.id.changeNameLayout)
val View.changeColorLayout: View get() = findViewById(R.id.changeColorLayout)
val View.deleteLayout: View get() = findViewById(R.id.deleteLayout)
