// Stand-in for the Estimote SDK, which no registry serves here; the BLE radio it drives is a device.
// Only the members BeaconModel and BeaconData use, written from those callers.
package com.estimote.coresdk.common.config;

public class EstimoteSDK {
    private static boolean _debugLogging = false;

    public static void enableDebugLogging(boolean enabled) {
        _debugLogging = enabled;
    }

    public static boolean isDebugLoggingEnabled() {
        return _debugLogging;
    }
}
