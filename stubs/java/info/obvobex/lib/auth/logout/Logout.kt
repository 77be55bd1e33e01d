// Stand-in for the maker's sign-in library (info.obvobex.lib.auth), which is not served: closes a screen
// when the user logs out.
package info.obvobex.lib.auth.logout

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** The broadcast (sent within the app's package) that tells open screens the user logged out. */
const val ACTION_LOGOUT = "info.obvobex.lib.auth.LOGOUT"

/** Finishes the activity when ACTION_LOGOUT is sent, until it is destroyed. */
fun <A> registerLogoutReceiver(activity: A) where A : Activity, A : LifecycleOwner {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = activity.finish()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, IntentFilter(ACTION_LOGOUT), Context.RECEIVER_NOT_EXPORTED)
    else activity.registerReceiver(receiver, IntentFilter(ACTION_LOGOUT))
    activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = activity.unregisterReceiver(receiver)
    })
}
