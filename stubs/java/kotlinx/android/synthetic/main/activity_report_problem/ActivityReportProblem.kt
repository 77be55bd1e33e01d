// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout activity_report_problem: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_report_problem

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import info.obvobex.startrackwebservices.R

/**
 * Each read searches the views anew; the plugin cached them per activity.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.txtTitle: TextView get() = findViewById(R.id.txtTitle)
val Activity.error_message: TextView get() = findViewById(R.id.error_message)
val Activity.edtTicketComment: EditText get() = findViewById(R.id.edtTicketComment)
val Activity.assets_flexbox_layout: ViewGroup get() = findViewById(R.id.assets_flexbox_layout)
val Activity.add_asset_button: View get() = findViewById(R.id.add_asset_button)
val Activity.add_picture_button: View get() = findViewById(R.id.add_picture_button)
val Activity.btnCreateTicket: View get() = findViewById(R.id.btnCreateTicket)
