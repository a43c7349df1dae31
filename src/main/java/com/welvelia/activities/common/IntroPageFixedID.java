/*
 * Two fixed negative intro page IDs, for the welcome page and the tab bar.
 */
package com.welvelia.activities.common;

public class IntroPageFixedID
{
	public static final long WELCOME_PAGE = -9999;
	public static final long TABBAR = -9998;
}
