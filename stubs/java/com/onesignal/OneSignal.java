// Stand-in for the OneSignal push SDK (com.onesignal:OneSignal 4.x), which needs Google's push
// services: no device is ever registered here, so getDeviceState() reports none unless a test or
// the start command sets one with setDeviceState (not in the SDK).
package com.onesignal;

public final class OneSignal {
    private static OSDeviceState deviceState;

    private OneSignal() { }

    /** This device's push registration, or null while it has none. */
    public static OSDeviceState getDeviceState() {
        return deviceState;
    }

    /** Not in the SDK: sets (or with null, clears) the registration getDeviceState reports. */
    public static void setDeviceState(OSDeviceState state) {
        deviceState = state;
    }
}
