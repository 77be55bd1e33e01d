/*
 * Tells whether the device is connected and fast enough to use, judged by the active network's
 * type and mobile subtype.
 */
package info.obvobex.startrackwebservices.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/** Connection checks. */
object NetworkUtils {
    /**
     * Mobile subtypes counted as too slow; any other subtype, and any non-mobile network, passes.
     */
    private val slowMobileTypes = setOf(
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN
    )

    /** Connected, and not over a 2G mobile link. */
    @Suppress("DEPRECATION")
    fun isConnectedWithGoodConnection(context: Context): Boolean {
        // No connectivity service or no active network counts as not connected.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo ?: return false
        return info.isConnected &&
                !(info.type == ConnectivityManager.TYPE_MOBILE && info.subtype in slowMobileTypes)
    }
}
