// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout jobs_lib_new_job_boolean_custom_field: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.jobs_lib_new_job_boolean_custom_field.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import info.obvobex.lib.jobs.R

val View.custom_field_boolean_title: TextView get() = findViewById(R.id.custom_field_boolean_title)
val View.custom_field_checkbox: CheckBox get() = findViewById(R.id.custom_field_checkbox)
