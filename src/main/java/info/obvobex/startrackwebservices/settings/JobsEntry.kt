package info.obvobex.startrackwebservices.settings

import android.content.Context
import android.content.Intent

/**
 * The jobs card's action: opens the jobs list, a screen of the jobs screens, named by its class name.
 */
fun jobsClick(context: Context): () -> Unit = {
    context.startActivity(Intent().setClassName(context, "info.obvobex.lib.jobs.JobsListActivity"))
}
