// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout geofences_bottom_sheet (View receivers): the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.geofences_bottom_sheet.view

import android.view.View
import info.obvobex.startrackwebservices.R

val View.moveLayout: View get() = findViewById(R.id.moveLayout)
