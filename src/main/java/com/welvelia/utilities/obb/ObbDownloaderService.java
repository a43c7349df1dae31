/*
 * Configures the expansion-file library's DownloaderService through the three getters the library
 * calls: public key, salt and alarm receiver class.
 */
package com.welvelia.utilities.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the APK expansion files; the app's Play public key is the one its purchases use
 * (IABHelper.PUBLIC_KEY), and an interrupted download is resumed by ObbAlarmReceiver.
 */
public class ObbDownloaderService extends DownloaderService {
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkJST62ZK6k8PVp9ezUhzTPfkUmRn+5IyzlyYgA16UisdfFe5Bdw+PIkvmBEKiLP9DXKh0s5AHdK0hToazE7PYO+WFdPiNsmtxgHK224/SnSo5HqQF20buZLHe0m+FYjSyLV1otWCuwwY2XLtZ64kRnT6QRYzIcouFIHXYsXF1rZaP9XbRQHhteo90ThJAv0Cc/Mc2tHHY0mkAmuTGaK+VKfpHTpTmaKp0l2kgmF7r2GZ+kItaY5fDX8fweAONqjtRVa3IekhFcSOm8yJ6LeiGqzMZeZvlYRtGzyrM7GAfpxMx8zwbfJ6jZmFZDISugz38X/23IPztdsMrkW/7RaqBQIDAQAB";
	/**
	 * Fixed 20-byte salt handed to the library.
	 */
	private static final byte[] SALT = new byte[] { 7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

	public String getPublicKey() {
		return PUBLIC_KEY;
	}

	public byte[] getSALT() {
		return SALT;
	}

	public String getAlarmReceiverClassName() {
		// The receiver is given by class name, so renaming ObbAlarmReceiver in code carries
		// through here.
		return ObbAlarmReceiver.class.getName();
	}
}
