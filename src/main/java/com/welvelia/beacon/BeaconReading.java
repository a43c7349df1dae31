/*
 * Wraps one ranged beacon as an iBeacon-style reading: the first identifier as a UUID string, the
 * second and third parsed as integer major and minor, and a proximity bucket fixed from the
 * distance at construction. Distance and RSSI are read live from the wrapped beacon.
 */
package com.welvelia.beacon;

import android.util.Log;

import org.altbeacon.beacon.Beacon;

public class BeaconReading {
	
	private static final String logTag = BeaconReading.class
			.getSimpleName();

	private String uuid = null;
	private int major = 0;
	private int minor = 0;
	private int proximity = 0;
	private Beacon beacon;
	
	public BeaconReading(Beacon b) {
		beacon = b;
		uuid = b.getId1().toString();
		// If a parse throws, the values not yet parsed stay 0 (a failed major leaves minor at 0
		// too), and the service skips readings with a zero major or minor.
		try {
			major = Integer.parseInt(b.getId2().toString());
			minor = Integer.parseInt(b.getId3().toString());
			Log.d(logTag, "Maj:" + major + "," + minor);
		} catch (Exception ex) {
			Log.e(logTag, "Exception parsing major/minor:" + ex.getLocalizedMessage());
		}
		proximity = computeProximity(b); 
	}
	
	/**
	 * Example: a distance of 1.0 is above 0.4572 but within 1.8288, so it returns 2; a distance of
	 * 70 returns 0.
	 */
	private int computeProximity(Beacon b) {
		// 0 out of range
		// 1 immediate
		// 2 near
		// 3 far
		if (b.getDistance() <= 0.4572)
			return 1;
		else if (b.getDistance() <= 1.8288) // six feet
			return 2;
		else if (b.getDistance() <= 60.96)  // 200 feet
			return 3;
		return 0;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
	
	public int getProximity() {
		return proximity;
	}
	
	public double getDistance() {
		return beacon.getDistance();
	}
	
	public double getRssi() {
		return beacon.getRssi();
	}
}
