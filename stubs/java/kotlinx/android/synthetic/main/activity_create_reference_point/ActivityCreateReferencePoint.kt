// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout activity_create_reference_point: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_create_reference_point

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.R

/**
 * Unlike the Kotlin Android Extensions plugin, which kept each view it found in a per-activity
 * cache, every getter here calls findViewById on each read, so every access searches the view tree
 * again.
 */
val Activity.mapView: HuaweiGoogleMapView get() = findViewById(R.id.mapView)
val Activity.edtRadiusNumber: EditText get() = findViewById(R.id.edtRadiusNumber)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.btnCircular: View get() = findViewById(R.id.btnCircular)
val Activity.btnPolygonal: View get() = findViewById(R.id.btnPolygonal)
val Activity.btnAddContact: View get() = findViewById(R.id.btnAddContact)
val Activity.btnSaveRefPoint: View get() = findViewById(R.id.btnSaveRefPoint)
val Activity.spinRefPointType: Spinner get() = findViewById(R.id.spinRefPointType)
val Activity.groupLayout: View get() = findViewById(R.id.groupLayout)
val Activity.txtGeofenceGroup: TextView get() = findViewById(R.id.txtGeofenceGroup)
val Activity.btnAddGeofenceGroup: View get() = findViewById(R.id.btnAddGeofenceGroup)
val Activity.btnChangeGeofenceGroup: View get() = findViewById(R.id.btnChangeGeofenceGroup)
val Activity.btnAssignGeofenceGroup: View get() = findViewById(R.id.btnAssignGeofenceGroup)
val Activity.custom_fields_layout: LinearLayout get() = findViewById(R.id.custom_fields_layout)
val Activity.saveLayout: View get() = findViewById(R.id.saveLayout)
val Activity.radiusLayout: View get() = findViewById(R.id.radiusLayout)
val Activity.edtRefPointName: TextInputEditText get() = findViewById(R.id.edtRefPointName)
val Activity.edtRefPointContact: TextInputEditText get() = findViewById(R.id.edtRefPointContact)
val Activity.switchUseAsAddress: SwitchCompat get() = findViewById(R.id.switchUseAsAddress)
val Activity.segmentedButtonBar: View get() = findViewById(R.id.segmentedButtonBar)
