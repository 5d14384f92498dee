// Stand-in for the Estimote SDK, which no registry serves here: the beacons a ranging covers.
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.UUID;

public class BeaconRegion {
    private final String _identifier;
    private final UUID _proximityUUID;
    private final Integer _major;
    private final Integer _minor;

    /** A null UUID, major or minor matches any. */
    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        _identifier = identifier;
        _proximityUUID = proximityUUID;
        _major = major;
        _minor = minor;
    }

    public String getIdentifier() {
        return _identifier;
    }

    public boolean contains(Beacon beacon) {
        return (_proximityUUID == null || _proximityUUID.equals(beacon.getProximityUUID()))
                && (_major == null || _major == beacon.getMajor())
                && (_minor == null || _minor == beacon.getMinor());
    }
}
