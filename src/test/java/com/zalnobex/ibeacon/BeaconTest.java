/*
 * Builds iBeacon and non-iBeacon advertisement records and checks how Beacon parses them. It
 * checks the UUID, major and minor, the tx power and the distance estimate from signal strength.
 * It also checks the comma-separated string sent to Unity and which range each estimate maps to.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class BeaconTest {

	static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	/** An iBeacon advertisement: flags, then Apple's 0x02 0x15 frame with tx power -59 (0xc5). */
	static byte[] iBeacon(String uuid, int major, int minor) {
		// The record is 30 bytes: 9 header bytes, 16 UUID bytes, 2 each for major and minor, and 1
		// tx-power byte.
		return HexFormat.of().parseHex("0201061aff4c000215" + uuid.replace("-", "")
				+ String.format("%04x%04x", major, minor) + "c5");
	}

	/** An advertisement that is not an iBeacon (an Eddystone frame). */
	static final byte[] OTHER = HexFormat.of().parseHex("0201060303aafe1516aafe10eb0000000000000000000000");

	@Test
	public void parsesTheRecordAndFormatsItForUnity() {
		Beacon beacon = new Beacon(iBeacon(UUID, 258, 65535), -50);

		assertEquals(UUID, beacon.UUID);
		assertEquals(258, beacon.major);
		assertEquals(65535, beacon.minor);
		assertEquals(-59, beacon.strength);
		// The rssi is -50 against a tx power of -59, so accuracy is (50/59)^10, about 0.19, which
		// falls in IMMEDIATE.
		assertEquals(Math.pow(50.0 / 59, 10), beacon.accuracy, 1e-12);
		assertEquals(BeaconRange.IMMEDIATE, beacon.range);
		assertEquals(UUID + ",258,65535,3,-59," + beacon.accuracy, beacon.toString());

		// Without the flags section the frame starts three bytes earlier.
		byte[] noFlags = Arrays.copyOf(Arrays.copyOfRange(iBeacon(UUID, 258, 65535), 3, 30), 31);
		// Bytes 3 to 29 give 27 bytes, padded with zeros to 31, and parse to the same beacon.
		assertEquals(beacon.toString(), new Beacon(noFlags, -50).toString());
	}

	@Test
	public void isBeaconDataTellsIBeaconsFromOtherRecords() {
		assertTrue(Beacon.IsBeaconData(iBeacon(UUID, 1, 2)));
		assertFalse(Beacon.IsBeaconData(OTHER));
	}

	@Test
	public void rangeFollowsTheEstimatedDistance() {
		assertEquals(BeaconRange.NEAR, new Beacon(iBeacon(UUID, 1, 2), -59).range); // about 1 m
		assertEquals(BeaconRange.NEAR, new Beacon(iBeacon(UUID, 1, 2), -70).range); // about 3.5 m
		assertEquals(BeaconRange.FAR, new Beacon(iBeacon(UUID, 1, 2), -80).range);

		// An rssi of 0 gives accuracy -1.0 and UNKNOWN; its range field in the string is 0, where
		// IMMEDIATE gave 3.
		Beacon unknown = new Beacon(iBeacon(UUID, 1, 2), 0);
		assertEquals(-1.0, unknown.accuracy, 0);
		assertEquals(BeaconRange.UNKNOWN, unknown.range);
		assertTrue(unknown.toString().endsWith(",0,-59,-1.0"));
	}
}
