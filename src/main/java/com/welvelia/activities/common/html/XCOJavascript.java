/*
 * Generates the JavaScript include files that the app's HTML pages load to get their data, and
 * builds javascript: URLs that change values on a page that is already showing. Each create method
 * follows the same path: it writes a header and version variable into a StringBuffer, adds page,
 * device or database values as global var declarations, logs the result, then deletes and rewrites
 * a fixed-name .js file in the target directory. List data goes out as parallel arrays, where
 * index i of every array describes the same record. All text passes through the private format
 * helpers, which return complete quoted JavaScript literals, and loadImage copies each referenced
 * image next to the page so the bare file names in those literals resolve. The setter function
 * written into XCOObjectValues.js is the one that updatePhotoCarouselCurrentImagePath later calls
 * through the WebView.
 */
package com.welvelia.activities.common.html;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.AssetUtils;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.network.api.UserSession;
import com.welvelia.content.db.ActivityQuery;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.Store;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.content.db.SurveyAnswerQuery;
import com.welvelia.content.db.SurveyPageQuery;
import com.welvelia.content.db.SurveyQuery;
import com.welvelia.content.db.SurveyQuestionQuery;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.MenuItemData;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.RouteSettings;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class XCOJavascript
{
	/**
	 * Log tag taken from the class name, so every message in this file can be filtered under one
	 * name.
	 */
	private static final String TAG = XCOJavascript.class.getSimpleName();

	/**
	 * Input pattern for stored activity dates (four-digit year, month, day); formatDate parses
	 * with this and re-renders with sdfDateNew as full weekday name, day number and full month
	 * name, with no year.
	 */
	private static SimpleDateFormat sdfDateRaw = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat sdfDateNew= new SimpleDateFormat("EEEE d MMMM");
	/**
	 * Input pattern for stored times: 'k' is hour-of-day 1-24. formatTime re-renders the parsed
	 * value with sdfTimeNew in 12-hour form with an AM/PM marker.
	 */
	private static SimpleDateFormat sdfTimeRaw = new SimpleDateFormat("k:mm:ss");
	private static SimpleDateFormat sdfTimeNew = new SimpleDateFormat("h:mma");
	
	/**
	 * Flags go to the page as numeric 1 or 0 rather than true or false, the same encoding the
	 * inline ternaries use for values like xcoIsUserRegistered.
	 */
	private String formatBoolean(boolean b)
	{
		return b ? "1" : "0";
	}
	/**
	 * Returns a full JavaScript string literal, quotes included. Any parse failure, including a
	 * null input (which SimpleDateFormat rejects with an exception caught below), is logged and
	 * gives the empty literal "", so an array slot is never left out and the parallel arrays stay
	 * aligned.
	 */
	private String formatDate(String date) {
		// FORMAT DATE
		String dateToUse = null;
		try {
			Date d = sdfDateRaw.parse(date);
			dateToUse = sdfDateNew.format(d);
		} catch (Exception e) {
			Log.e(TAG, "Exception parsing date:" + date);
		}
		return dateToUse != null ? "\"" + dateToUse + "\""  : "\"\"";
	}

	/**
	 * Emits only the file-name part of an image path, because loadImage copies each image flat
	 * into the page's temp directory under that same name, and the page refers to it relative to
	 * itself. A null path gives "".
	 */
	private String formatImageFN(String text) {
		return text == null ? "\"\"" : "\"" + escapeJs(AssetUtils.getFileName(text)) + "\"";
	}

	/**
	 * Escapes for JavaScript but applies no HTML entities, so values such as URLs keep literal
	 * ampersands and quotes; this is why activity URLs and ticket URLs use it instead of
	 * formatText.
	 */
	private String formatRawText(String text) {
		return text != null ? "\"" + escapeJs(text) + "\"" : "\"\"";
	}

	/**
	 * Default formatter for display text: a null value gives the empty literal "", and any other
	 * value is HTML-encoded and then JavaScript-escaped, as the note below describes.
	 */
	private String formatText(String text) {
        // HTML entities are applied before javascript escaping, so quotes in the value reach the
        // page as &quot; and &#039; and the ampersand replacement must run first or those entities
        // would be double-encoded. Example: Tom's "A&B" becomes "Tom&#039;s &quot;A&amp;B&quot;".
        return text == null ? "\"\"" : "\"" + escapeJs(text.replaceAll("&", "&amp;").replaceAll("'", "&#039;").replaceAll("\"", "&quot;")) + "\"";
	}

	/**
	 * Escapes a value for use inside a quoted javascript string literal
	 */
	private static String escapeJs(String text) {
		// Null gives an empty string, not quotes; the caller adds the surrounding quotes itself.
		if (text == null) return "";
		// Sixteen spare characters give room for a few escape sequences before the builder has to
		// grow.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') sb.append("\\\\");
			else if (c == '"') sb.append("\\\"");
			else if (c == '\'') sb.append("\\'");
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		// No quotes are added here; callers wrap the result in double quotes, which is why double
		// quotes are escaped above.
		return sb.toString();
	}

	/**
	 * Same shape as formatDate but for times: "14:05:00" parses with the k:mm:ss pattern and
	 * becomes "2:05PM" (the AM/PM text follows the default locale). Null or unparsable input is
	 * logged and gives "".
	 */
	private String formatTime(String date) {
		// FORMAT time
		String time = null;
		try {
			Date d = sdfTimeRaw.parse(date);
			time = sdfTimeNew.format(d);
		} catch (Exception e) {
			Log.e(TAG, "Exception parsing date:" + date);
		}
		return time != null ? "\"" + time + "\"" : "\"\"";
	}

	/**
	 * Return the selected store address
	 * @param storeKey
	 * @return
	 */
	private String getSelectedStoreAddress(String storeKey)
	{
		// Stays null when no key is given or no store matches; callers pass the result to
		// formatText, which turns null into "".
		String address = null;
		if (storeKey != null)
		{
			StoreQuery store = new StoreQuery();
			// loadFirstStore reports whether a store was found and fills the query's public
			// fields; those fields are read only when it returns true.
			if (store.loadFirstStore(storeKey))
			{
				// A missing country or "US" leaves the country out, giving "line1, city". Any
				// other country is appended after the city, giving "line1, city country", or
				// "line1, country" when the city is null.
				if (store.country == null || store.country.equalsIgnoreCase("US"))
					address = store.addressLine1 + ", " + (store.city != null ? store.city : "");
				else
					address = store.addressLine1 + ", " + (store.city != null ? store.city + " " : "") + store.country;
			}
		}
		return address;
	}
	
	
	/**
	 * Copies an image asset into the page directory so the generated HTML can reference it
	 */
	private void loadImage(HtmlPage htmlPage,ImageAssetLoader imageLoader,String imageFN)
	{
		// A null name does nothing, so callers can pass optional image fields straight in without
		// checking them.
		if (imageFN != null)
		{
			// A null path means the loader has no local copy. Nothing is copied, but the generated
			// JS still names the file.
			String path = imageLoader.getFilePath(imageFN);
			if (path != null)
			{
				// The target is built by joining strings, not with new File(dir, name), so
				// htmlPage.tempDir must already end with a path separator. The name is the same
				// file name that formatImageFN writes into the JS.
				File file = new File(htmlPage.tempDir + AssetUtils.getFileName(imageFN));
				// Any earlier copy is removed first, so the page always sees the current asset. A
				// failed copy is only logged and the page is still built.
				file.delete();
				try
				{
					FileUtils.copyFile(new File(path), file);
				}
				catch (Exception e)
				 {
					 Log.e(TAG,"Error copying image as part of javascript menu include:" + e.getLocalizedMessage());
				}
			}
		}
	}
	
	
	/**
	 * Builds the 'xcoiBeaconNotificationEnabledCategories' variable assignment from a '|' separated list of categories
	 * @param enabledCategories
	 */
	public String buildEnabledCategoriesVariable(String enabledCategories) 
	{
        // Collects the quoted, comma-separated category literals that go inside the array
        // brackets.
        StringBuffer str = new StringBuffer();
        if (enabledCategories != null)
        {
        	Log.e(TAG,"Enabled categories:" + enabledCategories);
        	// The pipe is escaped because split takes a regular expression and a bare | would
        	// split between every character. Example: "a||b|" splits to ["a","","b"] (split drops
        	// trailing empty strings); the empty middle entry is then skipped, giving ["a","b"].
        	String[] cats = enabledCategories.split("\\|");
        	Log.e(TAG,"Cats length:" + cats.length);
        	for(int i=0;i<cats.length;i++)
        	{
        		String category = cats[i];
        		if (category.length() > 0)
        		{
        			// The comma goes in front of every entry after the first, so no separator is
        			// left at either end.
        			if (str.length() > 0) str.append(",");
        			// Category text is escaped for JavaScript only, with no HTML entities, so it
        			// reaches the page unchanged.
        			str.append("\"" + escapeJs(category) + "\"");
        			Log.e(TAG,"Append:" + category);
        		}
        	}
        	
        }
        // Returns an assignment with no 'var' keyword; createJavascriptPersistedValuesIncludeFile
        // adds it. A null or empty input gives xcoiBeaconNotificationEnabledCategories=[];.
        String js = "xcoiBeaconNotificationEnabledCategories=[" + str.toString() + "];";
        Log.i(TAG,"Notif JS Variable:" + js);
        return js;
	}

	
	
	
	
	/*******************************************************************
	 * Functions below create HTML 'INCLUDE' files  
	 ********************************************************************/
	public int createJavascriptActivitiesIncludeFile(HtmlPage htmlPage,Context context, Vector<Long> keys,int pageWidth,int pageHeight,String pageTitle,String pageSubtitle,boolean isUserRegistered,int geoFenceState,ItemDetails participantDetails) 
	{
		// Builds XCOActivities.js: page dimensions and flags, optional participant fields, and
		// twenty-one parallel arrays with one entry per activity key, in key order. The images
		// each activity uses are copied into the page directory along the way.
		StringBuffer str = new StringBuffer();
		str.append("// XCOActivities.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.01\n");
		str.append("//=============================================================\n");
		str.append("var xcoActivitiesJSVersion=1.01;\n");
		// The count written here equals the number of entries in every array below, because each
		// key adds exactly one element to each array.
		str.append("var xcoNumActivities=" + keys.size() + ";\n");
		str.append("var xcoPageWidth=" + pageWidth + ";\n");
		str.append("var xcoPageHeight=" + pageHeight + ";\n");
		// The dp values are written as given, and the PX variables hold the same sizes after
		// ScreenDims.dp2px converts them.
		str.append("var xcoPageWidthPX=" + ScreenDims.dp2px(pageWidth) + ";\n");
		str.append("var xcoPageHeightPX=" + ScreenDims.dp2px(pageHeight) + ";\n");
		str.append("var xcoPageTitle=" + formatText(pageTitle) + ";\n");
		str.append("var xcoPageSubtitle=" + formatText(pageSubtitle) + ";\n");
		// Always written as 0, whatever display the device has.
		str.append("var xcoIsRetinaDisplay=0;\n");
		str.append("var xcoIsUserRegistered=" + (isUserRegistered ? "1" : "0") + ";\n");
		str.append("var xcoGeoFenceState=" + geoFenceState + ";\n");
		
		// The participant variables are declared only when details are supplied, so page script
		// must allow for them being undefined.
		if (participantDetails != null)
		{
			str.append("var xcoParticipantLastName=" + formatText(participantDetails.lastName) + ";\n");
			str.append("var xcoParticipantFirstName=" + formatText(participantDetails.firstName) + ";\n");
			str.append("var xcoParticipantPrivateActivities=" + formatText(participantDetails.privateActivities) + ";\n");
		}
		
	
		// Loop through and build the string arrays
		StringBuffer keyStrs=new StringBuffer();
		// Index i of every array refers to the same activity. Any change must add an element to
		// every buffer on each pass, or later entries shift and the arrays stop lining up.
		StringBuffer tnImages=new StringBuffer();
		StringBuffer titlesStr=new StringBuffer();
		StringBuffer subtitlesStr=new StringBuffer();
		StringBuffer backgroundImages=new StringBuffer();
		StringBuffer importedStr=new StringBuffer();
		StringBuffer datesStr=new StringBuffer();
		StringBuffer rawDatesStr=new StringBuffer();
		StringBuffer startTimesStr=new StringBuffer();
		StringBuffer endTimesStr=new StringBuffer();
		StringBuffer overrideTextsStr=new StringBuffer();
		StringBuffer numDaysStr=new StringBuffer();
		StringBuffer locationsStr=new StringBuffer();
		StringBuffer urlsStr=new StringBuffer();
		StringBuffer ticketURLsStr=new StringBuffer();
		StringBuffer privacyStr=new StringBuffer();
		StringBuffer publicReferencesStr=new StringBuffer();
		StringBuffer userFields1Str=new StringBuffer();
		StringBuffer userFields2Str=new StringBuffer();
		StringBuffer userFields3Str=new StringBuffer();
		StringBuffer userFields4Str=new StringBuffer();
		
		Log.e(TAG,"Number of activities:" + keys.size());
		Iterator<Long> iter = keys.iterator();
		ImageAssetLoader imageLoader = new ImageAssetLoader(context);
		LocationDao loc = null;
		// One query object is reused for all keys; load(pk) overwrites its fields each time, so
		// values must be read before the next load.
		ActivityQuery activity = new ActivityQuery();
		while(iter.hasNext())
		{
			long pk = iter.next();
			activity.load(pk);
			// keyStrs decides when a separator is needed: after the first activity its numeric id
			// has made it non-empty, so from then on every buffer gets a comma before its next
			// element.
			if (keyStrs.length() > 0) 
			{
				keyStrs.append(",");
				tnImages.append(",");
				titlesStr.append(",");
				subtitlesStr.append(",");
				backgroundImages.append(",");
				importedStr.append(",");
				datesStr.append(",");
				rawDatesStr.append(",");
				startTimesStr.append(",");
				endTimesStr.append(",");
				overrideTextsStr.append(",");
				numDaysStr.append(",");
				locationsStr.append(",");
				urlsStr.append(",");
				ticketURLsStr.append(",");
				privacyStr.append(",");
				publicReferencesStr.append(",");
				userFields1Str.append(",");
				userFields2Str.append(",");
				userFields3Str.append(",");
				userFields4Str.append(",");
			}
			keyStrs.append(activity.id);
			tnImages.append(formatImageFN(activity.thumbnail));
			titlesStr.append(formatText(activity.title));
			subtitlesStr.append(formatText(activity.subtitle));
			backgroundImages.append(formatImageFN(activity.background));
			importedStr.append(formatBoolean(activity.imported));
			// The page gets the date twice: a readable form from formatDate (or "" when parsing
			// fails) and, on the next line, the stored text unchanged apart from HTML and JS
			// escaping.
			datesStr.append(formatDate(activity.date));
			rawDatesStr.append(formatText(activity.date));
			startTimesStr.append(formatTime(activity.startTime));
			endTimesStr.append(formatTime(activity.endTime));
			overrideTextsStr.append(formatText(activity.overrideDateTimeText));
			// Numeric values such as the day count and the id are appended without quotes, so they
			// become JavaScript number literals.
			numDaysStr.append(activity.numDays);
			
			// Formulate location
			String location = null;
			// A locationId of 0 means there is no location; location stays null and formatText
			// writes "".
			if (activity.locationId != 0)
			{
				// The location DAO is created the first time one is needed and reloaded for later
				// activities, instead of a new object each time.
				if (loc == null) loc = new LocationDao(activity.locationId);
				else loc.load(activity.locationId);
				location = loc.title;
			}
			locationsStr.append(formatText(location));
			// URLs go through formatRawText so characters such as & in query strings are not
			// turned into HTML entities.
			urlsStr.append(formatRawText(activity.url));
			ticketURLsStr.append(formatRawText(activity.ticketUrl));
			privacyStr.append(formatBoolean(activity.privacy));
			publicReferencesStr.append(formatText(activity.publicReference));
			userFields1Str.append(formatText(activity.userField1));
			userFields2Str.append(formatText(activity.userField2));
			userFields3Str.append(formatText(activity.userField3));
			userFields4Str.append(formatText(activity.userField4));

			// Copy images
			loadImage(htmlPage, imageLoader, activity.thumbnail);
			// Both the thumbnail and the background are copied for each activity; a null name is
			// skipped inside loadImage.
			loadImage(htmlPage, imageLoader, activity.background);
		}

		// Each buffer is placed inside brackets. An empty key list gives [] for every array and
		// xcoNumActivities=0.
		str.append("var xcoActivityKeys=[" + keyStrs.toString() + "];\n");
		str.append("var xcoActivityTNImageNames=[" + tnImages.toString() + "];\n");
		str.append("var xcoActivityTitles=[" + titlesStr.toString() + "];\n");
		str.append("var xcoActivitySubtitles= [" + subtitlesStr.toString() + "];\n");
		str.append("var xcoActivityBackgroundImageNames= [" + backgroundImages.toString() + "];\n");
		str.append("var xcoActivityImported= [" + importedStr.toString() + "];\n");
		str.append("var xcoActivityDates= [" + datesStr.toString() + "];\n");
		str.append("var xcoActivityRawDates= [" + rawDatesStr.toString() + "];\n");
		str.append("var xcoActivityStartTimes= [" + startTimesStr.toString() + "];\n");
		str.append("var xcoActivityEndTimes= [" + endTimesStr.toString() + "];\n");
		str.append("var xcoActivityOverrideDateTimeText= [" + overrideTextsStr.toString() + "];\n");
		str.append("var xcoActivityNumDays= [" + numDaysStr.toString() + "];\n");
		str.append("var xcoActivityLocations= [" + locationsStr.toString() + "];\n");
		str.append("var xcoActivityURLs= [" + urlsStr.toString() + "];\n");
		str.append("var xcoActivityTicketURLs= [" + ticketURLsStr.toString() + "];\n");
		str.append("var xcoActivityPrivacy= [" + privacyStr.toString() + "];\n");
		str.append("var xcoActivityPublicReferences= [" + publicReferencesStr.toString() + "];\n");
		str.append("var xcoActivityUserFields1= [" + userFields1Str.toString() + "];\n");
		str.append("var xcoActivityUserFields2= [" + userFields2Str.toString() + "];\n");
		str.append("var xcoActivityUserFields3= [" + userFields3Str.toString() + "];\n");
		str.append("var xcoActivityUserFields4= [" + userFields4Str.toString() + "];\n");

		// The whole generated script is logged at info level before it is written.
		Log.i(TAG,str.toString());
       
		// Any existing file is deleted and then written again in full. An IOException is only
		// logged, so the caller is not told that the write failed.
		try
        {
    		// Write the files
        	File file = new File(htmlPage.tempDir,"XCOActivities.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript activities include file:" + e.getLocalizedMessage());
        }      	
		// Returns the number of keys passed in, even when the file could not be written.
		return keys.size();
	}	

	
	
	
	/**
	 * Creates the 'XCOCordovaValues.js' file.
	 */
	public void createJavascriptCordovaValuesIncludeFile(String directory,TransactionItem item,String userColorsStr) {

		// Writes XCOCordovaValues.js with the info menu item id, guide id and options string of
		// one transaction item.
		StringBuffer str = new StringBuffer();
		str.append("// XCOCordovaValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.01\n");
		str.append("//=============================================================\n");
		str.append("var xcoCordovaValuesJSVersion=1.01;\n");
		str.append("var xcoInfoMenuItemID=" + item.infoMenuItemId + ";\n");
		str.append("var xcoGuideID=" + item.guideId + ";\n");
		// The options string is HTML-encoded by formatText, so any quotes or ampersands in it
		// reach the page as entities.
		str.append("var xcoOptionsStr=" + formatText(item.options) + ";\n");

		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the files
        	File file = new File(directory,"XCOCordovaValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript cordova values include file:" + e.getLocalizedMessage());
        }      
	}
	

	
	
	/**
	 * Creates the 'XCOGeneral.js' file. This file provides general feedback to the JS to make some important decisions about what to do when showing
	 * certain pages, for instance the MENU page
	 */
	public void createJavascriptGeneralIncludeFile(Context context,HtmlPage htmlPage,AppConfig appConfig,int pageHeight,int pageWidth,String pageTitle,String pageSubtitle,boolean isStoreSelected,int geoFenceState) 
	{
		// Convenience form that writes into the page's temp directory; all the work is in the
		// directory overload below.
		createJavascriptGeneralIncludeFile(context,htmlPage.tempDir,appConfig,pageHeight,pageWidth,pageTitle,pageSubtitle,isStoreSelected,geoFenceState);
	}
	
	// Overload taking the target directory
	public void createJavascriptGeneralIncludeFile(Context context,String directory,AppConfig appConfig,int pageHeight,int pageWidth,String pageTitle,String pageSubtitle,boolean isStoreSelected,int geoFenceState) 
	{
		// Writes XCOGeneral.js: page size and title, store and geofence state, live device state
		// for location services and Bluetooth, and the app's colour set from AppConfig.
		StringBuffer str = new StringBuffer();
		str.append("// XCOGeneral.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.21\n");
		str.append("//=============================================================\n");
		str.append("var xcoGeneralJSVersion=1.21;\n");
		str.append("var xcoPageWidth=" + pageWidth + ";\n");
		str.append("var xcoPageHeight=" + pageHeight + ";\n");
		str.append("var xcoPageWidthPX=" + ScreenDims.dp2px(pageWidth) + ";\n");
		str.append("var xcoPageHeightPX=" + ScreenDims.dp2px(pageHeight) + ";\n");
		str.append("var xcoPageTitle=" + formatText(pageTitle) + ";\n");
		str.append("var xcoPageSubtitle=" + formatText(pageSubtitle) + ";\n");
		str.append("var xcoIsRetinaDisplay=0;\n");
		str.append("var xcoIsStoreSelected=" + (isStoreSelected ? "1" : "0") + ";\n");
		str.append("var xcoGeoFenceState=" + geoFenceState + ";\n");
		
		// Check for location services enable/disable
        String set = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Location services count as on when the secure setting lists at least one allowed
        // provider; a null or empty value writes 0.
        boolean locationEnabled = (set != null && set.length() > 0);
		str.append("var xcoIsLocationServicesEnabled=" + (locationEnabled ? "1" : "0") + ";\n");
		// The authorization status is always the same fixed string; no permission state is read.
		str.append("var xcoLocationServicesAuthorizationStatus=" + "\"n\\a\"\n");
		str.append("var xcoIsLocationRangingAvailable=" + "1;\n");
		// getDefaultAdapter returns null on devices without Bluetooth; both Bluetooth variables
		// then fall back to 0.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		str.append("var xcoIsBluetoothEnabled=" + ((adapter != null && adapter.isEnabled()) ? "1" : "0") + ";\n");  
		// getState gives the platform's numeric adapter-state constant, which is passed through
		// unchanged.
		str.append("var xcoBluetoothState=" + (adapter != null ? adapter.getState() : 0) + ";\n");
		// The seven colour variables take their values from the AppConfig hex fields in the order
		// written here; the JavaScript names do not match the field names one to one.
		str.append("var xcoPrimaryColor=" + formatText(appConfig.bgHex) + ";\n");
		str.append("var xcoSecondaryColor=" + formatText(appConfig.textHex) + ";\n");
		str.append("var xcoInfoColor=" + formatText(appConfig.accentHex) + ";\n");
		str.append("var xcoPositiveColor=" + formatText(appConfig.headerHex) + ";\n");
		str.append("var xcoNegativeColor=" + formatText(appConfig.buttonHex) + ";\n");
		str.append("var xcoWarningColor=" + formatText(appConfig.linkHex) + ";\n");
		str.append("var xcoTextColor=" + formatText(appConfig.tintHex) + ";\n");

		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the file
        	File file = new File(directory,"XCOGeneral.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript general include file:" + e.getLocalizedMessage());
        }      
	}

	
	

	/**
	 * Creates the 'XCOIAPValues.js' file. This file provides important IAP details to the JS
	 * @param htmlPage
	 */
	public void createJavascriptIAPValuesIncludeFile(HtmlPage htmlPage,AppConfig appConfig,int geoFenceState)
	{
		// Reads the stored system settings once; the IAP active flag and expiry date come from
		// them.
		MenuItemData settings = new SystemSettings().getSettings();
		StringBuffer str = new StringBuffer();
		str.append("// XCOIAPValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.00\n");
		str.append("//=============================================================\n");
		str.append("var xcoIAPValuesJSVersion=1.10;\n");
		str.append("var xcoIsIAPActive=" + (settings.isOptionSelected ? "1" : "0") + ";\n");
		// A null end date gives an empty string literal; otherwise DateUtils2.formatIso supplies
		// the text, which is placed inside quotes without escaping.
		str.append("var xcoIAPExpiryDateTime=\"" + (settings.endDate == null ? "" : DateUtils2.formatIso(settings.endDate)) + "\";\n");
		str.append("var xcoIAPGeoFenceState=" + geoFenceState + ";\n");
		// Title and product identifier come from appConfig.mode and mode2, the expiry period in
		// hours from appConfig.index and the price from appConfig.scale; the last two are written
		// as bare numbers.
		str.append("var xcoIAPTitle=" + formatText(appConfig.mode) + ";\n");
		str.append("var xcoIAPProductIdentifier=" + formatText(appConfig.mode2) + ";\n");
		str.append("var xcoIAPExpiryPeriodInHours=" + appConfig.index + ";\n");
		str.append("var xcoIAPPrice=" + appConfig.scale + ";\n");
		str.append("var xcoIAPiCloudIsActive=0;\n");


		Log.i(TAG,str.toString());
		
		try
        {
    		// Write the files
        	File file = new File(htmlPage.tempDir,"XCOIAPValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript persistent values include file:" + e.getLocalizedMessage());
        }      
	}
	
	
	
	/**
	 * Write out the vars to be used for our menu construction 
	 * @param items
	 * @param context
	 * @param htmlPage
	 */
	public int createJavascriptMenuIncludeFile(Vector<TransactionItem> items,Context context,HtmlPage htmlPage,int pageHeight,int pageWidth,String pageTitle,String pageSubtitle,boolean isUserRegistered,boolean isStoreSelected,int geoFenceState) 
	{
		// Writes XCOMenuConfig.js: page values and flags, then seven parallel arrays with one
		// entry per transaction item, in vector order, and copies each item's three images into
		// the page directory.
		StringBuffer str = new StringBuffer();
		str.append("// XCOMenuConfig.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.12\n");
		str.append("//=============================================================\n");
		str.append("var xcoMenuConfigJSVersion=1.12;\n");
		// Matches the length of each array below, because every item adds one element to each.
		str.append("var xcoNumActiveMenuItems=" + items.size() + ";\n");
		str.append("var xcoPageWidth=" + pageWidth + ";\n");
		str.append("var xcoPageHeight=" + pageHeight + ";\n");
		str.append("var xcoPageWidthPX=" + ScreenDims.dp2px(pageWidth) + ";\n");
		str.append("var xcoPageHeightPX=" + ScreenDims.dp2px(pageHeight) + ";\n");
		str.append("var xcoPageTitle=" + formatText(pageTitle) + ";\n");
		str.append("var xcoPageSubtitle=" + formatText(pageSubtitle) + ";\n");
		str.append("var xcoIsRetinaDisplay=0;\n");
		str.append("var xcoIsUserRegistered=" + (isUserRegistered ? "1" : "0") + ";\n");
		str.append("var xcoIsStoreSelected=" + (isStoreSelected ? "1" : "0") + ";\n");
		str.append("var xcoGeoFenceState=" + geoFenceState + ";\n");

		// Loop through and build the string arrays
		Iterator<TransactionItem> iter = items.iterator();
		// As in the activities file, index i of each buffer must describe the same item, so all
		// seven get an element and a separator on every pass.
		StringBuffer keyStrs=new StringBuffer();
		StringBuffer tnImages=new StringBuffer();
		StringBuffer customButtonImages=new StringBuffer();
		StringBuffer carouselBackgroundImages=new StringBuffer();
		StringBuffer titlesStr=new StringBuffer();
		StringBuffer subtitlesStr=new StringBuffer();
		StringBuffer typesStr=new StringBuffer();
		
		ImageAssetLoader imageLoader = new ImageAssetLoader(context);
		while(iter.hasNext())
		{
			// The cast is redundant with the generic iterator, but it does no harm.
			TransactionItem item = (TransactionItem)iter.next();
			if (keyStrs.length() > 0) 
			{
				keyStrs.append(",");
				tnImages.append(",");
				customButtonImages.append(",");
				carouselBackgroundImages.append(",");
				titlesStr.append(",");
				subtitlesStr.append(",");
				typesStr.append(",");
			}
			// The menu item key is appended without quotes, as a bare JavaScript literal.
			keyStrs.append(item.gpMenuItemId); 
			tnImages.append(formatImageFN(item.thumbnailImageFn));
			customButtonImages.append(formatImageFN(item.buttonBackgroundImageFn));
			carouselBackgroundImages.append(formatImageFN(item.carouselBackgroundImageFn));
			titlesStr.append(formatText(item.targetTitle));
			subtitlesStr.append(formatText(item.targetDescription));
			// The type is appended without quotes, so it reaches the page as a bare literal rather
			// than a string.
			typesStr.append(item.type);
			
			// Copy images
			loadImage(htmlPage, imageLoader, item.thumbnailImageFn);
			// Thumbnail, button background and carousel background are each copied for this item;
			// null names are skipped inside loadImage.
			loadImage(htmlPage, imageLoader, item.buttonBackgroundImageFn);
			loadImage(htmlPage, imageLoader, item.carouselBackgroundImageFn);
		}
		// The text after the array is written into the generated file as a JavaScript line
		// comment.
		str.append("var xcoMenuItemKeys=[" + keyStrs.toString() + "]  //Use these in execMenuItemByKey=xx command\n");
		str.append("var xcoMenuItemTNImageNames=[" + tnImages.toString() + "];\n");
		str.append("var xcoMenuItemCustomButtonImageNames=[" + customButtonImages.toString() + "];\n");
		str.append("var xcoMenuItemCarouselBackgroundImageNames=[" + carouselBackgroundImages.toString() + "];\n");
		str.append("var xcoMenuItemTitles=[" + titlesStr.toString() + "];\n");
		str.append("var xcoMenuItemSubtitles= [" + subtitlesStr.toString() + "];\n");
		str.append("var xcoMenuItemTypes= [" + typesStr.toString() + "];\n");

		Log.i(TAG,str.toString());
       
		try
        {
    		// Write the files
        	File file = new File(htmlPage.tempDir,"XCOMenuConfig.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript menu config include file:" + e.getLocalizedMessage());
        }      
		// Returns the number of items given, whether or not the file write succeeded.
		return items.size();

	}

	
	

	/**
	 * Write out the variables for the objects
	 * @param htmlPage
	 * @param obj
	 * @param carouselHeight
	 * @param currentImage
	 * @param galleryImages
	 */
	public void createJavascriptObjectIncludeFile(Context context,HtmlPage htmlPage,PoiDetails obj,int carouselHeight,String currentImage,ArrayList<String> galleryImages,long tourId,int tourNumStops,int stopNumber) 
	{
		// Writes XCOObjectValues.js for one object: its own fields, titles looked up for its
		// guide, artist and location, the photo gallery file names, tour position, and a setter
		// function that the app calls later to change the current carousel image.
		StringBuffer str = new StringBuffer();
		str.append("// XCOObjectValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.13\n");
		str.append("//=============================================================\n");
		str.append("var xcoObjectValuesJSVersion=1.13;\n");
		// The object id and the numeric fields further down are written without quotes.
		str.append("var xcoObjectID=" + obj.objectId + ";\n");
		str.append("var xcoObjectTitle=" + formatText(obj.targetTitle) + ";\n");
		str.append("var xcoObjectSubtitle=" + formatText(obj.targetDescription) + ";\n");
		str.append("var xcoObjectPageCustomTitle=" + formatText(obj.objectPageCustomTitle) + ";\n");
		str.append("var xcoObjectThumbnailImageFN=" + formatImageFN(obj.thumbnailImageFn) + ";\n");
		str.append("var xcoObjectImageFN=" + formatImageFN(obj.imageFn) + ";\n");
		str.append("var xcoObjectAlternateImageFN=" + formatImageFN(obj.alternateImageFn) + ";\n");
		str.append("var xcoObjectPublicReference=" + formatText(obj.publicReference) + ";\n");
		
		String guide = null;
		// A guide id of 0 means no guide; the variable then holds "".
		if (obj.guideId != 0) guide = new Guide(obj.guideId).targetTitle;
		str.append("var xcoObjectGuide=" + formatText(guide) + ";\n");
		
		String artist = null;
		// The artist name is read from the Store record for artistId, and only when artistId is
		// not 0.
		if (obj.artistId != 0) artist = new Store(obj.artistId).artistName;
		str.append("var xcoObjectArtist=" + formatText(artist) + ";\n");
		
		str.append("var xcoObjectTags=" + formatImageFN(obj.tags) + ";\n");
		
		String locationTitle=null,locationGuideOrObjectTitle=null;
		// With a location set, its title is used, plus a second title: the location's guide title
		// when it has a guide, otherwise its object title, otherwise none.
		if (obj.locationId != 0)
		{	
			RouteSettings loc = new LocationDao(obj.locationId);
			locationTitle = loc.title;
			
			if (loc.guideId != 0)
				locationGuideOrObjectTitle = new Guide(loc.guideId).targetTitle;
			else if (loc.objectId != 0)
				locationGuideOrObjectTitle = new ObjectDao(loc.objectId).targetTitle;
		}

		str.append("var xcoObjectLocation=" + formatText(locationTitle) + ";\n");
		str.append("var xcoObjectLocationGuideOrObject=" + formatText(locationGuideOrObjectTitle) + ";\n");
		// Latitude, longitude and radius are written as bare numbers.
		str.append("var xcoObjectLatitude=" + obj.latitude + ";\n");
		str.append("var xcoObjectLongitude=" + obj.longitude + ";\n");
		str.append("var xcoObjectActiveZoneRadius=" + obj.activeZoneRadius + ";\n");
		str.append("var xcoObjectDirections=" + formatText(obj.directions) + ";\n");
		str.append("var xcoObjectIsInMyTour=" + (obj.isInMyTour ? "1" : "0") + ";\n");  
		str.append("var xcoObjectHasPhotoGallery=" + (obj.hasPhotos ? "1" : "0") + ";\n");
		// The media flags come from ids being non-zero; the PDF flag comes from the file name
		// being non-null.
		str.append("var xcoObjectHasMovie=" + (obj.movieId != 0 ? "1" : "0") + ";\n");
		str.append("var xcoObjectHasAudio=" + (obj.audioId != 0 ? "1" : "0") + ";\n");
		str.append("var xcoObjectHasPDF=" + (obj.pdfFn != null ? "1" : "0") + ";\n");
		str.append("var xcoObjectPhotoCarouselHeight=" + carouselHeight + ";\n");
		
		// Current image path
		String carouselCurrentImagePath = currentImage;
		// A null current image becomes an empty string, the same value
		// updatePhotoCarouselCurrentImagePath uses for null.
		if (carouselCurrentImagePath == null) carouselCurrentImagePath = "";
		// The path is escaped for JavaScript only, with no HTML entities, so it stays a usable
		// path string.
		str.append("var xcoObjectPhotoCarouselCurrentImagePath=\"" + escapeJs(carouselCurrentImagePath) + "\";\n");
		
		// Photo gallery
		ImageAssetLoader imageLoader = new ImageAssetLoader(context);
		// Each gallery image is copied into the page directory and its bare file name added to the
		// array, in list order.
		Iterator<String> iter = galleryImages.iterator();
		StringBuffer galleryImagesStr=new StringBuffer();
		while(iter.hasNext())
		{
			String file = (String)iter.next();
			loadImage(htmlPage, imageLoader, file);
			String image = AssetUtils.getFileName(file);
			// Separator before every name after the first, so the array has no empty slots.
			if (galleryImagesStr.length() > 0) galleryImagesStr.append(",");
			galleryImagesStr.append("\"" + escapeJs(image) + "\"");
		}
		str.append("var xcoObjectPhotoGalleryImageNames=[" + galleryImagesStr.toString() + "];\n");
		
		// Tours variables
		str.append("var xcoTourID=" + tourId + ";\n");
		// Tour id, number of stops and stop number are passed through unchanged as numbers.
		str.append("var xcoNumberStops=" + tourNumStops + ";\n");
		str.append("var xcoStopNumber=" + stopNumber + ";\n");
		        
		// Method to set images
		str.append("\nfunction setXCOObjectPhotoCarouselCurrentImagePath(path)\n{\n  xcoObjectPhotoCarouselCurrentImagePath=path;\n}\n");

		// The setter function written just above is the one updatePhotoCarouselCurrentImagePath
		// calls later. These copies can run after the script text is built because nothing in the
		// text depends on them.
		loadImage(htmlPage, imageLoader, obj.thumbnailImageFn);
		loadImage(htmlPage, imageLoader, obj.imageFn);
		loadImage(htmlPage, imageLoader, obj.alternateImageFn);
		
		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the file
        	File file = new File(htmlPage.tempDir,"XCOObjectValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript object values include file:" + e.getLocalizedMessage());
        }      
	}

	
	
	
	/**
	 * Write out the vars to be used for our objects configuration JS definitions 
	 * @param keys
	 * @param context
	 * @param htmlPage
	 */
	public int createJavascriptObjectsIncludeFile(Vector<Long> keys,Context context,HtmlPage htmlPage) 
	{
		// Writes XCOObjects.js: parallel arrays for every key that resolves to an existing object,
		// and returns how many objects were written.
		StringBuffer str = new StringBuffer();
		MenuItemData settings = new SystemSettings().getSettings();
		str.append("// XCOObjects.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.00\n");
		str.append("//=============================================================\n");
		str.append("var xcoObjectsJSVersion=1.00;\n");

		Iterator<Long> iter = keys.iterator();
		int numObjects = 0;
		
		// Loop through and build the string arrays
		StringBuffer objectIDsStr=new StringBuffer();
		StringBuffer tnImagesStr=new StringBuffer();
		StringBuffer titlesStr=new StringBuffer();
		StringBuffer subtitlesStr=new StringBuffer();
		StringBuffer pageCustomTitlesStr=new StringBuffer();
		StringBuffer locationsStr=new StringBuffer();
		StringBuffer publicReferencesStr=new StringBuffer();
		StringBuffer tagsStr=new StringBuffer();
		
		ImageAssetLoader imageLoader = new ImageAssetLoader(context);
		while(iter.hasNext())
		{
			long pk = iter.next();
			PoiDetails obj = new ObjectDao(pk);
			// A DAO whose objectId is 0 counts as not found and is skipped before any separator is
			// added, so the arrays stay aligned and simply leave that key out.
			if (obj == null || obj.objectId == 0) continue;

			// Only objects that were kept are counted, so the result can be smaller than
			// keys.size().
			numObjects += 1;
			if (objectIDsStr.length() > 0) 
			{
				objectIDsStr.append(",");
				tnImagesStr.append(",");
				titlesStr.append(",");
				subtitlesStr.append(",");
				pageCustomTitlesStr.append(",");
				locationsStr.append(",");
				publicReferencesStr.append(",");
				tagsStr.append(",");
			}
			

			// Formulate location
			String location = null;
			if (obj.locationId != 0)
			{
				RouteSettings loc = new LocationDao(obj.locationId);
				// The location title is used only when the location's startTime is not 0;
				// otherwise the entry is "".
				if (loc != null && loc.startTime != 0) location = loc.title;
			}

			objectIDsStr.append(obj.objectId);
			tnImagesStr.append(formatImageFN(obj.thumbnailImageFn));
			titlesStr.append(formatText(obj.targetTitle));
			subtitlesStr.append(formatText(obj.targetDescription));
			pageCustomTitlesStr.append(formatText(obj.objectPageCustomTitle));
			locationsStr.append(formatText(location));
			publicReferencesStr.append(formatText(obj.publicReference));
			tagsStr.append(formatText(obj.tags));
			
			// Copy images
			loadImage(htmlPage, imageLoader, obj.thumbnailImageFn);
		}
		// The count is written after the loop because it is only known once the missing keys have
		// been skipped.
		str.append("var xcoNumObjects=" + numObjects + ";\n");
		
		str.append("var xcoObjectIDs=[" + objectIDsStr.toString() + "];\n");
		str.append("var xcoObjectTNImageNames=[" + tnImagesStr.toString() + "];\n");
		str.append("var xcoObjectTitles=[" + titlesStr.toString() + "];\n");
		str.append("var xcoObjectSubtitles= [" + subtitlesStr.toString() + "];\n");
		str.append("var xcoObjectPageCustomTitles= [" + pageCustomTitlesStr.toString() + "];\n");
		str.append("var xcoObjectLocations= [" + locationsStr.toString() + "];\n");
		str.append("var xcoObjectPublicReferences= [" + publicReferencesStr.toString() + "];\n");
		str.append("var xcoObjectTags= [" + tagsStr.toString() + "];\n");

		Log.i(TAG,str.toString());
       
		try
        {
    		// Write the files
        	File file = new File(htmlPage.tempDir,"XCOObjects.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript object config include file:" + e.getLocalizedMessage());
        }      
		// Returns the number of objects actually written, not the number of keys passed in.
		return numObjects;
	}

	
	
	/**
	 * Creates the 'XCOPersistedValues.js' file. This file provides important details to the JS
	 * @param htmlPage
	 */
	public void createJavascriptPersistedValuesIncludeFile(HtmlPage htmlPage)
	{
		// Convenience form that writes into the page's temp directory.
		createJavascriptPersistedValuesIncludeFile(htmlPage.tempDir);
	}

	// Overload taking the target directory
	public void createJavascriptPersistedValuesIncludeFile(String directory)
	{
		// Writes XCOPersistedValues.js: device and app identity, registration state, the stored
		// user profile fields, the access-token expiry, the persisted data string and the enabled
		// notification categories.
		StringBuffer str = new StringBuffer();
		// The session singleton provides the app configuration used for the version name below.
		Session session = Session.getInstance();
		str.append("// XCOPersistedValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.22\n");
		str.append("//=============================================================\n");
		MenuItemData settings = new SystemSettings().getSettings();
		str.append("var xcoPersistedValuesJSVersion=1.22;\n");
		str.append("var xcoDeviceOS=\"Android\";\n");
		// Model, OS release, version name and package name are placed between quotes with no
		// escaping.
		str.append("var xcoDeviceModel=\"" + DeviceInfo.deviceModel + "\";\n");
		str.append("var xcoOSVersion=\"" + AndroidVersion.release + "\";\n");
		str.append("var xcoAndroidAPILevel=" + AndroidVersion.sdkLevel + ";\n");
		// The Cordova API level is always written as 1.
		str.append("var xcoAndroidCordovaAPILevel=" + 1 + ";\n");
		str.append("var xcoAppVersion=\"" + session.config.getVersionName() + "\";\n");
		str.append("var xcoAppIdentifier=\"" + XCOApplication.packageName + "\";\n");
		str.append("var xcoIsUserRegistered=" + (SystemSettings.isUserRegistered() ? "1" : "0") + ";\n");
		
		// User info
		str.append("var xcoUserFirstName=" + formatText(settings.titleText) + ";\n");
		// The user fields map onto general settings fields: first name from titleText, last name
		// from unitText, nickname from valueText, email from webUrl, postal code from extraText
		// and so on, each HTML-encoded by formatText.
		str.append("var xcoUserLastName=" + formatText(settings.unitText) + ";\n");
		str.append("var xcoUserNickName=" + formatText(settings.valueText) + ";\n");
		str.append("var xcoUserEmailAddress=" + formatText(settings.webUrl) + ";\n");
		str.append("var xcoUserPhoneNumber=" + formatText(settings.phoneNumber) + ";\n");
		str.append("var xcoUserPostalCode=" + formatText(settings.extraText) + ";\n");
		str.append("var xcoUserPublicRef=" + formatText(settings.publicReference) + ";\n");
        str.append("var xcoUserValues1=" + formatText(settings.altText) + ";\n");
        str.append("var xcoUserValues2=" + formatText(settings.badgeText) + ";\n");
        str.append("var xcoIsOptionSelected=" + (settings.isOptionSelected ? "1" : "0") + ";\n");
    	str.append("var xcoUserProfilePhotoURL=" + formatText(settings.colorText) + ";\n");
        // The token expiry comes from the UserSession singleton and is HTML-encoded like the other
        // text values.
        str.append("var xcoUserATExpiration=" + formatText(UserSession.getInstance().getAccessTokenExpires()) + ";\n");
 
         str.append("var xcoPersistedValues=" + formatText(settings.dataText ) + ";\n");
         // formatText(null) always gives "", so this variable always starts out empty.
         str.append("var xcoLastDetectedWaypointFriendlyName=" + formatText(null) + ";\n");
        // settings.alias holds the '|'-separated category list; the returned assignment has no
        // 'var', so one is added in front of it on the next line.
        String strv = buildEnabledCategoriesVariable(settings.alias);
        str.append("var " + strv);  // Declares 'xcoiBeaconNotificationEnabledCategories'

		Log.i(TAG,str.toString());
		
		try
        {
    		// Write the files
        	File file = new File(directory,"XCOPersistedValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript persistent values include file:" + e.getLocalizedMessage());
        }      
	}
	
	
	/**
	 * Write out the var arrays describing the surveys, their pages and their questions
	 * @param hashTag
	 * @return number of surveys
	 */
	public int createJavascriptSurveyIncludeFile(HtmlPage htmlPage, Context context, String hashTag,long selectedSurveyKey)
	{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		
		// Only surveys whose title matches hashTag are included; the count written below is the
		// number found.
		Vector<Long> surveys = SurveyQuery.getSurveyIdsByTitle(hashTag);
		StringBuffer str = new StringBuffer();
		str.append("// XCOSurvey.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.00\n");
		str.append("//=============================================================\n");
		str.append("var xcoSurveyJSVersion=1.00;\n");
		str.append("var xcoNumSurveys=" + surveys.size() + ";\n");
		
		Iterator<Long> supports = surveys.iterator();
		while(supports.hasNext())
		{
			Long mKey = supports.next();
			// Each survey is loaded by key; its id is written unchanged and its text fields are
			// HTML-encoded.
			SurveyQuery survey = new SurveyQuery(mKey);
			
			// Send over the survey info
			str.append("var xcoSurveyID=" + mKey + ";\n");
			str.append("var xcoSurveyTitle=" + formatText(survey.title) + ";\n");
			str.append("var xcoSurveySubtitle=" + formatText(survey.subtitle) + ";\n");
			str.append("var xcoSurveyPublicReference=" + formatText(survey.publicReference) + ";\n");
			
			// Survey pages
			Vector<Long> pages = SurveyPageQuery.getPageIds(mKey);
			// Pages are listed in the order getPageIds returns them, and each page adds one
			// element to each of the three page arrays.
			Iterator<Long> pageListIter = pages.iterator();
			StringBuffer pageKeys = new StringBuffer();
			StringBuffer pageTitles = new StringBuffer();
			StringBuffer pageSubtitles = new StringBuffer();
			while(pageListIter.hasNext())
			{
				long pk = pageListIter.next();
				SurveyPageQuery surveyPage = new SurveyPageQuery();
				// A new page query is made and loaded for every page id; its id, title and
				// subtitle fill the parallel arrays.
				surveyPage.load(pk);
				if (pageKeys.length() > 0)
				{
					pageKeys.append(",");
					pageTitles.append(",");
					pageSubtitles.append(",");
				}
				pageKeys.append(surveyPage.id);
				pageTitles.append(formatText(surveyPage.title));
				pageSubtitles.append(formatText(surveyPage.subtitle));
			}

			// Output the page data
			str.append("var xcoNumSurveyPages=" + pages.size() + ";\n");
			// The page count comes from the id list, so it matches the number of entries in each
			// page array.
			str.append("var xcoSurveyPageIDs=[" + pageKeys.toString() + "];\n");
			str.append("var xcoSurveyPageTitles=[" + pageTitles.toString() + "];\n");
			str.append("var xcoSurveyPageSubtitles=[" + pageSubtitles.toString() + "];\n");
			
			// Survey questions
			Vector<Long> questions = SurveyQuestionQuery.getQuestionIds(mKey);
			// Questions for the whole survey, across all of its pages; each question's page id
			// links it back to the page arrays.
			Iterator<Long> questionListIter = questions.iterator();
			StringBuffer questionKeys = new StringBuffer();
			StringBuffer questionPages = new StringBuffer();
			StringBuffer questionTitles = new StringBuffer();
			StringBuffer questionTexts = new StringBuffer();
			StringBuffer questionPublicReferences = new StringBuffer();
			StringBuffer questionTypes = new StringBuffer();
			StringBuffer questionSubTypes = new StringBuffer();
			StringBuffer questionAnswers = new StringBuffer();
			StringBuffer questionEffectiveFromDates = new StringBuffer();
			StringBuffer questionEffectiveToDates = new StringBuffer();
			StringBuffer questionOptions = new StringBuffer();

			while(questionListIter.hasNext())
			{
				long pk = questionListIter.next();
				SurveyQuestionQuery surveyQuestion = new SurveyQuestionQuery();
				// A new question query is made and loaded per id, so no values carry over from the
				// previous question.
				surveyQuestion.load(pk);
				
				if (questionKeys.length() > 0)
				{
					questionKeys.append(",");
					questionPages.append(",");
					questionTitles.append(",");
					questionTexts.append(",");
					questionPublicReferences.append(",");
					questionTypes.append(",");
					questionSubTypes.append(",");
					questionAnswers.append(",");
					questionEffectiveFromDates.append(",");
					questionEffectiveToDates.append(",");
					questionOptions.append(",");
				}
				questionKeys.append(surveyQuestion.id);
				// The page id is written unquoted, so the page can match it against
				// xcoSurveyPageIDs.
				questionPages.append(surveyQuestion.surveyPageId);
				questionTitles.append(formatText(surveyQuestion.title));
				questionTexts.append(formatText(surveyQuestion.text));
				questionPublicReferences.append(formatText(surveyQuestion.publicReference));
				// The question type is written as a bare literal; the subtype on the next line is
				// written as a quoted string.
				questionTypes.append(surveyQuestion.type);
				questionSubTypes.append(formatText(surveyQuestion.subType));
				// The stored answer text is looked up by question key and HTML-encoded; formatText
				// gives "" when the lookup returns null.
				questionAnswers.append(formatText(SurveyAnswerQuery.getAnswerText(pk)));
				// The effective dates are written as stored text through formatText, not
				// reformatted by formatDate.
				questionEffectiveFromDates.append(formatText(surveyQuestion.effectiveFromDate));
				questionEffectiveToDates.append(formatText(surveyQuestion.effectiveToDate));
				questionOptions.append(formatText(surveyQuestion.options));
			}
			
			// Output the question data
			str.append("var xcoNumSurveyQuestions=" + questions.size() + ";\n");
			// Eleven question arrays are written, all of the same length, which is the question
			// count written just above.
			str.append("var xcoSurveyQuestionIDs=[" + questionKeys.toString() + "];\n");
			str.append("var xcoSurveyQuestionSurveyPageIDs=[" + questionPages.toString() + "];\n");
			str.append("var xcoSurveyQuestionTitles=[" + questionTitles.toString() + "];\n");
			str.append("var xcoSurveyQuestionText=[" + questionTexts.toString() + "];\n");
			str.append("var xcoSurveyQuestionPublicReferences=[" + questionPublicReferences.toString() + "];\n");
			str.append("var xcoSurveyQuestionTypes=[" + questionTypes.toString() + "];\n");
			str.append("var xcoSurveyQuestionSubTypes=[" + questionSubTypes.toString() + "];\n");
			str.append("var xcoSurveyQuestionEnumeratedAnswers=[" + questionAnswers.toString() + "];\n");
			str.append("var xcoSurveyQuestionEffectiveFromDates=[" + questionEffectiveFromDates.toString() + "];\n");
			str.append("var xcoSurveyQuestionEffectiveToDates=[" + questionEffectiveToDates.toString() + "];\n");
			str.append("var xcoSurveyQuestionOptions=[" + questionOptions.toString() + "];\n");

		} // end of Surveys loop
		
		Log.i(TAG,str.toString());
		
		try
        {
    		// Write the files
        	File file = new File(htmlPage.tempDir,"XCOSurvey.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript survey include file:" + e.getLocalizedMessage());
        }      

		// Returns the number of surveys that matched the hash tag.
		return surveys.size();
	}
	

	/**
	 * Builds the javascript URL that sets the selected store and refreshes the menu
	 * @param store
	 * @return
	 */
	public String createJavascriptToRefreshMenu(String store)
	{
		// Builds a javascript: URL rather than a file; when loaded into a WebView it sets two
		// globals on the current page and then calls its xcoRefreshMenu function.
		StringBuffer str = new StringBuffer();
		// A null store gives "" for both the id and the address, because getSelectedStoreAddress
		// returns null for a null key.
		str.append("javascript:xcoSelectedStoreID=" + formatText(store) + ";");
		str.append("xcoSelectedStoreAddress=" + formatText(getSelectedStoreAddress(store)) + ";");
		// The refresh call comes after both assignments, so the page redraws with the new store
		// values already set.
		str.append("xcoRefreshMenu();");
		return str.toString();
	}
	
	
	/**
	 * Creates the 'XCOZSGeneralValues.js' file.
	 */
	public void createJavascriptZSGeneralValuesIncludeFile(String directory,String shortCode,String options) 
	{
		// Writes XCOZSGeneralValues.js with the short code and options string, both HTML-encoded
		// by formatText.
		StringBuffer str = new StringBuffer();
		str.append("// XCOZSGeneralValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.00\n");
		str.append("//=============================================================\n");
		str.append("var xcoZSGeneralValuesJSVersion=1.00;\n");
		str.append("var xcoShortCode=" + formatText(shortCode) + ";\n");
		str.append("var xcoZSOptionsStr=" + formatText(options) + ";\n");

		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the file
        	File file = new File(directory,"XCOZSGeneralValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript zs general values include file:" + e.getLocalizedMessage());
        }      
	}

	
	
	/**
	 * Creates the 'XCOZSHomePageValues.js' file.
	 */
	public void createJavascriptZSHomePageValuesIncludeFile(String directory,com.welvelia.activities.gpmenuitems.model.MenuItemData menuItem,String source) 
	{
		// Writes XCOZSHomePageValues.js: who opened the page, several ids taken from the menu
		// item's getters, the scan button title, overlay image name, missed-visit flag and the
		// options string.
		StringBuffer str = new StringBuffer();
		str.append("// XCOZSHomePageValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.01\n");
		str.append("//=============================================================\n");
		MenuItemData xcoform = new SystemSettings().getSettings();
		str.append("var xcoZSHomePageValuesJSVersion=1.01;\n");
		str.append("var xcoInvokedBy=" + formatText(source) + ";\n");
		// The ids come straight from the menu item getters and are written as bare numbers.
		str.append("var xcoSignInIntroPageID=" + menuItem.getItemId() + ";\n");
		str.append("var xcoSignUpIntroPageID=" + menuItem.getSignUpIpId() + ";\n");
		str.append("var xcoCTAMenuItemID=" + menuItem.getTopicId() + ";\n");
		str.append("var xcoShortCodeDescGuideID=" + menuItem.getRowId() + ";\n");
		str.append("var xcoParticipatingStoresGuideID=" + menuItem.getStoreGuideId() + ";\n");
		str.append("var xcoScanButtonTitle=" + formatText(menuItem.getScanButtonTitle()) + ";\n");
		// The overlay image name goes through formatText, so unlike formatImageFN the value is
		// written in full, not cut to a file name.
		str.append("var xcoOverlayImageFN=" + formatText(menuItem.getImageUrl()) + ";\n");
		str.append("var xcoMissedVisitEntry=" + (menuItem.isMissedVisit() ? "1" : "0") + ";\n");
	    // The options variable takes its value from the menu item's title.
	    str.append("var xcoOptionsStr=" + formatText(menuItem.getTitle()) + ";\n");

		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the file
        	File file = new File(directory,"XCOZSHomePageValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript ZS home values include file:" + e.getLocalizedMessage());
        }      
	}
	
	
	/**
	 * Creates the 'XCOZSOffersValues.js' file.
	 */
	public void createJavascriptZSOffersValuesIncludeFile(String directory,TransactionItem item,String source) 
	{
		// Writes XCOZSOffersValues.js with who opened the page, the item's info menu item id and
		// its options string.
		StringBuffer str = new StringBuffer();
		str.append("// XCOZSOffersValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.01\n");
		str.append("//=============================================================\n");
		str.append("var xcoZSOffersValuesJSVersion=1.01;\n");
		str.append("var xcoInvokedBy=" + formatText(source) + ";\n");
		str.append("var xcoInfoMenuItemID=" + item.infoMenuItemId + ";\n");
		str.append("var xcoOptionsStr=" + formatText(item.options) + ";\n");

		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the file
        	File file = new File(directory,"XCOZSOffersValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript zs offers values include file:" + e.getLocalizedMessage());
        }      
	}

	
	/**
	 * Creates the 'XCOZSShowMenuValues.js' file.
	 */
	public void createJavascriptZSShowMenuValuesIncludeFile(String directory,TransactionItem item,String source) 
	{
		// Writes XCOZSShowMenuValues.js: who opened the page, the stored selected store id and its
		// address, the info menu item id and the options string.
		StringBuffer str = new StringBuffer();
		str.append("// XCOZSShowMenuValues.js - Auto-generated: " + new Date().toString() + "\n" );
		str.append("// V1.01\n");
		str.append("//=============================================================\n");
		str.append("var xcoZSShowMenuValuesJSVersion=1.01;\n");
		MenuItemData xcoform = new SystemSettings().getSettings();
		str.append("var xcoInvokedBy=" + formatText(source) + ";\n");
		// These are the same two globals that createJavascriptToRefreshMenu later reassigns, so
		// the page starts with the stored store and can be updated in place.
		str.append("var xcoSelectedStoreID=" + formatText(xcoform.selectedStoreId) + ";\n");
		str.append("var xcoSelectedStoreAddress=" + formatText(getSelectedStoreAddress(xcoform.selectedStoreId)) + ";\n");
		str.append("var xcoInfoMenuItemID=" + item.infoMenuItemId + ";\n");
		str.append("var xcoOptionsStr=" + formatText(item.options) + ";\n");

		Log.i(TAG,str.toString());
     
		try
        {
    		// Write the file
        	File file = new File(directory,"XCOZSShowMenuValues.js");
        	if (file.exists()) file.delete();
        	Writer output = new BufferedWriter(new FileWriter(file));
            output.write(str.toString());
            output.close();
        }
        catch (IOException e)
        {
            Log.e(TAG,"Error writing javascript zs show menu values include file:" + e.getLocalizedMessage());
        }      
	}
	
	
	/**
	 * Refresh current photo carousel image for a page
	 * @param webView
	 * @param currentImage
	 */
	public void updatePhotoCarouselCurrentImagePath(WebView webView, String currentImage)
	{
		// Sends the new current carousel image to a page that is already loaded, without
		// rebuilding XCOObjectValues.js.
		StringBuffer str = new StringBuffer();
		String image = currentImage;
		if (image == null) image = "";  // Null current photo
		// Calls the setter function written into XCOObjectValues.js, so it only works on a page
		// that has loaded that file.
		str.append("javascript:setXCOObjectPhotoCarouselCurrentImagePath(\"");
		// The value is escaped for JavaScript only, which matches how the initial path is written,
		// so both paths reach the page in the same form.
		str.append(escapeJs(image));
		str.append("\");");
		Log.i(TAG,"image path update:<" + str.toString() + ">");
		// Loading a javascript: URL runs the statement in the current page instead of navigating
		// away from it.
		webView.loadUrl(str.toString());
	}
	
	
}
