package info.obvobex.startrackwebservices

import android.content.Context
import info.obvobex.startrackwebservices.util.PermissionUtils

/** True when every one of the permissions is granted. */
fun hasPermissions(permissions: Array<String>, context: Context): Boolean =
    PermissionUtils.hasPermissions(context, permissions.toList())
