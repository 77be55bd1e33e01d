/*
 * Checks and requests Android runtime permissions; every request uses the splash screen's location
 * request code, whatever permissions are asked for.
 */
package info.obvobex.startrackwebservices.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.SplashActivity

/** Runtime permission checks and requests. */
object PermissionUtils {

    /**
     * Only fine location is checked, so coarse location alone gives false.
     */
    fun hasLocationPermission(context: Context): Boolean =
        hasPermissions(context, listOf(Manifest.permission.ACCESS_FINE_LOCATION))

    /**
     * True only when every permission is granted; an empty list gives true.
     */
    fun hasPermissions(context: Context, permissions: List<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** The answer comes to the activity's onRequestPermissionsResult with SplashActivity.REQUEST_CODE_LOCATION_PERMISSION. */
    fun requestPermissions(activity: Activity, permissions: List<String>) =
        ActivityCompat.requestPermissions(
            activity, permissions.toTypedArray(), SplashActivity.REQUEST_CODE_LOCATION_PERMISSION
        )
}
