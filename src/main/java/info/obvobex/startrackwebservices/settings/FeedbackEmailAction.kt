/*
 * Builds and launches a feedback email whose body carries client, server, app build and device
 * details ahead of the user's message. Invoking the object reads the app-wide preferences and
 * current server, assembles a plain-text body, wraps it in a send intent and starts it through a
 * chooser. If no activity can take the intent, a short toast is shown instead.
 */
package info.obvobex.startrackwebservices.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import info.obvobex.startrackwebservices.BuildConfig
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp

internal class FeedbackEmailAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        // The cast assumes the application object is a StartrackApp; any other application class
        // throws ClassCastException here.
        val app = context.applicationContext as StartrackApp
        val clientId = app.preferences.clientId
        val server = app.currentServer
        val osVersion = android.os.Build.VERSION.RELEASE
        val osApiLevel = android.os.Build.VERSION.SDK_INT
        val hardwareManufacturer = android.os.Build.MANUFACTURER
        val hardwareModel = android.os.Build.MODEL
        val emailTo = context.resources.getStringArray(R.array.feedback_mail_to)
        val emailSubject = context.resources.getString(R.string.feedback_email_subject)
        // The body opens with a do-not-modify notice and the diagnostic block, then a separator
        // line, then the prompt text where the user writes.
        val emailBody = context.getString(R.string.do_not_modify) + "\n" +
                context.getString(R.string.feedback_from) + "\n" +
                "Client: $clientId\n" +
                "Server: ${server.prettyStr()}\n" +
                "StartrackApp version: ${BuildConfig.VERSION_NAME} - ${BuildConfig.VERSION_CODE}\n" +
                "OS Version: Android $osVersion ($osApiLevel)\n" +
                "Manufacturer: $hardwareManufacturer\n" +
                "Model: $hardwareModel\n" +
                "\n***********************\n\n" +
                context.getString(R.string.feedback_email_body) +
                "\n"

        // The message/rfc822 type steers the chooser toward email apps, and EXTRA_EMAIL takes the
        // whole recipient array.
        val intent: Intent =
            Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, emailTo)
                .putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                .putExtra(Intent.EXTRA_TEXT, emailBody)

        try {
            context.startActivity(
                Intent.createChooser(
                    intent,
                    context.getString(R.string.feedback_email_send)
                )
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, R.string.feedback_email_no_client, Toast.LENGTH_SHORT).show()
        }
    }
}
