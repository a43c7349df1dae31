package com.welvelia.utilities;

import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.EventKeys;

import java.util.Date;

/**
 * Helper to generate rental session id and to save rental start and end.<br>
 */
public class SessionHelper {

	/**
	 * Generates a rental session id and stores it in system settings.
	 * 
	 * @return The generated session id
	 */
	public static String generateSessionId() {

		// The sequence number is stored before the id is built, so every call advances it even if
		// later steps fail.
		int sessionSeq = SystemSettings.getRentalSessionSeqNum() + 1;
		SystemSettings.setRentalSessionSeqNum(sessionSeq);
		long epoch = new Date().getTime() / 1000;

		// buildDisplay must hold at least 8 characters or substring throws; ids look like
		// "ABCDEFGH-1700000000-5" with epoch seconds.
		String sessionId = DeviceInfo.buildDisplay.substring(0, 8) + "-" + epoch + "-" + sessionSeq;
		SystemSettings.setActiveRentalSessionId(sessionId);

		return sessionId;
	}

	/**
	 * Returns nonValueDefault if it is not null, otherwise valueDefault if it
	 * is not null, otherwise value.
	 */
	public static String selectValue(String value, String valueDefault, String nonValueDefault) {
		if (nonValueDefault == null) {
			return (valueDefault != null ? valueDefault : value);
		} else {
			return nonValueDefault;
		}
	}

	/**
	 * Saves a rental start or end event.
	 * 
	 * @param rentalStart
	 *            True for rental start, otherwise rental end
	 */
	public static void reportSession(boolean rentalStart) {
		String rentalSessionId = SystemSettings.getActiveRentalSessionId();
		String deviceName = SystemSettings.getRentalDeviceName();
		// A missing device name is written as empty, while a missing session id is written as
		// "null".
		String description = "RSID=" + rentalSessionId + "|rdn=" + (deviceName == null ? "" : deviceName);

		if (rentalStart) {
			CustomerResponseStore.saveResponse(EventKeys.BEGIN_RENTAL_KEY, description);
		} else {
			CustomerResponseStore.saveResponse(EventKeys.END_RENTAL_KEY, description);
		}
	}
}
