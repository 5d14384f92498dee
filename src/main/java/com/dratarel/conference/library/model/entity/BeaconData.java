/*
 * Holds one beacon's UUID and its major and minor values, and checks whether a beacon detected by
 * the Estimote SDK carries that same identity.
 */
package com.dratarel.conference.library.model.entity;

import com.estimote.coresdk.recognition.packets.Beacon;

public class BeaconData{

    private String _uuid;
    private int _minorVersion;
    private int _majorVersion;

    public BeaconData(String uuid, int majorVersion, int minorVersion){
        _uuid = uuid;
        _minorVersion = minorVersion;
        _majorVersion = majorVersion;
    }

    public String getUUID() {
        return _uuid;
    }
    public int getMajorVersion(){
        return _majorVersion;
    }
    public int getMinorVersion(){
        return _minorVersion;
    }
    /**
     * Matches only when all three parts agree: the UUID is compared as text ignoring case, the
     * major and minor values exactly.
     */
    public boolean equals(Beacon beacon){
        return beacon.getProximityUUID().toString().equalsIgnoreCase(_uuid) && beacon.getMinor() == _minorVersion && beacon.getMajor() == _majorVersion;
    }

}
