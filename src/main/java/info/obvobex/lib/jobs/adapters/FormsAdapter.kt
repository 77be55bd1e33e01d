/*
 * Lists a job's forms with their fill state. A tap on an enabled row passes the listener the
 * form's server id and its device copy. setFormsEnabled turns all rows on or off at once, and
 * disabled rows stay shown at half opacity. The file also holds a helper telling whether a date
 * falls in the current year.
 */
package info.obvobex.lib.jobs.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.FormPair
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.PendingFormOfJob
import org.joda.time.LocalDate

/** The forms of a job and whether each is filled; they open only while they are enabled. */
class FormsAdapter(private val listener: OnFormClickedListener) : RecyclerView.Adapter<FormsAdapter.Holder>() {

    interface OnFormClickedListener {
        fun onFormClicked(formId: Long, pendingForm: PendingFormOfJob?)
    }

    private var forms: List<FormPair> = emptyList()
    private var enabled = true

    fun setForms(list: List<FormPair>) {
        // Pairs without a form summary are dropped here, which is what keeps the !! in
        // onBindViewHolder from throwing.
        forms = list.filter { it.formSummary != null }
        notifyDataSetChanged()
    }

    fun setFormsEnabled(enabled: Boolean) {
        this.enabled = enabled
        notifyDataSetChanged()
    }

    override fun getItemCount() = forms.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.jobs_lib_form_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val form = forms[position]
        val summary = form.formSummary!!
        holder.name.text = summary.name
        holder.state.setText(
            when {
                // A completed device copy counts as filled, any other copy as a draft, and no copy
                // as not filled.
                form.pendingForm?.completed == true -> R.string.jobs_form_filled
                form.pendingForm != null -> R.string.jobs_form_draft
                else -> R.string.jobs_form_not_filled
            }
        )
        holder.itemView.isEnabled = enabled
        holder.itemView.alpha = if (enabled) 1f else 0.5f
        // The field is read at tap time, so after setFormsEnabled(false) a tap is ignored even
        // before the row is rebound.
        holder.itemView.setOnClickListener { if (enabled) listener.onFormClicked(summary.serverID, form.pendingForm) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.job_form_name)
        val state: TextView = view.findViewById(R.id.job_form_state)
    }
}

/**
 * Compares against the device's current date in the default time zone.
 */
fun LocalDate.isCurrentYear(): Boolean = year == LocalDate.now().year
