/*
 * Holds one shared, static icon tint chosen from a background colour, and maps it to action bar
 * drawable resource ids and a text colour. setThemeFromColor must run before the getters for the
 * tint to match that colour; until then they return the white variants.
 */
package com.welvelia.activities.controls;

import android.graphics.Color;

import com.welvelia.edgellhtf.R;

public class ActionBarTheme {
	/**
	 * 1 selects white, 2 gray and any other value black; it starts at 1.
	 */
	private static int iconTint = 1;
	
	// dark colors (luminance below 0.5) get black icons, light colors white ones
	public static void setThemeFromColor(int color)
	{
		// Weights green, red and blue and ignores the alpha bits; e.g. 0xFF336699 gives 0.2*0.215
		// + 0.4*0.715 + 0.6*0.072 ≈ 0.37, so the tint becomes 0 (black).
		double lum = ((color>>8 & 0xff)/255.0 * 0.715) + ((color>>16 & 0xff)/255.0 * 0.215) + ((color>>0 & 0xff)/255.0 * 0.072);
		iconTint = lum < 0.5 ? 0 : 1;
	}
	
	public static int getDrawerIconResId()
	{
		return (iconTint == 1 
			? R.drawable.ic_drawer_white 
			: (iconTint == 2 
				? R.drawable.ic_drawer_gray 
				: R.drawable.ic_drawer_black));
	}

	public static int getBackIconResId()
	{
		return (iconTint == 1 
			? R.drawable.ic_action_back_white 
			: (iconTint == 2 
				? R.drawable.ic_action_back_gray 
				: R.drawable.ic_action_back_black));
	}

	public static int getPlayIconResId()
	{
		return (iconTint == 1 
			? R.drawable.ic_action_play_white 
			: (iconTint == 2 
				? R.drawable.ic_action_play_gray 
				: R.drawable.ic_action_play_black));
	}

	public static int getSearchIconResId()
	{
		return (iconTint == 1 
			? R.drawable.ic_action_search_white 
			: (iconTint == 2 
				? R.drawable.ic_action_search_gray 
				: R.drawable.ic_action_search_black));
	}

	public static int getWayfindIconResId()
	{
		return (iconTint == 1 
			? R.drawable.ic_wayfind_white 
			: (iconTint == 2 
				? R.drawable.ic_wayfind_gray 
				: R.drawable.ic_wayfind_black));
	}
	
	public static int getTextColor()
	{
		return (iconTint == 1 
			? Color.WHITE 
			: (iconTint == 2 
				? Color.GRAY
				: Color.BLACK));
	}

}
