/*
 * Holds process-wide screen measurements as static fields: fixed layout sizes in dp, their pixel
 * equivalents, the device size in dp and px, and the aspect ratio. init, through
 * establishDimensions, fills the device values and the pixel fields from an Activity's display.
 * Until then the device dp sizes keep their 320x480 defaults, the pixel fields are 0, and dp2px
 * has no metrics to use. The other methods read these fields to size page content, pick image
 * resources and content directories, and build device-specific file names.
 */
package com.welvelia.activities.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.edgellhtf.R;

public class ScreenDims {
	public static final int TAB_WIDTH_DIP = 64;
	public static final int TAB_HEIGHT_DIP = 55 ;
	public static final int TAB_iOS_HEIGHT_DIP = 49 ;
	public static
	final int iOS_DISPLAY_DEFAULT_WIDTH_DIP = 320;
	/**
	 * Default until establishDimensions replaces it with the display height in dp.
	 */
	public static int DEVICE_DISPLAY_HEIGHT_DIP = 480;
	public static int	DEVICE_DISPLAY_WIDTH_DIP = 320;
	/**
	 * Resource display metrics captured by establishDimensions; dp2px and doubleDP2DoublePX
	 * convert with them.
	 */
	private static	DisplayMetrics disMet = null;


	public static final int   TOOLBAR_HEIGHT_DIP = 55;

	public static final int BANNER_HEIGHT_DIP = 50; 
	public static final int TITLE_HEIGHT_DIP = 44;
	public static final int TITLE_RAW_IMAGE_HEIGHT_PX  = 44 ;
	public static final int SUBTITLE_HEIGHT_DIP = 36;
	public static final int SUBTITLE_RAW_IMAGE_HEIGHT_PX = 36 ;

	/**
	 * 44 + 36 = 80 dp.
	 */
	public static final int TITLE_SUBTITLE_HEIGHT_DIP = TITLE_HEIGHT_DIP + SUBTITLE_HEIGHT_DIP;

	/**
	 * Values for the navBarState of getPageContentHeightDIP; Hide and Transparent both add the
	 * title bar height back.
	 */
	public static final int 	NAVBAR_Visible = 0;
	public static final int	NAVBAR_Transparent = 1;
	public static final int	NAVBAR_Hide = 2;

	public static	int	STATUS_BAR_HEIGHT_DIP = 25;

	public static int	SLIDEOUT_MENU_WIDTH_DIP = 0; // calced on startup
	public static final int	SLIDEOUT_MENU_RIGHT_MARGIN_DIP = 40;
	public static int	DEVICE_DISPLAY_WIDTH_PX = 0; // These get calced in establishDimensions
	public static int	DEVICE_DISPLAY_HEIGHT_PX = 0;
	public static int	STATUS_BAR_HEIGHT_PX = 0;

	public static int TAB_HEIGHT_PX = 0;
	public static int TAB_WIDTH_PX = 0;
	public static int TOOLBAR_HEIGHT_PX = 0;
	public static int BANNER_HEIGHT_PX = 0;
	public static int TITLE_HEIGHT_PX = 0;
	public static int SUBTITLE_HEIGHT_PX = 0;
	public static int TITLE_SUBTITLE_HEIGHT_PX = 0;
	public static int DEFAULT_MENUITEM_ROW_HEIGHT_PX = 0;
	public static int DEFAULT_MENUITEM_ROW_THUMBNAIL_IMAGE_WIDTH_PX = 0;
	public static int NAVBAR_BUTTON_WIDTH_PX = 0;
	public static int SLIDEOUT_MENU_WIDTH_PX = 0;



	/**
	 * Height over width in pixels, set last in establishDimensions and 0 before then. isTablet
	 * compares it with 1.5.
	 */
	public	static	float ASPECT_RATIO = 0;

	private static int DENSITY_DPI = 0;
	private static	float DENSITY =0;
	public static	double maxTextureSize = 0;


	private static final String TAG = ScreenDims.class.getSimpleName();


	public ScreenDims() {

	}

	public void setMaxTextureSize(Context context) {
		int[] maxTexSize = new int[1];
		// The array starts at 0, so if the query writes nothing, maxTextureSize is 0.
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
		ScreenDims.maxTextureSize = maxTexSize[0];
		Log.i(TAG, "GLINFO Max texture size = "  + ScreenDims.maxTextureSize+"/"+maxTexSize[0]);
	}

	/*
	 * Height left for page content below the title bar and status bar, less the optional
	 * subtitle line, event banner and bottom tab. Toolbar height is not counted.
	 */
	public static int getPageContentHeightDIP(boolean subtractStatusBar , int navBarState , boolean suppressSubtitleLine , boolean includesEventBannerLine, boolean hasBottomTab){
		int y = 0;

		Log.i(TAG, "Device height:"+ DEVICE_DISPLAY_HEIGHT_DIP +" Title:"+ TITLE_HEIGHT_DIP+" status:"+STATUS_BAR_HEIGHT_DIP );
		// Starts from the full height less the title and status bar, then adds back or subtracts
		// per flag. With the 480 dp default, a 44 dp title and a 25 dp status bar this is 411. A
		// shown subtitle brings it to 375, a banner to 325 and a bottom tab to 270.
		int contentHeight = DEVICE_DISPLAY_HEIGHT_DIP - TITLE_HEIGHT_DIP;
		
		contentHeight -= STATUS_BAR_HEIGHT_DIP;
		Log.i(TAG, "PageHeight Starting HeightDP:"+contentHeight);

		
		
		if (subtractStatusBar){
			// A true subtractStatusBar adds the status bar height back, so the result then
			// includes that strip.
			contentHeight +=   STATUS_BAR_HEIGHT_DIP;
		}

		if ( (navBarState == NAVBAR_Hide) ||
				(navBarState == NAVBAR_Transparent) ){ 
			// Hidden and transparent both add the 44 dp title height back; NAVBAR_Visible leaves
			// it subtracted.
			contentHeight += TITLE_HEIGHT_DIP;  // this does NOT account for a navigation bar.
		}

		// The subtitle height is subtracted when the page shows its subtitle line.
		if (suppressSubtitleLine == false){
			contentHeight -= SUBTITLE_HEIGHT_DIP;
			Log.i(TAG, "Has subtitle line subtract:"+SUBTITLE_HEIGHT_DIP);
		}

		if ( includesEventBannerLine ) {
			contentHeight -= 	ScreenDims.BANNER_HEIGHT_DIP;
			Log.i(TAG, "Has banner line subtract:"+BANNER_HEIGHT_DIP);
		}


		
		
		if (hasBottomTab){
			// The bottom tab lives at the bottom.  It is not  apart of an event banner which
			// lives just above it.
			contentHeight -= TAB_HEIGHT_DIP;
			Log.i(TAG, "has tab subtract: "+ScreenDims.TAB_HEIGHT_DIP);
		}

		

		
		Log.i(TAG, "Page Content HeightDP:"+contentHeight);
		
		y = contentHeight;
		return y;
	}


	/*
	 * Does NOT account for real status bar , navigation bars that my special render over
	 * content.
	 * 
	 * This is NOT adjusted on the fly if title bar is changed to transparent. 
	 */
	public	static	int getPageContentHeightDIP(boolean suppressSubtitleLine , boolean includesEventBannerLine,  boolean hasBottomTab){
		// Passes false and 0, which is NAVBAR_Visible, so both the title and the status bar stay
		// subtracted.
		return getPageContentHeightDIP(false , 0 , suppressSubtitleLine , includesEventBannerLine , hasBottomTab);
	}

	public static int getPageContentHeightPX(boolean subtractStatusBar , int statusBarHeightState  ,boolean suppressSubtitleLine , boolean includesEventBannerLine, boolean hasBottomTab){
		// The dp result is converted once at the end, so rounding happens only in dp2px.
		return ScreenDims.dp2px(ScreenDims.getPageContentHeightDIP( subtractStatusBar ,  statusBarHeightState , suppressSubtitleLine ,includesEventBannerLine , hasBottomTab));
	}

	/*
	 * Does NOT account for real status bar , navigation bars that my special render over
	 * content.
	 * 
	 * This is NOT adjusted on the fly if title bar is changed to transparent. 
	 */
	public static int getPageContentHeightPX(boolean suppressSubtitleLine , boolean includesEventBannerLine,  boolean hasBottomTab){
		return ScreenDims.dp2px(ScreenDims.getPageContentHeightDIP(suppressSubtitleLine , includesEventBannerLine , hasBottomTab));
	}




	public static double doubleDP2DoublePX(double doubleDP){
		// Going through Float.toString gives the float's shortest decimal form. For example, 0.1f
		// becomes 0.1 rather than 0.10000000149011612.
		double dpFactor = Double.valueOf(   Float.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)doubleDP, disMet      )).toString()  );
		return dpFactor;
	}

	public static int dp2px(int dp) {
		// Multiplies by the captured density and truncates: at density 2.625, 5 dp is 13.125 and
		// returns 13.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, disMet);
	}

	public static int px2dp(int px) {
		// Uses the system resources' density rather than disMet, and truncates: 100 px at density
		// 3 gives 33.
		int dp =  (int) (px / (Resources.getSystem().getDisplayMetrics().density));
		return dp;
	}



	public static void showScreenResolutions(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Log.i(TAG,"native size (px):" + metrics.widthPixels + "," + metrics.heightPixels + " Screen dpi:"+metrics.densityDpi + " Local density:"+metrics.density);
	}

	/*
	 * Returns the file name with the device's widthXheight (DIP) appended to its stub, or null if it has no extension.
	 */
	public static String getDeviceSpecificScreenFileName(String rawFormatFileName){

		String stub = null;
		String useSuffix = null;
		// split takes a regex, so the dot is escaped. Only the last two pieces are kept. On a
		// 360x640 dp device "bg.png" gives "bg_360x640.png" and "a.b.png" gives "b_360x640.png"; a
		// name with no dot gives null.
		String[] sarr =  rawFormatFileName.split("\\.");
		if ( sarr.length >= 2){
			useSuffix = sarr[sarr.length - 1] ;
			stub = sarr[sarr.length - 2] ;
			stub = stub + "_" + DEVICE_DISPLAY_WIDTH_DIP + "x" + DEVICE_DISPLAY_HEIGHT_DIP +"." + useSuffix;
			Log.i(TAG ,"Raw Filename:"+rawFormatFileName + " New FN:"+stub);
		}
		return stub;
	}

	/*
	 * Returns the widthXheight suffix at 1.5 times the device's DIP size.
	 */
	public static String getDeviceSpecific15Size_FileSuffix(){
		// For 360x640 dp this is "540x960". The casts truncate odd sizes, so 411 becomes 616.
		String suffix = (int)( (float)DEVICE_DISPLAY_WIDTH_DIP*3.0/2.0) + "x" + (int)( (float)DEVICE_DISPLAY_HEIGHT_DIP*3.0/2.0) ;
		Log.i(TAG, "Filename: suffix"+suffix);
		return suffix;
	}

	/*
	 * Returns the widthXheight suffix at 2 times the device's DIP size.
	 */
	public static String getDeviceSpecific20Size_FileSuffix(){
		// For 360x640 dp this is "720x1280".
		String suffix = (int)( (float)DEVICE_DISPLAY_WIDTH_DIP*2.0) + "x" + (int)( (float)DEVICE_DISPLAY_HEIGHT_DIP*2.0) ;
		Log.i(TAG, "Filename: suffix"+suffix);
		return suffix;
	}

	public static String getCS2ContentDirectory(){
		String directoryName = null;
		// The setting is searched with indexOf, so any substring match counts as available.
		String availableDirs = SystemSettings.getSystemString("CS2Directories");
		Log.e(TAG ,"Available directories:"+availableDirs);

		if (directoryName==null){
			// Widest first: 1242 px or more tries AndroidHD3 and 750 px or more tries AndroidHD2,
			// each only if named in the setting; AndroidHD is the fallback. For example, a width
			// of 1440 with only AndroidHD2 listed gives AndroidHD2.
			if ((directoryName == null) && (DEVICE_DISPLAY_WIDTH_PX >= 1242)){
				directoryName = "AndroidHD3";
				if ((availableDirs == null) || availableDirs.indexOf(directoryName)==-1){
					directoryName = null;
				}

			}
		}

		if (directoryName==null){
			if ((directoryName == null) && (DEVICE_DISPLAY_WIDTH_PX >= 750)){
				directoryName = "AndroidHD2";
				if ((availableDirs == null) || availableDirs.indexOf(directoryName)==-1){
					directoryName = null;
				}

			}
		}

		if (directoryName == null){
			directoryName = "AndroidHD";
		}

		Log.e(TAG , "Device Width:"+DEVICE_DISPLAY_WIDTH_PX+" Height:"+DEVICE_DISPLAY_HEIGHT_PX + " Aspect:"+ASPECT_RATIO+" Content Directory:"+directoryName);
		return directoryName;
	}
	
	/*
	 * Picks the default image drawable matching the device's pixel width.
	 */
	public static int getImageDefaultResource(){
		int resourceId = R.drawable.imagedefaulthd;
		
		
				
		// Uses the same 1242 and 750 px thresholds as getCS2ContentDirectory, without the
		// availability check. Before establishDimensions the width is 0, so the HD drawable is
		// returned.
		if (DEVICE_DISPLAY_WIDTH_PX >= 1242){
			resourceId = R.drawable.imagedefaulthd3;
		}
		else
			
			if (DEVICE_DISPLAY_WIDTH_PX >= 750){
				resourceId = R.drawable.imagedefaulthd2;
		}
		
		return resourceId;
		
	}
	
	

	// ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static boolean isTablet(){
		boolean r = false;

		// 1536x2048 gives 1.33 and counts as a tablet, while 1080x1920 gives 1.78 and does not.
		// Before establishDimensions the ratio is 0, which also returns true.
		if (ASPECT_RATIO <= 1.5){
			r = true;
		}
		return r;

	}

	public static int getStatusBarHeightDIP(Activity activity){

		Log.e(TAG, "determine status bar height statically.");
		// A fixed value rather than a measured one: 24 dp from API 23 on, 25 dp below it.
		int sbh = 25;
		if ( android.os.Build.VERSION.SDK_INT >= 23){
			sbh = 24;
		}

		Log.e(TAG ,"Status bar heightDP:"+sbh);


		return sbh;
	}
	
	public static void establishDimensions(Activity contextObject , Display display){
		
		Resources resources = contextObject.getResources();
		DisplayMetrics dm = new DisplayMetrics();
		// Sizes come from the Display's metrics, while disMet, used for every dp2px call below,
		// comes from the Activity's resources.
		display.getMetrics(dm);

		disMet = resources.getDisplayMetrics();

		float logicalDensity = dm.density;
		DENSITY = logicalDensity;
		// Truncating division: 1080 px at density 2.625 is 411.4, stored as 411.
		int screenDpiXComputed = (int) (dm.widthPixels / logicalDensity);
		float screenDpiYComputed = (float) (dm.heightPixels / logicalDensity);
				

		DEVICE_DISPLAY_WIDTH_DIP = screenDpiXComputed;
		DEVICE_DISPLAY_HEIGHT_DIP = (int) screenDpiYComputed;

		DEVICE_DISPLAY_WIDTH_PX = dm.widthPixels;
		DEVICE_DISPLAY_HEIGHT_PX = (int) dm.heightPixels;

		// Must come before the STATUS_BAR_HEIGHT_PX conversion below, which reads it.
		STATUS_BAR_HEIGHT_DIP = getStatusBarHeightDIP(contextObject);

		Log.e(TAG, "Status bar height:"+STATUS_BAR_HEIGHT_DIP);

		DENSITY_DPI = dm.densityDpi;


		Log.i(TAG,"native size (px):" + ScreenDims.DEVICE_DISPLAY_WIDTH_PX + "," + ScreenDims.DEVICE_DISPLAY_HEIGHT_PX + " Screen dpi:"+dm.densityDpi + " Local density:"+dm.density);
		Log.i(TAG,"native size (dip)" + ScreenDims.DEVICE_DISPLAY_WIDTH_DIP + "," + ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP );



		// For example, a width of 411 dp leaves a 371 dp menu.
		ScreenDims.SLIDEOUT_MENU_WIDTH_DIP = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - ScreenDims. SLIDEOUT_MENU_RIGHT_MARGIN_DIP;
		ScreenDims.STATUS_BAR_HEIGHT_PX = ScreenDims.dp2px(STATUS_BAR_HEIGHT_DIP);
		ScreenDims.TAB_HEIGHT_PX = ScreenDims.dp2px(ScreenDims.TAB_HEIGHT_DIP);
		ScreenDims.TAB_WIDTH_PX = ScreenDims.dp2px(ScreenDims.TAB_WIDTH_DIP);

		ScreenDims.TOOLBAR_HEIGHT_PX =  ScreenDims.dp2px(ScreenDims.TOOLBAR_HEIGHT_DIP);

		ScreenDims.BANNER_HEIGHT_PX = ScreenDims.dp2px(ScreenDims.BANNER_HEIGHT_DIP);
		ScreenDims.TITLE_HEIGHT_PX = ScreenDims.dp2px(ScreenDims.TITLE_HEIGHT_DIP);
		ScreenDims.SUBTITLE_HEIGHT_PX = ScreenDims.dp2px(ScreenDims.SUBTITLE_HEIGHT_DIP);
		ScreenDims.TITLE_SUBTITLE_HEIGHT_PX = ScreenDims.dp2px(ScreenDims.TITLE_SUBTITLE_HEIGHT_DIP);


		ScreenDims.DEFAULT_MENUITEM_ROW_HEIGHT_PX = ScreenDims.dp2px(ScreenDims.DEFAULT_MENUITEM_ROW_HEIGHT_DIP);
		ScreenDims.DEFAULT_MENUITEM_ROW_THUMBNAIL_IMAGE_WIDTH_PX = ScreenDims.dp2px(ScreenDims.DEFAULT_MENUITEM_ROW_THUMBNAIL_IMAGE_WIDTH_DIP);
		ScreenDims.NAVBAR_BUTTON_WIDTH_PX = ScreenDims.dp2px(ScreenDims.NAVBAR_BUTTON_WIDTH_DIP );


		ScreenDims.SLIDEOUT_MENU_WIDTH_PX = ScreenDims.dp2px(SLIDEOUT_MENU_WIDTH_DIP);

		// Float division, so a zero width gives infinity or NaN rather than an exception.
		ASPECT_RATIO = (float)ScreenDims.DEVICE_DISPLAY_HEIGHT_PX/(float)ScreenDims.DEVICE_DISPLAY_WIDTH_PX;
	}
	
	public static void init(Activity contextObject, Display display){
		
		ScreenDims.establishDimensions(contextObject, display);
		
	}
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static final int DEFAULT_MENUITEM_ROW_HEIGHT_DIP = 44;
	public static final int DEFAULT_MENUITEM_ROW_THUMBNAIL_IMAGE_WIDTH_DIP = 60;
	public static final int NAVBAR_BUTTON_WIDTH_DIP = 60;
	public static final int MAX_NUM_TABS = 5;
}
