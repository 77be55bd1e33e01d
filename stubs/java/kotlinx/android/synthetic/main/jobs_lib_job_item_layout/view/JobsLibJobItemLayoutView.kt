// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout jobs_lib_job_item_layout: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.jobs_lib_job_item_layout.view

import android.view.View
import android.widget.TextView
import info.obvobex.lib.jobs.R

val View.job_field_title: TextView get() = findViewById(R.id.job_field_title)
val View.job_field_value: TextView get() = findViewById(R.id.job_field_value)
