// Stand-in for the Estimote SDK, which no registry serves here: one beacon as a scan sees it.
package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

public class Beacon {
    private final UUID _proximityUUID;
    private final int _major;
    private final int _minor;
    private final int _measuredPower;
    private final int _rssi;

    /**
     * @param measuredPower the signal strength in dBm that the beacon sends at one metre
     * @param rssi the signal strength in dBm received, 0 when unknown
     */
    public Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi) {
        _proximityUUID = proximityUUID;
        _major = major;
        _minor = minor;
        _measuredPower = measuredPower;
        _rssi = rssi;
    }

    public UUID getProximityUUID() {
        return _proximityUUID;
    }

    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    public int getMeasuredPower() {
        return _measuredPower;
    }

    public int getRssi() {
        return _rssi;
    }

    @Override
    public String toString() {
        return _proximityUUID + ":" + _major + ":" + _minor + " (" + _rssi + " dBm)";
    }
}
