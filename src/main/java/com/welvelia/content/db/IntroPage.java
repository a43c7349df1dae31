/*
 * Finds and loads intro pages from CM_INTROPAGE, joined with CM_PROGRAM_INTROPAGE to tell which
 * program a page belongs to. The static finders build a query and pass it to queryIdFromSql, which
 * returns the first row's ID or 0. The list methods return IDs or ID/type pairs, filtered by
 * effective dates and by event type according to the session's insideGeofence and outsideGeofence
 * flags. getExpiryTime combines PollDao and PromoDao validity times, and getPageType and isActive
 * depend on loadIntroPage overwriting this instance's inherited fields.
 */
package com.welvelia.content.db;

import android.util.Log;

import com.welvelia.database.tables.IntroPageTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.PageOptions;
import com.welvelia.model.Session;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

public class IntroPage extends PageOptions {
	private static final String TAG = IntroPage.class.getSimpleName();
	/**
	 * Captured when the instance is created. listRegularPages and listBackgroundPages read the
	 * geofence flags from it, while the static methods fetch the Session again.
	 */
	Session session = Session.getInstance();

	public IntroPage() {
		super();
	}

	/**
	 * The load result is dropped; introPageId shows whether a row was found.
	 */
	public IntroPage(long introPageID) {
		loadIntroPage(introPageID);
	}

	public static long findIdByType(int type) {
		String sqlQuery = "select IntroPageID from CM_INTROPAGE where type =" + type + " and OrganizationID =" + Session.getInstance().sessionState.getExpiresIn();
		return queryIdFromSql(sqlQuery);
	}

	public static long findIdByTypeAndId(int type, long introPageID) {
		String sqlQuery = "select IntroPageID from CM_INTROPAGE where type =" + type + " and OrganizationID =" + Session.getInstance().sessionState.getExpiresIn() + " and introPageID=" + introPageID;
		return queryIdFromSql(sqlQuery);
	}

	/**
	 * Event type 1 always qualifies. Type 2 is added when inside the geofence and type 3 when
	 * outside, so insideGeofence true with outsideGeofence false gives "(IP.eventtype=1 OR
	 * IP.eventType = 2 )". The page must also be within its effective dates by local date and not
	 * be menu-only. typeId is compared with PIP.introPageID, so the result is either that same ID
	 * or 0.
	 */
	public static long findActiveIdForProgram(long typeId, long programId) {
		Session session = Session.getInstance();
		long returnID = 0;
		String sqlQuery = "SELECT IP.intropageid FROM CM_INTROPAGE IP INNER JOIN CM_PROGRAM_INTROPAGE PIP on IP.intropageid = PIP.intropageid WHERE (IP.EffectiveFromDate is NULL OR date(IP.EffectiveFromDate) <= date('now', 'localtime')) AND (IP.EffectiveToDate is NULL OR date(IP.EffectiveToDate) >= date('now', 'localtime')) AND PIP.programId="+programId +
				" AND PIP.introPageID="+typeId+ " AND PIP.MenuItemOnly=0 AND (IP.eventtype=1 "+(session.insideGeofence ? "OR IP.eventType = 2 " : "")+(session.outsideGeofence ? "OR IP.eventType = 3" : "")+") ORDER BY  PIP.targetsequence";
		returnID = queryIdFromSql(sqlQuery);
		return returnID;
	}

	/**
	 * Only the first row is read. No rows, or a value that does not parse as a long, gives 0.
	 */
	private static long queryIdFromSql(String sqlQuery) {
		long introPageID = 0;
		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows!=null) {
			if(rows.length > 0) {
				String v = rows[0][0].value.toString();
				try {
					introPageID = Long.parseLong(v);
				} catch(Exception ex) { }
			}
		}

		return introPageID;		
	}

	/**
	 * When the user is registered, types 1 and 2 are excluded. Type 10 is always excluded, and
	 * only pages linked to the program as non-menu-only are counted. The result is the number of
	 * rows returned.
	 */
	public static int countIntroPages(long organizationID, long programID) {
		int count = 0;
		SystemSettings ss = new SystemSettings();
		String sqlQuery = "select * from CM_INTROPAGE WHERE OrganizationID =" + organizationID
				+ (SystemSettings.isUserRegistered()?" AND TYPE <>2 AND TYPE <>1 " : "")
				+ " AND TYPE<>10 AND IntroPageID IN (SELECT IntroPageID FROM CM_PROGRAM_INTROPAGE WHERE ProgramID=" + programID + " AND MenuItemOnly = 0)";
		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows != null && rows.length > 0) {
			count = rows.length;
		}

		return count;
	}

	public static long findActiveIdByType(int type) {
		long introPageID = 0;
		Session session = Session.getInstance();
		// No ORDER BY is given, so if several pages match, which one is returned depends on the
		// database.
		String sqlQuery = "SELECT I.introPageID FROM CM_INTROPAGE I INNER JOIN CM_PROGRAM_INTROPAGE P ON P.IntroPageID=I.IntroPageID Where I.Type="+type+" AND OrganizationID="+session.sessionState.getExpiresIn()+" AND P.ProgramID="+session.programId;
		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows!=null && rows.length >= 1) {
			String v = rows[0][0].value.toString();
			try {
				introPageID = Long.parseLong(v);
			} catch(Exception ex) { }
		}

		return introPageID;
	}

	/**
	 * The given ID comes back only when it belongs to the current organization and has type 8 or
	 * 10; otherwise the result is 0.
	 */
	public static long findOverlayId(long id) {
		String sqlQuery = "select IntroPageID from CM_INTROPAGE where (type =8 OR type =10) and OrganizationID =" + Session.getInstance().sessionState.getExpiresIn() + " and introPageID=" + id;
		return queryIdFromSql(sqlQuery);
	}

	public static long getExpiryTime(long pageID, long programId) {
		long currentPromoExpiryInMillis = 0;

		IntroPage ip = new IntroPage(pageID);

		boolean isActive = false;
		// For a type 8 page, the active check uses findActiveIdForProgram with the page's own ID,
		// so it is active exactly when that lookup returns the same ID.
		if (ip.pageType == 8)  {
			long activeId = findActiveIdForProgram(pageID, programId);
			isActive = (activeId == pageID);
		}
		// A type 8 page that is currently active for the program reports 0. Otherwise 0 is
		// returned as soon as either validity value is 0.
		if(isActive) {
			return 0;
		} 

		long winnerValidMillis = PollDao.getWinnerPromoValidMillis(pageID);
		if(winnerValidMillis == 0) {
			return 0;
		}

		long promoValidMillis = PromoDao.getPromoValidMillis(pageID);

		if(promoValidMillis == 0) {
			return 0;			
		}
		
		currentPromoExpiryInMillis = winnerValidMillis;
		// The result is the larger of the two validity values: winner 3000 and promo 5000 give
		// 5000.
		if(winnerValidMillis < promoValidMillis) {
			currentPromoExpiryInMillis = promoValidMillis;
		}
		
		Log.i(TAG, "expires in:" + currentPromoExpiryInMillis + " ms");		
		return currentPromoExpiryInMillis;
	}

	/**
	 * Every inherited field is overwritten by the load; success means introPageId is non-zero.
	 */
	public boolean loadIntroPage(long id) {
		IntroPageTable it = new IntroPageTable();
		it.setIntroPage(this).loadById(id);
		Log.d(TAG,"ID:"+introPageId + "   Background Image FN"+backgroundImageFileName);
		return introPageId != 0;
	}

	public Vector<Long> listIdsByType(int type) {
		Vector<Long> pageIds = new Vector<Long>(); 
		Session session = Session.getInstance();
		String sqlQuery = "SELECT I.introPageID FROM CM_INTROPAGE I INNER JOIN CM_PROGRAM_INTROPAGE P ON P.IntroPageID=I.IntroPageID Where I.Type="+type+" AND OrganizationID="+session.sessionState.getExpiresIn()+" AND P.ProgramID="+session.programId;
		KeyValue[][] rows = TableGateway.queryRows(sqlQuery);
		if(rows != null) {
			for(int i=0; i < rows.length; i++) {
				if( rows[i][0].value != null)
					pageIds.add(new Long(rows[i][0].value.toString()));
			}
		}
		return pageIds;
	}

	/**
	 * Lists the program's active intro pages that are not menu-only and not of type 10,
	 * preceded by a placeholder entry.
	 * @param programID the program
	 * @return page ID and type pairs
	 */

	public Vector<KeyValue> listRegularPages(long programID) {		 
		TableGateway tg = new TableGateway();
		Log.i(TAG, "isEventTypeOutsideEventOnlyActive:" + session.outsideGeofence);
		// Starts with capacity 1 and grows by one element at a time.
		Vector<KeyValue> introPageIDs = new Vector<KeyValue>(1,1);
		KeyValue kv = new KeyValue();
		// A placeholder pair with key "-9999" and value "0" always comes first, so real pages
		// start at index 1.
		kv.key = Long.toString(-9999L);
		kv.value = "0";
		introPageIDs.addElement(kv);

		// Uses the same date and event-type filters as findActiveIdForProgram, but returns all of
		// the program's non-menu-only pages except type 10, in targetsequence order.
		String sqlQuery = "SELECT IP.intropageid,IP.Type, PIP.targetsequence FROM CM_INTROPAGE IP INNER JOIN CM_PROGRAM_INTROPAGE PIP on IP.intropageid = PIP.intropageid WHERE (IP.EffectiveFromDate is NULL OR date(IP.EffectiveFromDate) <= date('now', 'localtime')) AND (IP.EffectiveToDate is NULL OR date(IP.EffectiveToDate) >= date('now', 'localtime')) AND PIP.programId="+programID +
				" AND PIP.MenuItemOnly=0 AND IP.Type <> "+10+" AND (IP.eventtype=1 "+(session.insideGeofence ? "OR IP.eventType = 2 " : "")+(session.outsideGeofence ? "OR IP.eventType = 3" : "")+") ORDER BY  PIP.targetsequence";

		KeyValue[][] introDetails = TableGateway.queryRows(sqlQuery);
		if(introDetails != null) {                                   
			for(int i = 0; i < introDetails.length; i++) {

				KeyValue[] pairs = introDetails[i];
				kv = new KeyValue();

				// Columns are picked by name, case-insensitively, so their order in the row does
				// not matter; the targetsequence column is ignored.
				for(int j=0; j<pairs.length; j++) {
					if(pairs[j].key.equalsIgnoreCase("IntroPageID")) {
						kv.key = pairs[j].value.toString();

					} else if(pairs[j].key.equalsIgnoreCase("Type")) {
						kv.value = pairs[j].value.toString();

					}
				}
				introPageIDs.addElement(kv);
			}
		}
		tg.close();
		return introPageIDs;
	}	

	/**
	 * Lists the program's active intro pages of type 8, and of type 10 while a poll or
	 * promo validity for them is not negative.
	 * @param programID the program
	 * @return page ID and type pairs
	 */

	public Vector<KeyValue> listBackgroundPages(long programID) {		 
		TableGateway tg = new TableGateway();
		Log.i(TAG, "isEventTypeOutsideEventOnlyActive:" + session.outsideGeofence);
		Vector<KeyValue> introPageIDs = new Vector<KeyValue>(1,1);

		// No MenuItemOnly filter is applied here. Sorting by type in descending order puts type 10
		// pages before type 8 pages.
		String sqlQuery = "SELECT IP.intropageid,IP.Type, PIP.targetsequence FROM CM_INTROPAGE IP INNER JOIN CM_PROGRAM_INTROPAGE PIP on IP.intropageid = PIP.intropageid WHERE (IP.EffectiveFromDate is NULL OR date(IP.EffectiveFromDate) <= date('now', 'localtime')) AND (IP.EffectiveToDate is NULL OR date(IP.EffectiveToDate) >= date('now', 'localtime')) AND PIP.programId="+programID +
				" AND (IP.type="+8+" OR IP.type="+10+") AND (IP.eventtype=1 "+(session.insideGeofence ? "OR IP.eventType = 2 " : "")+(session.outsideGeofence ? "OR IP.eventType = 3" : "")+") ORDER BY  IP.type DESC";

		KeyValue[][] introDetails = TableGateway.queryRows(sqlQuery);
		if(introDetails != null) {                                   

			for(int i = 0; i < introDetails.length; i++) {
				// Columns are read by position here: column 0 is the ID and column 1 is the type.
				long introPageID = Long.parseLong(introDetails[i][0].value.toString());
				int introPageType = Integer.parseInt(introDetails[i][1].value.toString());

				boolean insertRow = false;
				if (introPageType == 8) {
					insertRow = true;
				} else if (introPageType == 10) {
					// A type 10 page is kept when either validity value is zero or more, and
					// dropped only when both are negative. For example, poll -1 with promo 0 keeps
					// the page.
					if (PollDao.getWinnerPromoValidMillis(introPageID) >= 0 || PromoDao.getPromoValidMillis(introPageID) >= 0) {
						insertRow = true;
					}
				}

				if (insertRow) {
					KeyValue kv = new KeyValue();
					kv.key = Long.toString(introPageID);
					kv.value = Integer.toString(introPageType);
					introPageIDs.addElement(kv);
				}
			}
		}
		tg.close();
		return introPageIDs;
	}	

	/**
	 * Each type 2 page of the program is loaded into this instance in turn, stopping at the first
	 * sign-up page. The instance is left holding the last page loaded, and with no type 2 pages
	 * its fields are unchanged.
	 */
	public boolean getPageType() {
		boolean isSignUp = false; 
		Vector<Long> introIds = listIdsByType(2);
		for (Long id : introIds) {
			// loads each page into this instance
			loadIntroPage(id);
			if(super.isSignUp()) { 
				isSignUp = true;
				break;
			}
		}
		return isSignUp;
	}	
    public String backgroundImageFileName;
    public int menuItemId;
    public int pageType;
    public String answerOptionsRaw;
    public String bannerEnabled;
    public int bannerHeight;
    public String bannerId;
    public int bannerPageId;
    public String borderColorHex;
    public String contentHeight;
    public String contentId;
    public String customTitleBackgroundImage;
    public boolean emailOptional;
    public String errorTitle;
    public String firstLabel;
    public String fourthLabel;
    public boolean fullHeight;
    public boolean hasBanner;
    public int helpMenuItemId;
    public String hideSubtitle;
    public String inputBackgroundColorHex;
    public String inputTextColorHex;
    public String mapImageName;
    public String pageRecordId;
    public String rowBackgroundColorHex;
    public String secondLabel;
    public String settings;
    public boolean showPhone;
    public boolean showZipCode;
    public int termsMenuItemId;
    public String textColor;
    public String textColorHex;
    public String thirdLabel;

	/**
	 * The sign-up screen counts a loaded page as active when it is a sign-up page.
	 */
	public boolean isActive() {
		// The answer comes from whatever page was last loaded into this instance.
		return super.isSignUp();
	}
}
