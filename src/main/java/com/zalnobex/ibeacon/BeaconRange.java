package com.zalnobex.ibeacon;

/**
 * Enumeration containing the values of iBeacon range: unknown, immediate, near and far.
 * @see BeaconService
 */
public enum BeaconRange {
    /**
     * Ordinals 0 to 3 are what Beacon.toString sends, so the order is part of the output.
     */
    UNKNOWN,
    FAR,
    NEAR,
    IMMEDIATE
}
