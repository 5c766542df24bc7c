package com.zalnobex.ibeacon;

/**
 * Class to encapsulate beacon data
 *
 */
public class Beacon {
	// Beacon related elements
	public String UUID;
	public int major;
	public int minor;
	public BeaconRange range;
	public int strength;
	public double accuracy; // accuracy in meters
	
	// used in toHex method below
	private static final char[] conversionArray = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	/**
	 * Creates a new Beacon object for the iBeacon packet
	 * @param packet
	 * @param rssi Received Signal Strength Indication, in dBm (usually negative)
	 */
	public Beacon(byte[] packet, int rssi)
	{
		// Fields are read at fixed offsets from p, where the 0x02 0x15 prefix sits at p + 2 and
		// p + 3, at the first position IsBeaconData accepts. The record needs at least p + 25 bytes,
		// or this throws ArrayIndexOutOfBoundsException.
		int p = 2;
		while (p < 5 && !((packet[p + 2] & 0xff) == 0x02 && (packet[p + 3] & 0xff) == 0x15)) {
			p++;
		}

		// major and minor are big-endian unsigned 16-bit values
		major = (packet[p + 20] & 0xff) * 0x100 + (packet[p + 21] & 0xff);
		// Big-endian, so bytes 0x01 0x02 give 1 * 256 + 2 = 258.
		minor = (packet[p + 22] & 0xff) * 0x100 + (packet[p + 23] & 0xff);

		// 16 bytes of UUID, starting 4 bytes after the offset
		byte[] UUIDbytes = new byte[16];
		System.arraycopy(packet, p + 4, UUIDbytes, 0, 16);

		// convert to hex string, insert dashes
		String hexString = toHex(UUIDbytes);
		// Groups the 32 hex characters as 8-4-4-4-12 to get the usual dashed UUID form.
		StringBuilder sb = new StringBuilder();
		sb.append(hexString.substring(0, 8));
		sb.append("-");
		sb.append(hexString.substring(8, 12));
		sb.append("-");
		sb.append(hexString.substring(12, 16));
		sb.append("-");
		sb.append(hexString.substring(16, 20));
		sb.append("-");
		sb.append(hexString.substring(20, 32));
		UUID = sb.toString();

		// Java bytes are signed, so 0xC5 becomes -59.
		strength = packet[p + 24]; // signed byte
				
		// Accuracy has to be computed before range, because calculateRange reads it.
		accuracy = calculateAccuracy(strength, rssi);
		range = calculateRange(accuracy);
	}
	
	/**
	 * Provides outputtable string for C#
	 */
	@Override
	public String toString() {
		// The field order and the comma separators are what the C# side parses, so keep both.
		StringBuilder sb = new StringBuilder();
		sb.append(UUID);
		sb.append(",");
		sb.append(Integer.toString(major));
		sb.append(",");
		sb.append(Integer.toString(minor));
		sb.append(",");
		// The range is sent as its ordinal, so reordering BeaconRange changes the numbers the
		// receiver gets.
		sb.append(Integer.toString(range.ordinal()));
		sb.append(",");
		sb.append(Integer.toString(strength));
		sb.append(",");
		sb.append(Double.toString(accuracy));
		return sb.toString();
	}

  	
  	/**
  	 * Converts RSSI measurements into an estimated distance, subject to precision of several meters
  	 * @param signalRssi
  	 * @param rssi
  	 * @return
  	 */
  	private double calculateAccuracy(int signalRssi, double rssi) {
  		// An RSSI of 0 means no reading. The -1 result maps to UNKNOWN in calculateRange.
  		if (rssi == 0) {
  			return -1.0; // if we cannot determine accuracy, return -1.
  		}
  		
  		// Both values are normally negative, so the ratio is positive. For example, rssi -50 and
  		// strength -59 give 0.847, and 0.847^10 ≈ 0.19 m. With rssi -70 the ratio is 1.186, giving
  		// ≈ 3.47 m.
  		double ratio = rssi/signalRssi;
  		if (ratio < 1.0) {
  			return Math.pow(ratio,10);
  		}
  		else {
  			return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
  		}
  	}
  	
  	
  	/**
  	 * Calculates range as Immediate, Near or Far, based on measured accuracy
  	 * @param accuracy in meters
  	 * @return BeaconRange range
  	 */
  	private BeaconRange calculateRange(double accuracy) {
  		// Catches the -1 sentinel from calculateAccuracy.
  		if (accuracy < 0) {
  			return BeaconRange.UNKNOWN;
  		}
  		
  		// Immediate. Very close—within approximately 0.5 meters. 
  		if (accuracy < 0.5) { 
  			return BeaconRange.IMMEDIATE;
  		}
  		
  		// Near. Somewhere between 0.5 and 4.0 meters.
  		if (accuracy <= 4.0) {
  			// Exactly 4.0 counts as NEAR, and exactly 0.5 also falls through to NEAR.
  			return BeaconRange.NEAR;
  		}

		// Far. Greater than 4.0 meters away.
  		return BeaconRange.FAR;
  	}
  	
	/**
	 * Checks if this specific byte[] contains iBeacon data or not
	 * @param scanRecord
	 * @return true if iBeacon data detected
	 */
	public static boolean IsBeaconData(byte[] scanRecord) {
		boolean hasStartBytes = false;
		
		// Looks for 0x02 0x15 at indices 4 to 8. A record shorter than 9 bytes throws if no match
		// is found earlier.
		for (int i = 2; i <= 5; i++) {
			int byte1 = scanRecord[i + 2] & 0xff; // signed -> unsigned
			int byte2 = scanRecord[i + 3] & 0xff;
			
			if (byte1 == 0x02 && byte2 == 0x15) {
				hasStartBytes = true;
				break;
			}
		}
		
		return hasStartBytes;
	}
	
	
	/**
	 * Helper method to convert byte array to hex string
	 */
	private String toHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
        for ( int j = 0; j < bytes.length; j++ ) {
        	v = bytes[j] & 0xFF;
        	// High nibble first, so 0xAB becomes "ab".
        	hexChars[j * 2] = conversionArray[v >>> 4];
        	hexChars[j * 2 + 1] = conversionArray[v & 0x0F];
        }
        return new String(hexChars);
	}
}
