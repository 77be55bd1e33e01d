// Stand-in for the view properties the Kotlin Android Extensions plugin (removed in Kotlin 1.8)
// generated for layout jobs_lib_activity_new_job: the ones the app uses, each a findViewById.
package kotlinx.android.synthetic.main.jobs_lib_activity_new_job

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import info.obvobex.lib.jobs.R

/**
 * Each property here calls findViewById again on every read. The Kotlin Android Extensions plugin
 * instead keeps an Activity's views in a cache after the first lookup.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.nestedScrollView: NestedScrollView get() = findViewById(R.id.nestedScrollView)
val Activity.edtJobName: EditText get() = findViewById(R.id.edtJobName)
val Activity.txtTitleRequired: TextView get() = findViewById(R.id.txtTitleRequired)
val Activity.edtJobDescription: EditText get() = findViewById(R.id.edtJobDescription)
val Activity.job_new_address_input: EditText get() = findViewById(R.id.job_new_address_input)
val Activity.job_contact_name_input: EditText get() = findViewById(R.id.job_contact_name_input)
val Activity.job_contact_email_input: EditText get() = findViewById(R.id.job_contact_email_input)
val Activity.job_new_phone_prefix: CountryCodePicker get() = findViewById(R.id.job_new_phone_prefix)
val Activity.job_new_phone_input: EditText get() = findViewById(R.id.job_new_phone_input)
val Activity.job_phone_from_contact_button: View get() = findViewById(R.id.job_phone_from_contact_button)
val Activity.assigned_users_layout: View get() = findViewById(R.id.assigned_users_layout)
val Activity.assigned_users_arrow_icon: View get() = findViewById(R.id.assigned_users_arrow_icon)
val Activity.assigned_users_remove_icon: View get() = findViewById(R.id.assigned_users_remove_icon)
val Activity.assigned_users_label: TextView get() = findViewById(R.id.assigned_users_label)
val Activity.assigned_users_text: TextView get() = findViewById(R.id.assigned_users_text)
val Activity.startDateLayout: View get() = findViewById(R.id.startDateLayout)
val Activity.startHourLayout: View get() = findViewById(R.id.startHourLayout)
val Activity.endHourLayout: View get() = findViewById(R.id.endHourLayout)
val Activity.imgBtnRemoveHours: View get() = findViewById(R.id.imgBtnRemoveHours)
val Activity.txtDate: TextView get() = findViewById(R.id.txtDate)
val Activity.labelStartHour: TextView get() = findViewById(R.id.labelStartHour)
val Activity.txtStartHour: TextView get() = findViewById(R.id.txtStartHour)
val Activity.txtEndHour: TextView get() = findViewById(R.id.txtEndHour)
val Activity.txtDuration: TextView get() = findViewById(R.id.txtDuration)
val Activity.txtTimeError: TextView get() = findViewById(R.id.txtTimeError)
val Activity.recurrenceLayout: View get() = findViewById(R.id.recurrenceLayout)
val Activity.new_job_arrow_recurrence_icon: View get() = findViewById(R.id.new_job_arrow_recurrence_icon)
val Activity.new_job_remove_recurrence_icon: View get() = findViewById(R.id.new_job_remove_recurrence_icon)
val Activity.new_job_recurrence_text: TextView get() = findViewById(R.id.new_job_recurrence_text)
val Activity.selectPoiLayout: View get() = findViewById(R.id.selectPoiLayout)
val Activity.textView7_required_indicator: View get() = findViewById(R.id.textView7_required_indicator)
val Activity.txtCompleteInAnyPlace: View get() = findViewById(R.id.txtCompleteInAnyPlace)
val Activity.poiLayout: ViewGroup get() = findViewById(R.id.poiLayout)
val Activity.addFormLayout: View get() = findViewById(R.id.addFormLayout)
val Activity.formsRecyclerView: RecyclerView get() = findViewById(R.id.formsRecyclerView)
val Activity.job_items_overview: ViewGroup get() = findViewById(R.id.job_items_overview)
val Activity.new_job_select_job_type_layout: View get() = findViewById(R.id.new_job_select_job_type_layout)
val Activity.new_job_type_arrow_icon: View get() = findViewById(R.id.new_job_type_arrow_icon)
val Activity.new_job_type_remove_icon: View get() = findViewById(R.id.new_job_type_remove_icon)
val Activity.new_job_type_label: TextView get() = findViewById(R.id.new_job_type_label)
val Activity.new_job_type_text: TextView get() = findViewById(R.id.new_job_type_text)
val Activity.new_job_select_job_status_layout: View get() = findViewById(R.id.new_job_select_job_status_layout)
val Activity.new_job_status_arrow_icon: View get() = findViewById(R.id.new_job_status_arrow_icon)
val Activity.new_job_status_icon: ImageView get() = findViewById(R.id.new_job_status_icon)
val Activity.new_job_status_text: TextView get() = findViewById(R.id.new_job_status_text)
val Activity.custom_fields_layout: View get() = findViewById(R.id.custom_fields_layout)
val Activity.custom_fields_content: ViewGroup get() = findViewById(R.id.custom_fields_content)
val Activity.custom_fields_total: View get() = findViewById(R.id.custom_fields_total)
