/*
 * Keeps process-wide device and app state in public static fields, several filled from
 * android.os.Build and the default Locale when the class loads, and builds date strings from the
 * current time. currentIsoTimestamp and buildDateStamp cut the text of Date.toString() into fields
 * and turn its month abbreviation into digits through monthNumber. currentGmtTimestamp formats
 * with a SimpleDateFormat pattern instead. Every field is static, so all code in the process
 * shares the same values, and they last until the process ends.
 */
package com.welvelia.model;

import android.os.Build;
import android.util.Log;

import com.welvelia.utilities.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class DeviceInfo {
	
	 /**
	  * Counter behind nextId; as a static it starts again at 0 in each new process.
	  */
	 private static long idCounter = 0;
	
	 /**
	  * Pre-increments before returning, so the first call gives 1 and the second gives 2.
	  */
	 public static long nextId(){
       return ++idCounter;
     }
	 
	 public static String encodedText = "|xxqx;p}q8<B9<:vhH_qp\"tupp~rp\"gp|xxqr8zrp\"tp>@%Jd8aH9p3d@D<GGyeb)52%Cqpxh)>w`+fBpcKx@{hAvqJ'bb{Jq)y_a$7ubuq?|$7**$w4z_)KF6!!zeyxx>b2I838e4|rh<za5ha=%~^<K*&Awq$<?D6B4q4{d9^=};F5u@^Cq\"|s::xpE(*H+aC*K)sB9's(DHxgE|`?'B;(w;%8!Zu`'4uG!typrJph#Dp5t36?";
	 
     public static int counterOne = 0;
	 public static int counterTwo = 0;
	 public static int counterThree = 0;
	 
	 public static boolean isDebug = true;
	 public static boolean isFirstRun = false;
	 public static boolean isTablet = false;
	 public static boolean isLoggedIn = false;
	 public static Hashtable <String,String> optionsTable = new Hashtable<String,String>();
	 /**
	  * Entries are separated by |, and each splits at its colon into a display label and a code.
	  * The code is either a two-letter code or a minute count, e.g. 2 Hours 30 Minutes:150.
	  */
	 public static String waitTimeOptions = "Not Sure :NC|Until Lunch Time:LT|Until Closing Time:CT|30 Minutes:30|60 Minutes:60|90 Minutes:90|2 Hours:120|2 Hours 30 Minutes:150|3 Hours:180|3 Hours 30 Minutes:210|4 Hours:240";

	 /**
	  * These Build and Locale values are read once at class load; Locale.toString() gives text
	  * such as en_US.
	  */
	 public static String locale = Locale.getDefault().toString();
	 public static String sdkVersion = Build.VERSION.SDK;
	 public static String releaseVersion = Build.VERSION.RELEASE;
	 public static String buildDisplay = Build.DISPLAY;
	 public static String deviceModel = Build.MODEL;
	 public static boolean isSyncing = false;
	 public static boolean isPaused = false;
	 public static String sessionKey = "";
     public static Date startDate = new Date();
     public static boolean hasUpdate = false;
	 public static boolean isRegistered = false;
	 public static boolean isPremium = false;
	 public static boolean isMuted = false;
	 public static boolean isLocked = false;
	 public static boolean isReady = false;
	 public static boolean isEmulator = false;
	 public static String deviceId = "";
	 public static String installId = "";
	 public static String appVersion = "";
	 public static String carrier = "";
	 public static String networkType = "";
	 public static String pushToken = "";
	 public static boolean backPressed;
	 public static boolean bootup;
	 public static boolean cancelled;
	 public static boolean communicationsEnabled;
	 public static int deviceType;
	 public static boolean downloadInProgress;
	 public static String firstEntry;
	 public static boolean forcePushUpOnClose;
	 public static String fourthEntry;
	 public static int gpsLocationOptInState;
	 public static boolean introFlag;
	 public static boolean introPending;
	 public static int launchMode;
	 public static int locationMode;
	 public static int locationOptIn;
	 public static int movieDefinition;
	 public static int movieDownloadDefinition;
	 public static boolean navigationPending;
	 public static boolean navigationStarted;
	 public static boolean nextPressed;
	 public static boolean offlineStatus;
	 public static boolean optedOut;
	 /**
	  * Holds the same Build.VERSION.RELEASE value as releaseVersion.
	  */
	 public static String osVersion = Build.VERSION.RELEASE;
	 public static boolean pageSubmitted;
	 public static int platform;
	 public static boolean popRequested;
	 public static boolean programSelected;
	 public static boolean pushUpOnClose;
	 public static String resetDbMessage;
	 public static boolean restartRequired;
	 public static boolean returnedToMenu;
	 public static String secondEntry;
	 public static int serverType;
	 public static boolean splashTimerEnabled;
	 public static String thirdEntry;
	 public static boolean timedOut;
	 public static boolean useBottomTransition;
	 public static boolean useBottomTransitionAlt;
	 public static boolean webViewLaunched;
	 public static boolean webViewOpened;
	 public static boolean x;
	
	 private static final String logTag =
     	DeviceInfo.class.getSimpleName();
	 	 
	 /**
	  * Matches the whole input against the twelve English three-letter abbreviations, ignoring
	  * case, and returns the two-digit month. Anything else returns 00, e.g. jan gives 01 but
	  * January gives 00.
	  */
	 public static String monthNumber(String nameForMonth){
		  String month = "00";
		   // A null argument throws NullPointerException at the first comparison; the catch below
		   // logs it and 00 is returned.
		   try {
				  if (nameForMonth.equalsIgnoreCase("Jan")) 
					  month = "01";
				  else if (nameForMonth.equalsIgnoreCase("Feb")) 
					  month = "02";
				  else if (nameForMonth.equalsIgnoreCase("Mar")) 
					  month = "03";
				  else if (nameForMonth.equalsIgnoreCase("Apr")) 
					  month = "04";
				  else if (nameForMonth.equalsIgnoreCase("May"))
					  month = "05";
				  else if (nameForMonth.equalsIgnoreCase("Jun"))
					  month = "06";
				  else if (nameForMonth.equalsIgnoreCase("Jul")) 
					  month = "07";
				  else if (nameForMonth.equalsIgnoreCase("Aug"))
					  month = "08";
				  else if (nameForMonth.equalsIgnoreCase("Sep")) 
					  month = "09";
				  else if (nameForMonth.equalsIgnoreCase("Oct"))
					  month = "10";
				  else if (nameForMonth.equalsIgnoreCase("Nov"))
					  month = "11";
				  else if (nameForMonth.equalsIgnoreCase("Dec"))
					  month = "12";
		   }
		   
		   catch (Exception ex){
			   Log.e(logTag, "Exception:" + ex.getLocalizedMessage());
		   }
		  return month;
     }
	    
	 public static String currentGmtTimestamp(){
        Date currentTime = new Date();
		
	    // The pattern uses the default time zone, and Z appends its RFC 822 offset, e.g. a time of
	    // 14:05:09 one hour ahead of GMT ends as 14:05:09+0100.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			
		String timestamp = sdf.format(currentTime);
		timestamp = GeneralUtils.replaceAll(timestamp, "", "GMT");
		timestamp = GeneralUtils.replaceAll(timestamp, "T", " ");
		
		return timestamp;
    }
	 
	 public static String currentIsoTimestamp() {
		 
		   // Date.toString() yields six space-separated fields, EEE MMM dd HH:mm:ss zzz yyyy.
		   // Below, index 1 is the month abbreviation, 2 the day, 3 the time and 5 the year; the
		   // zone at index 4 is dropped.
		   String  nowStamp = new Date().toString();
		   String[] dateParts = null;
		   String currentStamp = "";
		   
		   dateParts =  GeneralUtils.split(nowStamp, " ");
		   
		   // Builds year-MM-ddTHH:mm:ss with no offset, e.g. fields Mar, 05 and 14:05:09 become
		   // -03-05T14:05:09 after the year.
		   currentStamp = dateParts[5]  + "-" + monthNumber(dateParts[1]) + "-" + dateParts[2] 
		      + "T" +  dateParts[3];
		   
		   return currentStamp;
     }
	 
	 /**
	  * Returns the local date as yyyy-MM-dd, built by buildDateStamp.
	  */
	 public static String currentDateStamp() {
		 String dateStamp =  buildDateStamp();
		 return dateStamp;
   }
	    
    /**
     * Slices Date.toString() by fixed positions. Chars 4 to 7 hold the month abbreviation, chars 8
     * to 10 the zero-padded day, and the last five a space plus the four-digit year.
     */
    private static String buildDateStamp(){
	   
	   String  nowStamp = new Date().toString();
	   String currentStamp = "";
	   int stampLength = nowStamp.length();
	   
	   //year-month-day taken from the Date.toString() text
	   currentStamp = nowStamp.substring(stampLength - 5);
	   currentStamp.trim();
	   currentStamp += "-";
	   String monthStamp = monthNumber(nowStamp.substring(4, 7));
	   monthStamp.trim();
	   currentStamp += monthStamp;
	   currentStamp += "-";
	   String dayStamp = nowStamp.substring(8, 10);
	   dayStamp.trim();
	   currentStamp += dayStamp;
	   // This trim strips the leading space that the five-character year slice brought in, so the
	   // result starts with the year digits.
	   currentStamp = currentStamp.trim();
	   
	   return currentStamp;
  }
}
