/*
 * Shows the jobs stored on the device and starts a refresh from the server each time the screen is
 * created. The query flow decides the source. While the query is empty, the list is the jobs dated
 * in the window followed by the undated ones, combined from two repository flows. Otherwise it is
 * the repository's search-result flow, which searchJobs was asked to fill. Tapping a row opens
 * JobActivity with supervisor fields shown, while the add action opens NewJobActivity without
 * them. Both activities' results are ignored; the list follows only the repository flows.
 */
package info.obvobex.lib.jobs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.repository.JobsModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

/**
 * The jobs on the device: those scheduled from 30 days ago to 15 days ahead (the days the server's list
 * covers), then those without a date; typing a text lists the jobs that hold it instead. The list is
 * refreshed from the server on opening. A tap opens the job; the add action a new job.
 */
class JobsListActivity : AppCompatActivity() {
    /**
     * Declared before openJob but only uses it inside a tap handler, which runs after
     * construction, so openJob is set by then.
     */
    private val adapter = JobsListAdapter { job ->
        openJob.launch(JobActivity.Contract.Input(jobLocalId = job.localId, showSupervisorFields = true))
    }
    /**
     * Registered in a property initializer, which runs before the activity starts, as the activity
     * result API requires.
     */
    private val openJob = registerForActivityResult(JobActivity.Contract()) { }
    private val newJob = registerForActivityResult(NewJobActivity.CreateOrEditJobContract()) { }
    /**
     * The trimmed search text; empty means no search.
     */
    private val query = MutableStateFlow("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jobs_lib_activity_jobs_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val list = findViewById<RecyclerView>(R.id.jobs_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<EditText>(R.id.jobs_search).doAfterTextChanged {
            // Trimming makes whitespace-only text count as no search. searchJobs is also called
            // when the text becomes empty, but the flow below then lists the dated and undated
            // jobs instead.
            query.value = it.toString().trim()
            repository.searchJobs(query.value)
        }
        val today = LocalDate.now()
        // The bounds are the dates 30 days before and 15 days after today, passed as yyyy-MM-dd
        // text from LocalDate.toString.
        val scheduled = repository.getJobsWithoutRetryErrors(today.minusDays(30).toString(), today.plusDays(15).toString())
        // combine emits only after both flows have emitted once, then again whenever either
        // changes. Dated jobs always come before undated ones.
        val jobs = combine(scheduled, repository.getJobsWithoutDateAndWithoutRetryErrors()) { dated, undated -> dated + undated }
        lifecycleScope.launch {
            // flatMapLatest drops the previous source whenever the query changes. flowOn moves the
            // upstream work to IO while collection stays on the main thread for the adapter.
            // collectLatest cancels an unfinished update when a newer list arrives.
            query.flatMapLatest { if (it.isEmpty()) jobs else repository.getJobsFromSearchQuery() }
                .flowOn(Dispatchers.IO)
                .collectLatest { adapter.setJobs(it) }
        }
        // Runs on every onCreate, so recreating the activity refetches. Any exception is swallowed
        // and the jobs already on the device stay listed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                repository.fetchFromNetworkAndUpdate()
            } catch (e: Exception) {
                // offline: the jobs on the device are listed
            }
        }
    }

    /**
     * The Application must implement JobsModule; the repository is looked up on each use rather
     * than stored.
     */
    private val repository get() = (application as JobsModule).jobsRepository

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.jobs_list_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.action_add_job -> {
            // Creates a job without supervisor fields, unlike the jobs opened from the list.
            newJob.launch(NewJobActivity.CreateOrEditJobContract.Input.Create(showSupervisorFields = false))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private class JobsListAdapter(private val onClick: (Job) -> Unit) : RecyclerView.Adapter<JobsListAdapter.Holder>() {
        private var jobs: List<Job> = emptyList()

        fun setJobs(list: List<Job>) {
            jobs = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = jobs.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.jobs_lib_list_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val job = jobs[position]
            holder.objective.text = job.objective
            // A job with only a start day shows just the date, and one with only an address shows
            // just the address. One with neither shows the no-start-date text.
            holder.subtitle.text = listOfNotNull(job.startDay?.toString("dd MMM yyyy"), job.address).joinToString(" · ")
                .ifEmpty { holder.itemView.context.getString(R.string.no_start_date) }
            holder.itemView.setOnClickListener { onClick(job) }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val objective: TextView = view.findViewById(R.id.job_list_objective)
            val subtitle: TextView = view.findViewById(R.id.job_list_subtitle)
        }
    }
}
