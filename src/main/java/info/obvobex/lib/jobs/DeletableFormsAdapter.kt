/*
 * Lists forms by name, each row with a remove button whose tap passes that row's form to the
 * listener. The listener decides what to remove and must call setData again for the row to go
 * away.
 */
package info.obvobex.lib.jobs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.models.FormSummaryDAO

/** The forms chosen for a new job, each with a button that takes it off. */
class DeletableFormsAdapter(private val listener: RemoveFormListener) : RecyclerView.Adapter<DeletableFormsAdapter.Holder>() {

    interface RemoveFormListener {
        fun onFormRemoved(form: FormSummaryDAO)
    }

    private var forms: List<FormSummaryDAO> = emptyList()

    fun setData(list: ArrayList<FormSummaryDAO>) {
        // Copies the caller's list, so changes the caller makes afterwards stay unseen until the
        // next setData. notifyDataSetChanged then rebinds every row.
        forms = ArrayList(list)
        notifyDataSetChanged()
    }

    fun getData(): List<FormSummaryDAO> = forms

    override fun getItemCount() = forms.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.jobs_lib_form_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val form = forms[position]
        holder.name.text = form.name
        holder.remove.visibility = View.VISIBLE
        // The lambda captures the form bound at this moment, so a recycled row reports the form it
        // now shows.
        holder.remove.setOnClickListener { listener.onFormRemoved(form) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.job_form_name)
        val remove: View = view.findViewById(R.id.job_form_remove)
    }
}
