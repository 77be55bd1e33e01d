package info.obvobex.startrackwebservices.assetprofile

import android.content.DialogInterface
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Command
import info.obvobex.startrackwebservices.models.CommandParameter
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.longToast
import org.json.JSONObject

// The server calls and dialogs of AssetProfileActivity; the calls run off the main thread.

private val AssetProfileActivity.app get() = application as StartrackApp

/**
 * Blocking server call; may give null.
 */
internal fun AssetProfileActivity.fetchCommands(): ArrayList<Command>? = app.api.getCommandList(asset.id)

internal fun AssetProfileActivity.fetchCommandParameters(id: Long, command: Command): ArrayList<CommandParameter>? =
    app.api.getCommandParams(id, command.commandName)

/** The server's answer when it took the command (`"success": true`), else null. */
internal fun AssetProfileActivity.sendCommandRequest(command: Command, params: String): String? =
    app.api.sendCommand(asset.id, command, params)?.takeIf {
        // A reply that is not a JSON object, or lacks "success", counts as refused (null) instead
        // of throwing.
        runCatching { JSONObject(it).optBoolean("success") }.getOrDefault(false)
    }

/** Sends the picture at [uri], in Base64, as the asset's photo; null when it cannot be read. */
internal fun AssetProfileActivity.updateAssetPhoto(uri: Uri): UpdateDriverResponse? {
    // A provider that cannot open the uri gives null, so this returns null too. The whole file is
    // read into memory, and Base64 adds a third: 3 MB becomes 4 MB of text.
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // NO_WRAP keeps the text on one line, without a newline every 76 characters.
    return app.api.updateAsset(asset.id, null, Base64.encodeToString(bytes, Base64.NO_WRAP))
}

/**
 * The start-time dialog of an ignition command: [field] holds the chosen time in millis in its tag
 * (-1 until one is chosen); OK sends it as "&startTime=HH:mm", or asks for it when none was chosen.
 */
internal fun hourInputAlert(view: View, field: EditText, activity: AssetProfileActivity, command: Command): AlertBuilder<DialogInterface>.() -> Unit = {
    field.tag = -1L
    titleResource = R.string.enter_parameters
    customView = view
    positiveButton(android.R.string.ok) {
        // The tag is set to -1L above, so the cast holds only while the time picker also stores a
        // Long.
        val millis = field.tag as Long
        if (millis < 0) {
            activity.longToast(R.string.enter_parameters)
        } else {
            // Locale.US keeps the digits ASCII whatever the device language; the time is taken in
            // the device time zone.
            val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))
            // Uri.encode turns ":" into "%3A", so "08:30" is sent as "08%3A30".
            activity.sendCommand(command, "&startTime=" + Uri.encode(time))
        }
    }
    negativeButton(android.R.string.cancel, cancelCommandListener())
}

internal fun confirmCommandListener(activity: AssetProfileActivity, command: Command): (DialogInterface) -> Unit = {
    activity.sendCommand(command)
}

internal fun cancelCommandListener(): (DialogInterface) -> Unit = { it.dismiss() }

/** The photo choices: id 1 takes a photo, id 2 picks one from the gallery. */
internal fun imageOptionsAlert(labels: List<String>, ids: IntArray, imageID: String?, activity: AssetProfileActivity): AlertBuilder<DialogInterface>.() -> Unit = {
    titleResource = R.string.add_photo_title
    items(labels) { _, index ->
        when (ids[index]) {
            // The ids, not the list positions, choose the action; any other id does nothing.
            1 -> activity.tryToTakePhoto()
            2 -> activity.tryToSelectPhoto()
        }
    }
}
