/*
 * An AltBeacon region keyed by its first identifier only, plus a detected flag that the service
 * sets on entry and clears on exit so repeat callbacks are ignored. findByUniqueId matches unique
 * ids case-insensitively and returns null when none match.
 */
package com.welvelia.beacon;

import android.util.Log;

import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class XCOBeaconRegion extends Region {

	private static final String logTag = XCOBeaconRegion.class
			.getSimpleName();

	private boolean enabled;
	private boolean detected;

	public XCOBeaconRegion(String regionId, Identifier id1, boolean enableProximity) {
		// Null second and third identifiers make the region match any major and minor under this
		// UUID.
		super(regionId, id1, null, null);
		this.enabled = enableProximity;
		this.detected = false;
		Log.i(logTag, "Add Regions:" + regionId + "/" + id1.toString());
	}

	static public XCOBeaconRegion findByUniqueId(
			List<XCOBeaconRegion> regions, String uniqueId) {
		for (XCOBeaconRegion region : regions) {
			if (region.getUniqueId().equalsIgnoreCase(uniqueId))
				return region;
		}
		return null;
	}

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public boolean isDetected() {
		return detected;
	}

}
