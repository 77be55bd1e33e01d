// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout change_color_dialog (View receivers): the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.change_color_dialog.view

import android.view.View
import android.widget.GridView
import info.obvobex.startrackwebservices.R

val View.gridView: GridView get() = findViewById(R.id.gridView)
