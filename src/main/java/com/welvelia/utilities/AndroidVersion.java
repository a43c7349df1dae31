package com.welvelia.utilities;

import android.os.Build;
import android.util.Log;

/*
 * identify the version of android on the device and
 * convenience boolean comparisons for short readable 
 * code at the client.
 */
public class AndroidVersion {

	/**
	 * This stays 0 until loadVersionInfo runs, so every isAtLeast check returns false before that.
	 */
	public static int sdkLevel;
	public static String release;
	
	private static final String TAG = AndroidVersion.class.getSimpleName();
	
	public static boolean isAtLeastIceCreamSandwich() {
		return sdkLevel >= 14;
	}
	
	// verify android sdk is greater than or equal to arbitrary level
	public static boolean isAtLeastApi(int api_level) {
		return sdkLevel >= api_level;
	}
	
	public static boolean isAtLeastLollipop() {
		return sdkLevel >= 21;
	}
	
	public static boolean isAtLeastMarshmallow() {
		return sdkLevel >= 23;
	}
	
	public static boolean isBeforeIceCreamSandwich() {
		return sdkLevel < 14;
	}
	
	public static boolean isIceCreamSandwichToKitKat() {
		// The lower bound is inclusive and the upper bound exclusive: 14 through 18.
		return sdkLevel >= 14 && sdkLevel < 19;
	}
	
	public static boolean isAtLeastKitKat() {
		return sdkLevel >= 19;
	}
	
	public static boolean isAtLeastJellyBeanMr2() {
		return sdkLevel >= 18;
	}
	
	// load sdk level and sdk release level into static memory
	public static void loadVersionInfo() {

		// The version is read once; later calls only log it again.
		if(release == null) {
			// Build.VERSION.SDK is a string, so it is parsed here.
			sdkLevel = Integer.parseInt(Build.VERSION.SDK);
			release = Build.VERSION.RELEASE;
		}
		Log.i(TAG, "Android version:" + release + " my Api Version:" + sdkLevel);
	}
}
