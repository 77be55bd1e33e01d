package info.obvobex.startrackwebservices.settings

import android.content.Context
import android.content.Intent

/**
 * The jobs card's action: opens the jobs list. That screen belongs to the jobs screens; until it is
 * in the build it is joined by its class name.
 */
fun jobsClick(context: Context): () -> Unit = {
    context.startActivity(Intent().setClassName(context, "info.obvobex.lib.jobs.JobsListActivity"))
}
