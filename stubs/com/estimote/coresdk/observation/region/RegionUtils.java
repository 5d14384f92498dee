// Stand-in for the Estimote SDK, which no registry serves here: a distance estimate from signal strength.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Beacon;

public class RegionUtils {
    /** Free-space path loss: the signal falls by 20 dB for every tenfold distance. */
    private static final double PATH_LOSS_DB_PER_DECADE = 20.0;

    /**
     * Metres to the beacon, from how far the received signal lies below the one-metre power; -1 when
     * either strength is unknown (0).
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0 || beacon.getMeasuredPower() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / PATH_LOSS_DB_PER_DECADE);
    }
}
