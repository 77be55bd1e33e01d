// Stand-in for the maker's map kit (info.obvobex.mapskit, not served): finds which map services the
// device has, from the service packages installed.
package info.obvobex.mapskit.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CheckServiceAvailable {
    private CheckServiceAvailable() { }

    public static DistributeType getAvailableService(Context context) {
        if (installed(context, "com.google.android.gms")) return DistributeType.GOOGLE_SERVICES;
        if (installed(context, "com.huawei.hwid")) return DistributeType.HUAWEI_SERVICES;
        return DistributeType.NONE;
    }

    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
