package info.obvobex.lib.jobs

import android.content.DialogInterface
import android.location.Location
import android.view.View
import info.obvobex.lib.jobs.models.PendingFormOfJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder

/** Whether the signed-in user may edit jobs (runs off the main thread; the menu is redrawn on it). */
internal fun loadPrefsOnIo(activity: JobActivity) {
    // The options menu depends on this flag, so it has to be set before the menu is rebuilt below.
    activity.hasJobsEditPermission = activity.authApiClient.stsaPrefs.jobsEditPermission
    // invalidateOptionsMenu must run on the UI thread, and this function runs off it.
    activity.runOnUiThread { activity.invalidateOptionsMenu() }
}

internal fun DialogInterface.onPermissionDialogOk(activity: JobActivity) = activity.goToSettings()

/**
 * Cancelling the permission dialog closes the job screen.
 */
internal fun DialogInterface.onPermissionDialogCancel(activity: JobActivity) = activity.finish()

/** The "waiting for GPS" message's OK: the message closes by itself. */
internal fun onFormClickedAction(view: View) = Unit

/** Opens the form with the given server id, with its draft if there is one. */
internal suspend fun launchFormClientCoroutine(pendingForm: PendingFormOfJob?, activity: JobActivity, location: Location, formServerId: Long) {
    // When no definition is found for that server id, nothing opens.
    val form = withContext(Dispatchers.IO) { activity.formsModule.formsRepository.getFormDef(formServerId) } ?: return
    activity.startFormClientActivity(form, pendingForm, location)
}

/**
 * Shown when the status could not be changed.
 */
internal val completeJobFailedDialog: AlertBuilder<DialogInterface>.() -> Unit = {
    titleResource = R.string.error
    messageResource = R.string.jobs_status_not_changed
    positiveButton(android.R.string.ok) { }
}

/**
 * Shown when the job to change could no longer be found.
 */
internal val completeJobNotFoundDialog: AlertBuilder<DialogInterface>.() -> Unit = {
    titleResource = R.string.error
    messageResource = R.string.jobs_job_not_found
    positiveButton(android.R.string.ok) { }
}
