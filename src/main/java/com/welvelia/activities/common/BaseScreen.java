/*
 * An Activity that can store an intro page ID and an int type, both set together by the
 * two-argument constructor.
 */
package com.welvelia.activities.common;

import android.app.Activity;

import com.welvelia.activities.intropages.BaseIntroPageActivity;

public class BaseScreen extends Activity 
{
	BaseIntroPageActivity screenManager;
	protected long introPageID;
	protected int type;
	
	public BaseScreen()
	{
	}
	
	public BaseScreen(long id, int type)
	{
		this.introPageID = id;
		this.type = type;
	}
	
	
}
