/*
 * A LinearLayout whose onResult hook receives results forwarded by SurveyIntroPage; here it does
 * nothing.
 */
package com.welvelia.activities.intropages.survey;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

public class SurveyResultLayout extends LinearLayout
{
	public SurveyResultLayout(Context context)
	{
		super(context);
	}

	public void onResult(int requestCode, int resultCode, Intent intent)
	{
	}
}
