/*
 * Lists job statuses with an icon tinted from each status's colour text and a check on the current
 * one. A completion status is greyed, with the reason it can't be chosen yet. The screen drives it
 * through three calls: setData for the list, setCurrentStatus to mark and report the current
 * status, and enableCompletionStatuses as conditions change. Each of these rebinds every row. A
 * tap reaches onJobStatusClicked only for a status that is neither blocked nor already current.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The statuses a job can be moved to, the current one checked. A status that completes the job can be
 * chosen only while completion is enabled; until then its row says why not.
 */
class JobStatusAdapter(private val context: Context, private val callbacks: JobStatusAdapterCallbacks) :
    RecyclerView.Adapter<JobStatusAdapter.Holder>() {

    interface JobStatusAdapterCallbacks {
        fun onJobStatusClicked(jobStatus: JobStatus)
        fun onJobStatusAutoSelected(jobStatus: JobStatus, position: Int)
    }

    private var statuses: List<JobStatus> = emptyList()
    private var currentStatusId: Long? = null
    /**
     * Starts as GettingLocation, so completion statuses stay blocked until the screen passes
     * another state.
     */
    private var completion: CompletionStatusesState = CompletionStatusesState.GettingLocation

    fun setData(list: List<JobStatus>) {
        statuses = list
        notifyDataSetChanged()
    }

    fun setCurrentStatus(id: Long) {
        currentStatusId = id
        notifyDataSetChanged()
        // Looked up in the list from the last setData. If the id isn't there, no row gets the
        // check and the auto-select callback isn't called.
        val position = statuses.indexOfFirst { it.id == id }
        if (position >= 0) callbacks.onJobStatusAutoSelected(statuses[position], position)
    }

    fun enableCompletionStatuses(state: CompletionStatusesState) {
        completion = state
        notifyDataSetChanged()
    }

    /**
     * Non-completion statuses are never blocked. For completion statuses the reason follows the
     * current state, e.g. FormsNotFilled(2) gives the forms-not-filled text with 2 filled in, and
     * Enabled gives null.
     */
    private fun blockedReason(status: JobStatus): String? = if (!status.isCompletionWorkFlow) null else when (val c = completion) {
        CompletionStatusesState.Enabled -> null
        CompletionStatusesState.GettingLocation -> context.getString(R.string.waiting_for_gps)
        is CompletionStatusesState.OutsidePoi -> context.getString(R.string.jobs_outside_poi, c.poiName)
        is CompletionStatusesState.FormsNotFilled -> context.getString(R.string.jobs_forms_not_filled, c.count)
    }

    override fun getItemCount() = statuses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.jobs_lib_status_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val status = statuses[position]
        val reason = blockedReason(status)
        holder.name.text = status.name
        holder.icon.setColorFilter(parseColor(status.color, context))
        holder.check.visibility = if (status.id == currentStatusId) View.VISIBLE else View.INVISIBLE
        holder.reason.visibility = if (reason != null) View.VISIBLE else View.GONE
        holder.reason.text = reason
        // Blocked rows are half transparent but still take taps; the click listener below ignores
        // them.
        holder.itemView.alpha = if (reason != null) 0.5f else 1f
        holder.itemView.setOnClickListener {
            if (reason == null && status.id != currentStatusId) callbacks.onJobStatusClicked(status)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.job_status_name)
        val reason: TextView = view.findViewById(R.id.job_status_reason)
        val icon: ImageView = view.findViewById(R.id.job_status_icon)
        val check: View = view.findViewById(R.id.job_status_check)
    }
}
