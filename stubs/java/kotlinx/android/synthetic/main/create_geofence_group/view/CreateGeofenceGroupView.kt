// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout create_geofence_group (View receivers): the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.create_geofence_group.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import info.obvobex.startrackwebservices.R

val View.btnColor: Button get() = findViewById(R.id.btnColor)
val View.edtName: TextInputEditText get() = findViewById(R.id.edtName)
val View.imgColor: ImageView get() = findViewById(R.id.imgColor)
