/*
 * Gives each kind of menu item a fixed integer code, from 1 to 77, and decides whether a code is
 * supported. isGPMenuItemTypeImplemented first checks a code against the upper limit
 * LAST_GPMENUITEM_TYPE, then rejects a short list of codes within that limit. Every other code up
 * to the limit counts as supported, including 0 and negative values, since only the upper bound is
 * checked. Menu code elsewhere can pass a stored type to this method before deciding to handle it.
 */
package com.welvelia.activities.common;

public class GPMenuItemType
{
	public static final int PROMOS_GEN = 1;
	public static final int SURVEY_GEN = 2;
	public static final int LISTOFSURVEYS_GEN = 3;
	public static final int GUIDE_GEN = 4;
	public static final int URL_GEN = 5;
	public static final int EMAIL_GEN = 6;
	public static final int GET_EMAIL_GEN = 7;
	public static final int RSS_FEED_GEN = 8;
	public static final int PLAYERS_GEN = 9;
	public static final int SPORTSDIRECT_GEN = 10;
	public static final int PHOTOSHARE_GEN = 11;
	public static final int MEDIASTREAM_GEN = 12;
	public static final int SUBMENU_GEN = 13;
	public static final int POIMAP_GEN = 14;
	public static final int AUDIO_GEN = 15;
	public static final int VIDEO_GEN = 16;
	public static final int SENDTEXT_GEN = 17;
	public static final int GETSEAT_GEN = 18;
	public static final int SETTINGS_GEN = 19;
	public static final int SHAREPHOTOBYEMAIL_GEN = 20;
	public static final int SHARETWITTER_GEN = 21;
	public static final int WAYFINDBYGOOGLEMAP_GEN = 22;
	public static final int WAYFINDBYOBJPUBLICREF_GEN = 23;
	public static final int SEARCHFORLOCATION_GEN = 24;
	public static final int WAYFINDBYXCOMAP_GEN = 25;
	public static final int SEARCHFORARTIST_GEN = 26;
	public static final int SEARCHFOROBJECT_GEN = 27;
	public static final int SEARCHPLAYER_GEN = 28;
	public static final int PHOTOGALLERY_GEN = 29;
	public static final int CONTEST_LIVEPOLL_GEN = 30;
	public static final int NOISEMAKER_GEN = 31;
	public static final int HOSTEDHTML_GEN = 32;
	public static final int LOCALHTML_GEN = 33;
	public static final int ACTIVITIES_GEN = 34;
	public static final int SHOW_NOTIFICATIONS_GEN = 35;
	public static final int PROGRAMS_GEN = 36;
	public static final int LAUNCHOTHERAPP_GEN = 37;
	public static final int QRCODE_GEN = 38;
	public static final int TOUR_BYPROMPTEDTOURTAG_GEN = 39;
	public static final int TOUR_BYPRESETTOURTAG_GEN = 40;
	public static final int TOUR_BYPROMPTEDOBJECTTAG_GEN = 41;
	public static final int TOUR_BYPRESETOBJECTTAG_GEN = 42;
	public static final int TOUR_BYARTIST_GEN = 43;
	public static final int TOUR_BYOBJECTLIST_GEN = 44;
	
	public static final int SELECT_OBJECT = 45;
	public static final int VIEW_PDF = 46;
	public static final int LIVE_PHOTO = 47;
	public static final int SHOW_PARTICIPANTS = 48;
	public static final int SHOW_OBJECT = 49;
	public static final int NOT_REGISTERED = 50;
	
	public static final int OBJECTS_NEARBY = 51;
	public static final int CORTINA_CAM = 52;
	public static final int FUN_PHOTO = 53;
	public static final int SEARCH_FOR_STORE = 54;
	public static final int PHOTO_PUZZLE = 55;
	public static final int SOCIAL_SCAVENGER = 56;
	public static final int SHOW_ALL_MOVIES = 57;
	public static final int SHOW_ALL_PHOTOGALLERIES = 58;
	public static final int OBJECTTRACKING_BYGOOGLEMAP = 59;
	public static final int SHOW_OBJECTSEXHIBITSARTISTS = 60;
	public static final int SHOW_ROUTE_LIST = 61;
	public static final int WP_IB_TRANSMITTER = 62;
	public static final int CORDOVA_WEBVIEW = 63;


	public static final int ZS_EDITUSERPROFILE = 64;
	public static final int ZS_CHANGEUSERPHONENUMBER = 65;
	public static final int ZS_CHANGEUSERPASSWORD = 66;
	public static final int ZS_SHOWTRANSACTIONHISTORY = 67;
	public static final int ZS_SIGNOUT = 68;
	public static final int MENUFILLERLINE = 69;
	public static final int ZS_HOMEPAGE = 70;
	public static final int ZS_STORELOCATOR = 71;
	public static final int ZS_SHOWMENU = 72;
	public static final int SHOW_APPLEINDOORMAP = 73;
	public static final int ZS_OFFERS = 74;
	public static final int ZS_APPLICATIONFEEDBACK = 75;

	public static final int PASSBOOK_ADD_CARD = 76;
	public static final int PASSBOOK_VIEW_CARD = 77;


	/**
	 * This limit is the cut-off for isGPMenuItemTypeImplemented; any code above it reports false,
	 * including the two passbook codes 76 and 77.
	 */
	public static final int LAST_GPMENUITEM_TYPE = 75;

	// Answers the question - Do we support this type of menu item?
	public static boolean isGPMenuItemTypeImplemented(int type)
	{
		boolean isImplemented = false;

		// Only the upper bound is checked, so 0 or a negative code reaches the switch and returns
		// true.
		if (type <= LAST_GPMENUITEM_TYPE)
		{
			switch (type)
			{
				// These five codes are within the limit but report false: list of surveys, sports
				// direct, photo share, wayfinding by public object reference, and player search.
				case GPMenuItemType.LISTOFSURVEYS_GEN:
				case GPMenuItemType.SPORTSDIRECT_GEN:
				case GPMenuItemType.PHOTOSHARE_GEN:
				case GPMenuItemType.WAYFINDBYOBJPUBLICREF_GEN:
				case GPMenuItemType.SEARCHPLAYER_GEN:
					break;
				// Any other code within the limit reports true; for example, 12 (MEDIASTREAM_GEN)
				// is supported and 28 (SEARCHPLAYER_GEN) is not.
				default:
					isImplemented = true;
					break;
			}
		}

		return isImplemented;
	}
}
