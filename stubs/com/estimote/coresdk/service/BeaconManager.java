// Stand-in for the Estimote SDK, which no registry serves here. There is no radio: the device's part
// (a test, or the start command) hands the beacons seen to beaconsSeen, the one member beyond
// BeaconModel's calls, and each connected manager reports those in the regions it ranges.
package com.estimote.coresdk.service;

import android.content.Context;
import android.util.Log;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {
    private static final String TAG = BeaconManager.class.getName();
    private static final List<BeaconManager> _connected = new ArrayList<>();

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final List<BeaconRegion> _rangedRegions = new ArrayList<>();
    private BeaconRangingListener _rangingListener;
    private long _scanPeriodMillis;
    private long _waitTimeMillis;

    /**
     * This stub ignores the context and binds to no service, unlike the Estimote SDK, whose
     * manager scans through a background service.
     */
    public BeaconManager(Context context) {
    }

    /**
     * Here the periods only appear in the debug log line, while in the Estimote SDK they set how
     * long each background scan and the pause after it last.
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        _scanPeriodMillis = scanPeriodMillis;
        _waitTimeMillis = waitTimeMillis;
    }

    public void setRangingListener(BeaconRangingListener listener) {
        _rangingListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        if (!_connected.contains(this)) _connected.add(this);
        // This stub calls onServiceReady at once on the caller's thread, while the Estimote SDK
        // calls it only after its service has connected.
        callback.onServiceReady();
    }

    public void startRanging(BeaconRegion region) {
        if (_connected.contains(this)) _rangedRegions.add(region);
    }

    public void stopRanging(BeaconRegion region) {
        _rangedRegions.remove(region);
    }

    public void disconnect() {
        _rangedRegions.clear();
        _connected.remove(this);
    }

    /** The radio's part: the beacons a scan saw now, reported per ranged region. */
    public static void beaconsSeen(List<Beacon> seen) {
        for (BeaconManager manager : new ArrayList<>(_connected)) {
            for (BeaconRegion region : new ArrayList<>(manager._rangedRegions)) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : seen) {
                    if (region.contains(beacon)) inRegion.add(beacon);
                }
                if (EstimoteSDK.isDebugLoggingEnabled()) {
                    Log.d(TAG, "Ranged " + region.getIdentifier() + " every " + manager._scanPeriodMillis + "+"
                            + manager._waitTimeMillis + " ms: " + inRegion);
                }
                if (manager._rangingListener != null) manager._rangingListener.onBeaconsDiscovered(region, inRegion);
            }
        }
    }
}
