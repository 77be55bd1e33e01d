// Stand-in for Anko's helpers (org.jetbrains.anko:anko-commons 0.10.8: intents, dip, toasts, textColorResource), which no registry serves.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.Serializable

inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).fillIntentArguments(params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentFor<T>(*params), requestCode)

/** As in Anko, a Serializable value goes in as Serializable even when it is also Parcelable. */
@PublishedApi
internal fun Intent.fillIntentArguments(params: Array<out Pair<String, Any?>>): Intent = apply {
    for ((key, value) in params) when (value) {
        null -> putExtra(key, null as Serializable?)
        is Serializable -> putExtra(key, value)
        is Parcelable -> putExtra(key, value)
        else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
    }
}

fun Intent.clearTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Only the Int overload is here, though Anko also has dip(Float).
 */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Anko also has the short toast helpers, which are not here.
 */
fun Context.longToast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

fun Context.longToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

/** Write-only, as in Anko. */
var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource has no getter")
    set(value) = setTextColor(ContextCompat.getColor(context, value))
