// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout jobs_lib_activity_job: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.jobs_lib_activity_job

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.R

/**
 * The Kotlin Android Extensions plugin stored each view in a per-activity cache on first use. In
 * this stub every getter runs findViewById again on each read, so code that reads a property in a
 * loop searches the view tree each time. Holding the view in a local variable gives the single
 * lookup the plugin's cache would have done.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.jobs_lib_job_activity_layout: View get() = findViewById(R.id.jobs_lib_job_activity_layout)
val Activity.job_content: View get() = findViewById(R.id.job_content)
val Activity.job_objective: TextView get() = findViewById(R.id.job_objective)
val Activity.job_description: View get() = findViewById(R.id.job_description)
val Activity.job_description_value: TextView get() = findViewById(R.id.job_description_value)
val Activity.job_location_address: TextView get() = findViewById(R.id.job_location_address)
val Activity.job_location_poi_name: TextView get() = findViewById(R.id.job_location_poi_name)
val Activity.job_location_directions: View get() = findViewById(R.id.job_location_directions)
val Activity.contactLayout: View get() = findViewById(R.id.contactLayout)
val Activity.job_phone: View get() = findViewById(R.id.job_phone)
val Activity.job_contact_name: TextView get() = findViewById(R.id.job_contact_name)
val Activity.job_contact_email: TextView get() = findViewById(R.id.job_contact_email)
val Activity.job_contact_phone: TextView get() = findViewById(R.id.job_contact_phone)
val Activity.job_type_layout: View get() = findViewById(R.id.job_type_layout)
val Activity.datesLayout: View get() = findViewById(R.id.datesLayout)
val Activity.job_day: TextView get() = findViewById(R.id.job_day)
val Activity.job_time_range: TextView get() = findViewById(R.id.job_time_range)
val Activity.job_time_duration: TextView get() = findViewById(R.id.job_time_duration)
val Activity.job_created_by_user: View get() = findViewById(R.id.job_created_by_user)
val Activity.job_created_by_name: TextView get() = findViewById(R.id.job_created_by_name)
val Activity.job_created_by_photo: ImageView get() = findViewById(R.id.job_created_by_photo)
val Activity.job_created_by_phone_btn: View get() = findViewById(R.id.job_created_by_phone_btn)
val Activity.assignedToLayout: View get() = findViewById(R.id.assignedToLayout)
val Activity.job_assigned_to_value: TextView get() = findViewById(R.id.job_assigned_to_value)
val Activity.job_custom_fields: LinearLayout get() = findViewById(R.id.job_custom_fields)
val Activity.job_custom_fields_sum: View get() = findViewById(R.id.job_custom_fields_sum)
val Activity.job_items_overview: View get() = findViewById(R.id.job_items_overview)
val Activity.job_forms: View get() = findViewById(R.id.job_forms)
val Activity.job_forms_title: TextView get() = findViewById(R.id.job_forms_title)
val Activity.job_forms_list: RecyclerView get() = findViewById(R.id.job_forms_list)
val Activity.loading_layout: View get() = findViewById(R.id.loading_layout)
val Activity.status_bottom_sheet_chooser: RelativeLayout get() = findViewById(R.id.status_bottom_sheet_chooser)
val Activity.collapsed_view: View get() = findViewById(R.id.collapsed_view)
val Activity.current_status_layout: View get() = findViewById(R.id.current_status_layout)
val Activity.current_status: TextView get() = findViewById(R.id.current_status)
val Activity.square_icon: ImageView get() = findViewById(R.id.square_icon)
val Activity.expanded_view: ConstraintLayout get() = findViewById(R.id.expanded_view)
val Activity.statusRecyclerView: RecyclerView get() = findViewById(R.id.statusRecyclerView)
val Activity.statusProgressLayout: View get() = findViewById(R.id.statusProgressLayout)
val Activity.completed_status_bottom_sheet: View get() = findViewById(R.id.completed_status_bottom_sheet)
val Activity.completed_status: TextView get() = findViewById(R.id.completed_status)
val Activity.completed_square_icon: ImageView get() = findViewById(R.id.completed_square_icon)
val Activity.completed_status_datetime: TextView get() = findViewById(R.id.completed_status_datetime)
