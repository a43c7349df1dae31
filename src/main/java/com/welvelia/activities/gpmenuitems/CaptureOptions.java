/*
 * Parses a capture option string through Options and exposes its settings. The constructor turns
 * content type and upload mode into int codes once. Every other flag and value is read from the
 * parsed Options on each call.
 */
package com.welvelia.activities.gpmenuitems;

import android.util.Log;

import com.welvelia.activities.common.Options;

public class CaptureOptions {
	private static final String TAG = CaptureOptions.class.getSimpleName();
	private Options opts;
	
	public int contentType;
	
	public int uploadMode;
	
	public CaptureOptions(String options)
	{			
		this.contentType = 0;
		this.uploadMode = 0;
		
		opts = new Options(options);
		
		contentType = parseContentType();		

		parseUploadMode();

	}
	
	private int parseContentType()
	{
		int value = 0;
		
		String s = opts.getStringValue("ContentType");

		// The match ignores case: Photo gives 0, Movie 1, Prompt 2 and Captures 3. A missing or
		// unrecognised value gives 0.
		if (s != null) {
			if (s.equalsIgnoreCase("Prompt"))
				value = 2;
			else if (s.equalsIgnoreCase("Movie"))
				value = 1;
			else if (s.equalsIgnoreCase("Photo"))
				value = 0;
			else if (s.equalsIgnoreCase("Captures"))
				value = 3;
		}
		
		return value;
	}
	
	private void parseUploadMode()
	{
		String s = opts.getStringValue("Upload");
		
		Log.i(TAG,"Upload options String:"+s);
		
		// The match ignores case: NOW gives 0, NO 1, Show_Menu 2, Show_Menu_Delete_Only 3 and
		// Show_Menu_No_Toolbar 4. Anything else leaves the 0 set in the constructor.
		if (s != null)
		{
			if (s.equalsIgnoreCase("NOW"))
				uploadMode=0;
			else if (s.equalsIgnoreCase("NO"))
				uploadMode=1;
			else if (s.equalsIgnoreCase("Show_Menu"))
				uploadMode=2;
			else if (s.equalsIgnoreCase("Show_Menu_Delete_Only"))
				uploadMode=3;
			else if (s.equalsIgnoreCase("Show_Menu_No_Toolbar"))
				uploadMode=4;
		}
	}
	
	public boolean isDoNotCapture()
	{
		return opts.getBooleanValue("DoNotCapture");
	}
	public boolean isContinuousCapture()
	{
		return opts.getBooleanValue("ContinuousCapture");
	}
	public boolean isFrontCamera()
	{
		return opts.getBooleanValue("FrontCamera");
	}
	public int getMaxMovieLengthSecs()
	{
		int maxMovieLengthSeconds = opts.getIntValue("MaxMovieLengthInSecs");
		// A value of 0 is treated as unset and becomes a 30-second limit.
		if (maxMovieLengthSeconds==0) maxMovieLengthSeconds = 30;
		return maxMovieLengthSeconds;
	}

	public boolean requiresRegistration()
	{
		return opts.getBooleanValue("RequireRegistration");
	}
	public boolean backButtonStartsAgain()
	{
		return opts.getBooleanValue("BackButton_StartAgain");
	}
	public String getCategory()
	{
		return opts.getStringValue("Category");
	}
	public String getRegText()
	{
		return opts.getStringValue("RegText");
	}
	
}
