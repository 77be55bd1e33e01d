// Stand-in for the OneSignal push SDK (com.onesignal:OneSignal 4.x): a device's push registration.
package com.onesignal;

public final class OSDeviceState {
    private final String userId;

    public OSDeviceState(String userId) {
        this.userId = userId;
    }

    /** The player id the push service gave this device. */
    public String getUserId() {
        return userId;
    }
}
