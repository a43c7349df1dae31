/*
 * Shows the program activities for one menu item, either as an HTML page in a WebView (when the
 * menu item has an HTML page id) or as a ListView of activity rows grouped under date headers,
 * above an optional bar of section buttons. onCreate reads the intent extras, loads the menu item,
 * participant and options, builds the section bar and list, then calls filterActivities and, 500
 * ms later, a participant refresh. filterActivities fetches the matching activity ids and either
 * passes them to the HTML view or loads the rows into Session.activityList and turns them into
 * header strings and ProgramItem rows for ActivityListAdapter. Selecting an activity writes the
 * Selected column of CM_ACTIVITY and updates the record in memory. Calendar export waits for
 * permission and is retried from onRequestPermissionsResult, while commands raised by the HTML
 * page arrive through xcoHTMLCommandExecute.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.activities.live.LiveFeedSender;
import com.welvelia.activities.mza.ObjectDetailView;
import com.welvelia.activities.mza.TourGuide;
import com.welvelia.assets.DrawableLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.ActivityQuery;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.Guide;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.ParticipantDao;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.database.tables.ActivityWriter;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.ItemDetails;
import com.welvelia.model.ProgramItem;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.PermissionHelper;
import com.welvelia.utilities.ToastHelper;
import com.welvelia.utilities.WayfindLauncher;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements the permission callback for calendar export, View.OnClickListener as the shared
 * handler for every row's map button, and XCOHTMLCommandConsumer for commands coming from the HTML
 * page.
 */
public class ActivitiesMenuItem extends BaseMenuItem implements ActivityCompat.OnRequestPermissionsResultCallback,
		View.OnClickListener, XCOHTMLCommandConsumer {

	private static final String TAG = ActivitiesMenuItem.class.getSimpleName();


	
	private ListView listView;
	private ActivityListAdapter activityAdapter;
	private TextView titleView3;
	private TextView subtitleView2;
	/**
	 * Shared Session singleton; supplies the selected and valid program ids, the active store and
	 * the geofence state.
	 */
	private Session appState2 = Session.getInstance();
	/**
	 * Tag passed to every activity query: the sub-activities tag when this screen was opened by a
	 * drill-down, otherwise the menu item's list value.
	 */
	private String filterTag = null;
	private Options options = null;
	private ProgressDialog progressDialog4;
	/**
	 * Number of section buttons actually built, which is the tag buttons plus "All" and the last
	 * "My" button.
	 */
	private int sectionButtonCount = 0;
	private int sectionTagCount = 0;
	/**
	 * Index of the highlighted section button; 0 is "All". It stays 0 when the bar is hidden.
	 */
	private int selectedSection = 0;
	/**
	 * Index of the last ("My") button. It stays -1 when no bar is built, so selectedSection (0)
	 * never equals it and rows keep the plain select/unselect behaviour.
	 */
	private int lastSectionIndex = -1;
	private Vector<String> sectionTags;
	/**
	 * Five slots hold "All", at most three tag buttons and the "My" button.
	 */
	private TextView[] sectionButtons = { null, null, null, null, null };
	private PopupWindow loadingPopup;
	private TourSettings tourRecord = null;
	private String participantName = null;
	/**
	 * Comma-split participant tags. They are passed to every activity query and matched against
	 * each row's defaultTag.
	 */
	private String[] participantTags = null;
	/**
	 * 0 means no participant matched the stored email. In that case the refresh button is not
	 * wired and refreshParticipantActivities does nothing.
	 */
	private long participantId = 0;
	private ItemDetails participantRecord;
	private LiveFeedSender liveSession;
	/**
	 * Cleared after the first list fill, so only the first pass scrolls to the current hour.
	 */
	private boolean firstLoad = true;
	private boolean hasSubActivitiesTag = false;
	private String subActivitiesTag = null;
	private long lastActivityId = 0;
	private boolean useReverseIcons = false;
	private boolean showTodaysOnly;
	private boolean hideSegControl;
	private boolean singleTabMode;
	private boolean tabMode;
	/**
	 * Mixed list of String section headers and ProgramItem rows, in display order. It is reused
	 * and cleared on each filter pass.
	 */
	private Vector<Object> displayItems;
	private HtmlPage webPage;
	/**
	 * Record kept while calendar permission is missing, so the grant callback can repeat the
	 * export.
	 */
	private ProgramItem pendingCalendarActivity;
	/**
	 * Raised by 5 on each attempt without permission and capped at 20. It is passed as the
	 * duration argument of the failure toast.
	 */
	private int calendarPermissionAttempts;
	private TransactionItem menuItem;

	/**
	 * Picks one action for an activity by priority: guide, object, tour, url, ticket url, then
	 * sub-activities. An activity with both a guideId and a url therefore opens the guide.
	 */
	private void executeActivityClick(ProgramItem activityRecord) {

		if (activityRecord.guideId != 0) {
			showGuide(activityRecord.guideId);
		} else if (activityRecord.objectId != 0) {
			showObject(activityRecord.objectId);
		} else if (activityRecord.tourId != 0) {
			showTour(activityRecord.tourId);
		} else if (activityRecord.url != null) {
			MenuItemNavigator.openExternalUrl(this, activityRecord.url);
		} else if (activityRecord.ticketUrl != null) {
			MenuItemNavigator.openExternalUrl(this, activityRecord.ticketUrl);
		} else if (activityRecord.subActivitiesTag != null && activityRecord.subActivitiesTag.length() > 0) {
			openSubActivities(activityRecord);
		} else {
			Log.e(TAG, "Execute activity click -- nothing to do");
		}
	}

	/**
	 * Writes Selected = 1 for the activity and then sets the in-memory flag, so the database and
	 * the row drawn next agree. Every caller in this class passes a null msg, so no toast is
	 * shown.
	 */
	private void selectActivity(ProgramItem selectedRecord, String msg) {

		String sql;
		
		sql = "UPDATE CM_ACTIVITY SET Selected = 1 WHERE ActivityID = " + selectedRecord.activityId; 
		TableGateway.executeSql(sql);
		selectedRecord.selected = true;
		if (msg != null)
			ToastHelper.showToastText(this, msg, Toast.LENGTH_SHORT); 		

	}

	/**
	 * Builds the HTML view of the given activity ids. The page's background image, if any, goes
	 * behind the layout, and a WebView is sized from the screen. A generated script include passes
	 * the ids, size, titles, registration and geofence state to the page, which is then loaded
	 * from a local file.
	 */
	private void showActivitiesView(Vector<Long> activityIds) {

		try {
			Drawable img1;
			String path;
			WebView wv;
			int height;
			int width;
			XCOJavascript jscript;
			img1 = null;

			// Loads the page record named by the menu item's htmlPageId.
			webPage = new ContentRecord(menuItem.htmlPageId);

			if (webPage != null) {
				
				if (webPage == null || webPage.backgroundImageFn == null) {
				}else if (webPage != null && webPage.backgroundImageFn != null) {
					img1 = GuideImageLoader.bannerDrawable(imageBitmap,
							webPage.backgroundImageFn, this);
				}
				if (img1 != null)
					middleLinearLayout.setBackground(img1);
				
				wv = new WebViewSupport().getConfiguredWebView(this, false, true);
				
				if (AndroidVersion.isAtLeastApi(11)) {
					// Software layering is only requested on API 11 and above, where setLayerType
					// exists.
					wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				// The handler receives this activity, which implements XCOHTMLCommandConsumer, so
				// links the page raises as commands can come back to xcoHTMLCommandExecute.
				wv.setWebViewClient(new XCOHTMLPageURLRequestHandler(this, this));
				// Height in dip is the display height minus 44, the status bar and 55. For
				// example, 640 - 44 - 24 - 55 = 517, or 553 when the subtitle line is suppressed
				// and 36 is added back.
				height = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP
						- 44
						- ScreenDims.STATUS_BAR_HEIGHT_DIP
						- 55;
				if (suppressSubtitleLine)
					height += 36;
				width = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;

				// prepareHtml returns the local file path of the page for the selected program.
				// That path is loaded below.
				path = webPage.prepareHtml(this, Session.getInstance().selectedProgramId);

				// The include is written before loadUrl, so the page's data is in place when the
				// page loads.
				jscript = new XCOJavascript();
				jscript.createJavascriptActivitiesIncludeFile(webPage, this,
						activityIds, width, height, menuItem.targetTitle,
						menuItem.subtitle, SystemSettings.isUserRegistered(), appState2.geofenceState, null);

				wv.loadUrl("file://" + path);

				// A later filter pass replaces the page rather than adding a second one.
				middleLinearLayout.removeAllViews();
				middleLinearLayout.addView(wv, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				TextView tv = new TextView(this);
				middleLinearLayout.addView(tv, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens a new instance of this same screen for the same menu item with the activity's
	 * sub-activities tag. That instance's onCreate then uses the tag as filterTag in place of the
	 * menu list.
	 */
	private void openSubActivities(ProgramItem activityRecord) {

		Intent activitiesIntent;

		activitiesIntent = new Intent(this, ActivitiesMenuItem.class);
		activitiesIntent.putExtra("MenuItemID", menuItem.gpMenuItemId);
		activitiesIntent.putExtra("SubActivitiesTag", activityRecord.subActivitiesTag);
		startActivity(activitiesIntent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

	}

	/**
	 * Mirror of selectActivity: writes Selected = 0, then clears the in-memory flag.
	 */
	private void unselectActivity(ProgramItem selectedRecord, String msg) {

		String sql;
		
		sql = "UPDATE CM_ACTIVITY SET Selected = 0 WHERE ActivityID = " + selectedRecord.activityId; 
		TableGateway.executeSql(sql);
		selectedRecord.selected = false;
		if (msg != null)
			ToastHelper.showToastText(this, msg, Toast.LENGTH_SHORT); 		

	}




	/**
	 * Returns true whenever a participant is known, whether or not a refresh ran. A refresh runs
	 * when forced, when no last-refresh time is stored, or when millisUntil gives less than
	 * -900,000. For example, -1,200,000 passes the test and -600,000 does not.
	 */
	private boolean refreshParticipantActivities(boolean forcedRefresh) {

		boolean participantExists = false;
		long millisSinceLastRefresh;
		String lastRefresh;

		lastRefresh = SystemSettings
				.getSystemString("RegisteredParticipantLastRefreshDateTime");
	
			Log.i(TAG, "Last refresh:" + lastRefresh);
		
		
		millisSinceLastRefresh = DateUtils2.millisUntil(lastRefresh);

		if (participantId == 0) {
			// drop out
		} else {
			
			participantExists = true;
			
			if (forcedRefresh
					|| (lastRefresh == null || millisSinceLastRefresh < -15 * 60 * 1000)) {

				// If more than 15 minutes since last refresh or forcedRefresh
				// then do a refresh
				if (liveSession.refreshLiveNews(this,
						participantRecord.participantKey)) {
					// Re-reads the participant id, name and tags, so the refilter below uses the
					// refreshed tags.
					onPlaybackStopped();
					SystemSettings
							.updateStringField(
									"RegisteredParticipantLastRefreshDateTime",
									DateUtils2.nowIso());
					ToastHelper.showToastText(
							this,
							getResources().getString(
									R.string.txtParticipantsRefreshed),
							Toast.LENGTH_SHORT);

					// Refilters as the "All" section, whichever section button is highlighted.
					filterActivities(null, false);

				}
			}
		}

		return participantExists;
	}

	/**
	 * Returns null when the query finds no row, which shows as an activityId of 0.
	 */
	private ProgramItem loadActivity(long activityId) {

		ProgramItem activityRecord;
		activityRecord = new ActivityQuery(activityId);
		if (activityRecord.activityId == 0)
			return null;
		return activityRecord;
	}

	/**
	 * Request code shared by the permission check and onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_CALENDAR = 1;

	/**
	 * Exports an activity to the device calendar through ACTION_EDIT intents. Without permission
	 * it only counts the attempt and keeps the record for the grant callback. With permission it
	 * refuses records already imported, then opens one editor intent per day of the activity.
	 */
	private void addActivityToCalendar(ProgramItem record) {

		String title;
		long startMillis;
		long endMillis;
		Intent i;

		int permissionState;

		lastActivityId = record.activityId;
		permissionState = PermissionHelper.checkPermission(this,
				MY_PERMISSIONS_CALENDAR);

		// Any permission state other than 1 takes this path. The failure toast appears only from
		// the second attempt on, and only when the state is PERMISSION_DENIED.
		if (permissionState != 1) {
			if (calendarPermissionAttempts > 0
					&& permissionState == PackageManager.PERMISSION_DENIED) {
				ToastHelper.showToastWithDuration(this, getResources().getString(
						R.string.txtCalendarPermissionsFailure), 150,
						calendarPermissionAttempts);
			}

			// The attempts run 5, 10, 15, 20 and then stay at 20.
			calendarPermissionAttempts += 5;
			if (calendarPermissionAttempts > 20)
				calendarPermissionAttempts = 20;

			pendingCalendarActivity = record;
		} else {

			if (record.importedIntoCalendar) {
				ToastHelper.showToast(this,
						R.string.txtPreviouslySavedInCalendar,
						Toast.LENGTH_SHORT);
			} else {

				try {

					getApplicationContext().getContentResolver();
					title = record.targetTitle;

					java.text.SimpleDateFormat dtDateTimeFormat = new java.text.SimpleDateFormat(
							"yyyy-M-dd H:mm:ss");
					java.text.SimpleDateFormat ddDateOnly = new java.text.SimpleDateFormat(
							"yyyy-M-dd");

					String st;
					String et;
					String plainDate;
					// A missing start time becomes noon, and a missing date becomes today
					// formatted as yyyy-M-dd, so a date-time string can always be built.
					st = record.startTime != null ? record.startTime : "12:00:00";
					plainDate = record.activityDate;
					if (plainDate == null) {
						StringBuffer strDateTime = new StringBuffer();
						plainDate = ddDateOnly.format(new Date(), strDateTime,
								new FieldPosition(0)).toString();
					}

					st = plainDate + " " + st;
					Log.i(TAG, "Parse start date time:" + st);

					// Date and time are parsed in the default time zone. A start of 09:30:00 with
					// no end time gives an end of 3,600,000 ms later.
					startMillis = dtDateTimeFormat.parse(st).getTime();
					endMillis = 1000 * 60 * 60 + startMillis; // assume 1 hour
																// duration if
																// there is no
																// end date
																// specified

					if (record.endTime != null) {
						et = record.endTime;
						et = plainDate + " " + et;

						Log.i(TAG, "Parse end date time:" + et);

						// An end time replaces the one-hour default. It uses the same date as the
						// start.
						endMillis = dtDateTimeFormat.parse(et).getTime();
					}

					// Support for location ids
					LocationDao loc = new LocationDao(record.locationId);
					String l = "";
					// The loaded location id is kept in startTime (LocationTable), as LocationDao.load tests.
					if (loc.startTime != 0) {
						l = loc.title;
					}

					// numDays 0 means one entry. The loop stops at 8 entries, so numDays 10 gives
					// 8 intents. Day dx is shifted by dx × 86,400,000 ms; for dx up to 7 this
					// stays within int range.
					int dayRepeat = record.numDays == 0 ? 1 : record.numDays;
					for (int dx = 0; dx < dayRepeat && dx < 8; dx++) {
						// One calendar entry per repeated day
						Calendar.getInstance();

						i = new Intent(Intent.ACTION_EDIT);
						i.setType("vnd.android.cursor.item/event");
						i.putExtra("beginTime", (dx * 1000 * 60 * 60 * 24)
								+ startMillis);
						i.putExtra("hasAlarm", "1");
						i.putExtra("endTime", (dx * 1000 * 60 * 60 * 24)
								+ endMillis);
						i.putExtra("title", title);
						i.putExtra("eventLocation", l);
						// Uses the device zone, matching the zone the start and end were parsed
						// in.
						i.putExtra("eventTimezone", TimeZone.getDefault()
								.getID());
						startActivity(i);
					}
				} catch (Exception ex) {
					// A time string that does not match H:mm:ss ends here, and no calendar intent
					// is started.
					ex.printStackTrace();
					Log.e(TAG, "Save calendar exception:" + ex.getMessage());
				}
			}
		}
	}

	private void showWayfind(long locationId) {

		// Opens wayfinding for the location, with the menu title as the heading and zero for the
		// two numeric arguments.
		WayfindLauncher.launchWayfind(this, locationId, 0, 0, menuItem.targetTitle,
				null);
	}

	private void showGuide(long guideid) {

		// Returns silently for a guide id that is not in the database, so the click does nothing.
		if (!Guide.existsInDb(guideid))
			return;
		Intent i = new Intent(this, ShowGuide.class);
		i.putExtra("GuideID", guideid);
		startActivity(i);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Paints a button in its non-selected look. The first button gets the left shape, the last
	 * (index >= count - 1) the right shape and the rest the middle shape.
	 */
	private void setSectionButtonHover(int buttonId) {

		if (buttonId == 0)
			sectionButtons[buttonId]
					.setBackgroundResource(R.drawable.left_sc_bg_hover);
		else if (buttonId >= sectionButtonCount - 1)
			sectionButtons[buttonId]
					.setBackgroundResource(R.drawable.right_sc_bg_hover);
		else
			sectionButtons[buttonId]
					.setBackgroundResource(R.drawable.middle_sc_bg_hover);

	}

	/**
	 * Does nothing when the tour query finds no row (tourId 0). Otherwise it passes the tour's
	 * title, description and guide to TourGuide.
	 */
	private void showTour(long tourId) {

		Intent i;

		TourSettings tour = new TourObjectQuery(tourId);
		if (tour.tourId == 0)
			return;

		i = new Intent(getApplicationContext(), TourGuide.class);
		i.putExtra("GuideTitle", tour.targetTitle);
		i.putExtra("GuideSubtitle", tour.targetDescription);
		i.putExtra("GuideID", tour.guideId);
		i.putExtra("TourID", tour.tourId);
		// Dismisses any open progress dialog before leaving the screen.
		if (progressDialog4 != null)
			progressDialog4.dismiss();

		startActivity(i);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Looks up the participant by the selected program and the stored email address. On a match it
	 * loads the record, builds "first last" and splits the tags on commas. When no participant is
	 * found, any earlier name and tags stay as they were.
	 */
	private void onPlaybackStopped() {

		participantId = ParticipantDao.findParticipantIdByEmail(appState2.selectedProgramId, SystemSettings.getSystemString("EmailAddress"));

		if (participantId != 0) {
			this.participantRecord = new ParticipantDao(participantId);
			participantName = participantRecord.firstName + " " + participantRecord.lastName;

			if (participantRecord.tags != null) {
				this.participantTags = participantRecord.tags.split("[,]");
			}
		}
	}

	/**
	 * Paints the selected button, with the same left, middle and right shape rule as
	 * setSectionButtonHover.
	 */
	private void setSectionButtonBackground(int buttonId) {
		if (buttonId == 0)
			sectionButtons[buttonId].setBackgroundResource(R.drawable.left_sc_bg);
		else if (buttonId >= sectionButtonCount - 1)
			sectionButtons[buttonId]
					.setBackgroundResource(R.drawable.right_sc_bg);
		else
			sectionButtons[buttonId]
					.setBackgroundResource(R.drawable.middle_sc_bg);

	}

	private void showObject(long objectId) {

		// Returns silently when the object is not in the database.
		if (!ObjectDao.objectExists(objectId))
			return;

		Intent i;

		i = new Intent(this, ObjectDetailView.class);
		i.putExtra("ObjectID", objectId);
		startActivity(i);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Builds the segment bar: "All", at most three tag buttons, then a "My" button. With five tags
	 * there are 3 + 2 = 5 buttons and lastSectionIndex is 4; with no tags there are only "All" and
	 * "My". Each button is (display width - 20) / count dip wide, for example (360 - 20) / 4 = 85.
	 * The bar is added to the middle layout before the list, so it sits above it.
	 */
	private void buildSectionButtons() {

		LinearLayout buttonLL;
		int width;

		if (hideSegControl)
			return;
		// Section Button Bar

		buttonLL = new LinearLayout(this);
		buttonLL.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5),
				ScreenDims.dp2px(5), ScreenDims.dp2px(5));
		buttonLL.setGravity(Gravity.CENTER);
		buttonLL.setBackgroundColor(Color.WHITE);

		sectionTagCount = sectionTags.size() < 3 ? sectionTags.size() : 3;
		sectionButtonCount = sectionTagCount + 2;
		lastSectionIndex = sectionButtonCount - 1;

		width = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 20)
				/ sectionButtonCount;

		for (int i = 0; i < sectionButtonCount; i++) {

			sectionButtons[i] = new TextView(this);
			
			if (selectedSection == i)
				setSectionButtonBackground(i);
			else
				setSectionButtonHover(i);

			// Among tag buttons, only the first three tags are used, in query order. The last
			// button reads "Fav" for one specific store id. Otherwise it reads "My" when there are
			// more than 4 buttons and "My Events" when there are fewer, to fit the width.
			if (i == 0)
				sectionButtons[i].setText("All");
			else if (i >= sectionButtonCount - 1)
				if (appState2.activeStore.getStoreId() == 1683944)
					sectionButtons[i].setText("Fav");
				else
					sectionButtons[i].setText(sectionButtonCount > 4 ? "My"
							: "My Events");
			else
				sectionButtons[i].setText(sectionTags.elementAt(i - 1));
			sectionButtons[i].setTextSize(12);
			sectionButtons[i].setTextColor(Color.WHITE);
			sectionButtons[i].setTypeface(Typeface.DEFAULT_BOLD);
			sectionButtons[i].setGravity(Gravity.CENTER);
			// The view id equals the index, which the click listener reads back as the new
			// selectedSection.
			sectionButtons[i].setId(i);
			buttonLL.addView(sectionButtons[i],
					new ViewGroup.LayoutParams(
							ScreenDims.dp2px(width),
							ScreenDims.dp2px(35)));

			sectionButtons[i]
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// Repaints every button as unselected, then paints the chosen one. It
							// then filters for all, for reminders (the last button) or for the
							// chosen tag; a tag button at index i uses sectionTags element i - 1.
							selectedSection = v.getId();
							for (int i = 0; i < sectionButtonCount; i++) {
								setSectionButtonHover(i);
							}
							setSectionButtonBackground(selectedSection);

							if (selectedSection == 0)
								filterActivities(null, false);
							else if (selectedSection == lastSectionIndex)
								filterActivities(null, true);
							else
								filterActivities(
										sectionTags.elementAt(selectedSection - 1), false);

						}

					});

		}
		middleLinearLayout.addView(buttonLL,
				new ViewGroup.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX,
						ScreenDims.dp2px(35)));

	}

	/**
	 * Shows a 220 × 80 dp progress popup, dismissing any popup already showing so only one is
	 * shown. The top offset of (height - 80) / 2 dip centres it vertically, for example 280 dip on
	 * a 640 dip display.
	 */
	private void showLoadingPopup() {
		int DIALOG_WIDTH;
		int DIALOG_HEIGHT;
		View outerView;
		if (loadingPopup != null && loadingPopup.isShowing()) {
			loadingPopup.dismiss();
		}
		LayoutInflater inflater = getLayoutInflater();
		outerView = inflater.inflate(R.layout.progress,
				(ViewGroup) findViewById(R.id.clearPopupLL));
		DIALOG_WIDTH = ScreenDims.dp2px(220);
		DIALOG_HEIGHT = ScreenDims.dp2px(80);
		loadingPopup = new PopupWindow(outerView, DIALOG_WIDTH, DIALOG_HEIGHT,
				true);
		loadingPopup.setAnimationStyle(android.R.style.Animation_Dialog);

		loadingPopup.showAtLocation(outerView, Gravity.TOP, 0,
				ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - 80) / 2));
	}

	/**
	 * Refills the screen for a section. A tag narrows the list to that tag, and reminders is true
	 * only for the "My" button. filterTag, showTodaysOnly and participantTags always apply. In
	 * HTML mode the ids go straight to the web page; otherwise rows are loaded, grouped under date
	 * headers and handed to the adapter.
	 */
	public void filterActivities(String tag, boolean reminders) {

		Vector<Long> activityIds;
		String sql;
		StringBuffer idsSB;
		int ix;

		Log.i("ActivitiesMenuItem", "filterByTagString=" + filterTag);

		activityIds = new ActivityQuery().findActivityIds(appState2.getValidProgramId(),
				this.filterTag, tag, this.showTodaysOnly, reminders,
				this.participantTags, 0);

		if (singleTabMode) {

			showActivitiesView(activityIds);

		} else {

			// Joins the ids for the IN clause, so the ids 12, 15 and 20 become "12,15,20".
			idsSB = new StringBuffer();
			for (Long l : activityIds) {
				if (idsSB.length() == 0) {
					idsSB.append(l.toString());
				} else {
					idsSB.append("," + l.toString());
				}
			}

			Log.i("ActivityRow", idsSB.toString());

			sql = "SELECT * FROM CM_ACTIVITY WHERE ActivityID IN ("
					+ idsSB.toString()
					+ ")  ORDER BY ActivityDate, StartTime";

			// Loads the matched rows ordered by date and start time. The loop below reads them
			// from Session.activityList, so that order decides the header order.
			new ActivityWriter().startBatch().loadByKey(sql);

			// The vector is cleared rather than replaced, so the adapter keeps the same list
			// object between passes.
			if (displayItems == null)
				displayItems = new Vector<Object>();
			else
				displayItems.clear();
			
			 SimpleDateFormat dbFormat;
			 SimpleDateFormat sectionFormat;
			 SimpleDateFormat sectionFormat2;

			dbFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			sectionFormat = new SimpleDateFormat("MMMM yyyy");
			sectionFormat2 = new SimpleDateFormat("EEEE MMMM d");

			// A header is added only the first time its text appears. Because rows arrive ordered
			// by date, each header comes just before the first row of its day or month, and all
			// activities in that day or month share it. A row whose date fails to parse gets no
			// header but is still listed.
			for (int ixx = 0; Session.activityList != null
					&& ixx < Session.activityList.size(); ixx++) {

				ProgramItem item = Session.activityList.get(ixx);

				try {

					String section = "";
					if (item.activityDate != null) {
						try {
							// With SectionByDay the header is weekday, month and day; otherwise it
							// is month and year.
							if (options.getBooleanValue("SectionByDay"))
								section = sectionFormat2.format(dbFormat
										.parse(item.activityDate));
							else
								section = sectionFormat.format(dbFormat
										.parse(item.activityDate));
						} catch (Exception e) {
							Log.e(TAG,
									"Error occured while parsing date:"
											+ item.activityDate + "/" + e.toString());
						}
					}

					if (!section.equalsIgnoreCase("")) {

						if (!displayItems.contains(section)) {
							displayItems.add(section);
						}
					}

					displayItems.add(item);

				} catch (Exception e) {
					Log.e(TAG,
							"Exception assembling activity:"
									+ e.getLocalizedMessage());
				}

			}

			// setItems also notifies the ListView, which redraws with the new items.
			activityAdapter.setItems(displayItems);
			int curHour;
			Calendar cal = Calendar.getInstance();
			curHour = cal.get(Calendar.HOUR_OF_DAY);
			if (firstLoad) {
				firstLoad = false;

				// On the first fill only, scrolls to the first undated row whose start hour equals
				// the current hour. A start time of 14:30:00 gives hour 14, and rows with a date
				// are never chosen.
				for (ix = 0; displayItems != null && ix < displayItems.size(); ix++) {

					Object o1 = displayItems.get(ix);

					if (o1 instanceof ProgramItem) {
						ProgramItem activityItem = (ProgramItem) o1;
						if (activityItem.activityDate == null && activityItem.startTime != null
								&& Integer.parseInt(activityItem.startTime.substring(0, 2)) == curHour) {
							listView.setSelection(ix);
							break;
						}
					}

				}
			}

		}
	}

	/**
	 * Map button handler shared by all rows. The button's tag holds the LocationID string set in
	 * getView; the popup shows while wayfinding is launched and is dismissed right after.
	 */
	public void onClick(View v) {
		Log.e(TAG, "New Map Button Touched");
		showLoadingPopup();
		String s1 = v.getTag().toString();
		if (s1 != null) {
			showWayfind(Long.parseLong(s1));
		}
		if (loadingPopup != null && loadingPopup.isShowing()) {
			loadingPopup.dismiss();
		}

	}

	/**
	 * Sets the screen up in a fixed order. Intent extras and the menu item are read first, and
	 * singleTabMode is set when the item has an HTML page. A failure there finishes the screen.
	 * Next come the participant, titles and options, then the section tags and bar, the list, the
	 * first filter and finally the delayed refresh.
	 */
	public void onCreate(Bundle savedInstanceState) {

		long menuItemId;

		menuItemId = getIntent().getExtras().getLong("MenuItemID");
		// The tab flag sets tabMode here and hides the back button further down.
		showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
		if (showNotificationChecks)
			tabMode = true;
		subActivitiesTag = getIntent().getExtras().getString(
				"SubActivitiesTag");
		
		if (subActivitiesTag != null) {
			hasSubActivitiesTag = true;
		}

		// Built from the MenuItemID extra. Its gpMenuItemId being non-zero gates loading the menu
		// data.
		menuItem = new GpMenuItem(menuItemId);

		try {

			if (menuItem != null && menuItem.gpMenuItemId != 0) {
				loadMenuItemData(menuItem);
				singleTabMode = this.menuItem.htmlPageId != 0;
			}

			super.onCreate(savedInstanceState);

		} catch (Exception e) {
			// Any failure while loading the menu item is logged and closes this page.
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}
		// Bottom padding equal to the tab bar height.
		middleLinearLayout.setPadding(0, 0, 0, ScreenDims.TAB_HEIGHT_PX);
		super.refreshBanner();


		liveSession = new LiveFeedSender();
		// Participant lookup runs only for a registered user, so participantId stays 0 otherwise.
		if (SystemSettings.isUserRegistered())
			onPlaybackStopped();

		titleView3 = super.setTitle4(menuItem.targetTitle, 0);
		// A known participant's name takes the subtitle place of the menu subtitle.
		if (participantName != null)
			subtitleView2 = super.setSubtitle(participantName);
		else
			subtitleView2 = super.setSubtitle(menuItem.subtitle);

		// The refresh button is wired only for a known participant, and it forces a refresh
		// regardless of the 15-minute rule.
		if (participantId != 0) {
			
			ImageButton activitiesRefeshButton = (ImageButton) findViewById(R.id.baseNextIBtn);
			activitiesRefeshButton
					.setImageResource(R.drawable.refreshbuttonclick);

			activitiesRefeshButton
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							refreshParticipantActivities(true);
						}
					});
		}

		filterTag = hasSubActivitiesTag ? subActivitiesTag : menuItem.list;

		options = new Options(menuItem.options);

		this.useReverseIcons = options.getBooleanValue("UseReverseIcons");
		showTodaysOnly = options.getBooleanValue("ShowTodaysOnly");
		// HTML mode never shows the segment bar; otherwise the HideSegControl option decides.
		if (singleTabMode)
			hideSegControl = true;
		else
			hideSegControl = options.getBooleanValue("HideSegControl");

		if (showNotificationChecks)
			super.hideBackButton();

		if (!hideSegControl) {

			sectionTags = new ActivityQuery().findActivityTags(appState2.getValidProgramId(), this.filterTag,
					this.showTodaysOnly);
			// Drops tags starting with "#". The i-- keeps adjacent entries from being skipped: in
			// "#a", "#b", "c", removing index 0 moves "#b" to index 0, which is then checked
			// again.
			for (int i = 0; i < sectionTags.size(); i++) {
				if (sectionTags.get(i).startsWith("#")) {
					sectionTags.remove(i);
					i--;
				}
			}

			buildSectionButtons();
		}

		if (!singleTabMode) {

			// The list only exists outside HTML mode, and its adapter starts with no items (count
			// 0) until the first filter pass.
			listView = new ListView(this);
			listView.setPadding(0, 0, 0, 0);
			listView.setVerticalScrollBarEnabled(false);
			listView.setFadingEdgeLength(0);
			listView.setDivider(getResources().getDrawable(
					R.drawable.activity_line));
			listView.setCacheColorHint(0);
			listView.setItemsCanFocus(false);
			listView.setFocusable(false);

			activityAdapter = new ActivityListAdapter(this, null);
			listView.setAdapter(activityAdapter);
			middleLinearLayout.addView(listView, new ViewGroup.LayoutParams(
					ScreenDims.DEVICE_DISPLAY_WIDTH_PX,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// The first fill shows the "All" section.
		filterActivities(null, false);
		
				
		Runnable nextActivityAction = new Runnable() {
			public void run() {
				refreshParticipantActivities(false);
			}
		};
		// The non-forced refresh runs 500 ms after setup, so it only fetches new data when the
		// 15-minute rule allows.
		new Handler().postDelayed(nextActivityAction, 500);
	
	}

	/**
	 * Holds a row's child views and the activity it shows, so the row click listener can read the
	 * record from the row's tag.
	 */
	static class ActivityCellHolder {

		TextView titleView;
		TextView descriptionView;
		TextView timesView;
		TextView locationView;
		ImageView iconView;
		Button calendarButton;
		Button mapButton;
		Button ticketsButton;
		int position;
		ProgramItem activityRecord = null;
	}

	/**
	 * Adapter over displayItems. String entries are drawn as headers (view type 0) and ProgramItem
	 * entries as activity cells (view type 1). getItem returns the position rather than the entry.
	 */
	public class ActivityListAdapter extends BaseAdapter {

		private ActivitiesMenuItem owner = null;
		private Vector<Object> items = null;

		public ActivityListAdapter(ActivitiesMenuItem owner1, Vector<Object> items1) {

			owner = owner1;
			items = items1;

		}

		public void setItems(Vector<Object> items1) {
			items = items1;
			// Notifies through the outer activityAdapter field, which onCreate set to this
			// adapter.
			activityAdapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
	        return items.get(position) instanceof String ? 0 : 1;
	    }		
	
		@Override
		public int getViewTypeCount() {
	        return 2;
	    }


		/**
		 * row starts as null, so each call builds a new header TextView or inflates a new activity
		 * cell, and convertView is not read. The cell's buttons, background, texts and click
		 * handlers are all set from the record on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View row;
			ProgramItem record;
			ActivityCellHolder holder = null;
			TextView textView;
			Object o1;
			int t;
			
			row = null;
			o1 = items.get(position);
				
			if (o1 instanceof String) { 
					
				if (row == null || !(row instanceof TextView)) {
					textView = new TextView(ActivitiesMenuItem.this);
					Log.i(TAG,
							"Create Text View Object, position:" + position);
				} else {
					textView = (TextView) row;
				}
		
				textView.setText(o1.toString());
				textView.setTextColor(Color.WHITE);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setTextSize(17);
				textView.setPadding(ScreenDims.dp2px(10), 0,0,0);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				// Headers are 25 dp tall, with bold white text on a grey-blue fill.
				textView.setBackgroundColor(Color.parseColor("#97A6B0"));
				textView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,  ScreenDims.dp2px(25)));
				
				row = textView; 

			} else {

				record = (ProgramItem) o1;
				row = null;
	
				if (row == null || row.findViewById(R.id.activityCell) == null) {
	
					row = ActivitiesMenuItem.this.getLayoutInflater().inflate(
							R.layout.activitiy_cell, null);
	
					row.setPadding(
						ScreenDims.dp2px(10), 0,
						ScreenDims.dp2px(10), 0);
				
					Log.i(TAG,
							"Create ActivityRow Cell View Object, position:"
									+ position);
	
					holder = new ActivityCellHolder();
					row.setTag(holder);
					holder.titleView = (TextView) row.findViewById(R.id.tvTitle);
					holder.descriptionView = (TextView) row
							.findViewById(R.id.tvDescription);
					holder.timesView = (TextView) row
							.findViewById(R.id.tvTimes);
					holder.locationView = (TextView) row
							.findViewById(R.id.tvLocation);
					holder.calendarButton = (Button) row
							.findViewById(R.id.btnCalendar);
					holder.mapButton = (Button) row.findViewById(R.id.btnMap);
					holder.ticketsButton = (Button) row
							.findViewById(R.id.btnTickets);
					holder.position = position;
				} else if (row.findViewById(R.id.activityCell) != null) {
	
					holder = (ActivityCellHolder) row.getTag();
					Log.i(TAG, "Recycle ActivityRow Cell View Object, position:"
							+ position + " Orgignal pos:" + holder.position);
				
				}
				
			
				holder.activityRecord = record;
	
				holder.titleView.setClickable(false);
				holder.descriptionView.setClickable(false);
				holder.timesView.setClickable(false);
				holder.locationView.setClickable(false);
				holder.mapButton.setClickable(true);
				holder.ticketsButton.setClickable(true);
				holder.calendarButton.setClickable(true);
	
				holder.titleView.setFocusable(false);
				holder.descriptionView.setFocusable(false);
				holder.timesView.setFocusable(false);
				holder.locationView.setFocusable(false);
				holder.mapButton.setFocusable(false);
				holder.ticketsButton.setFocusable(false);
				holder.calendarButton.setFocusable(false);
	
				Log.i(TAG, "Is focusable:"
						+ (row.isFocusable() ? "YES" : "NO"));
	
				// A background image file comes first, then a colour string, then white.
				if (record.backgroundImageFn != null) {
					row.setBackground(BitmapDrawable
							.createFromPath(new ImageAssetLoader(
									ActivitiesMenuItem.this).getFile(
									record.backgroundImageFn)));
				} else if (record.backgroundColor != null) {
					row.setBackgroundColor(Color.parseColor(record.backgroundColor));
				} else {
					row.setBackgroundColor(Color.WHITE);
				}
	
				// With suppressText none of the four text views is filled or recoloured.
				if (!record.suppressText) {
					if (record.overrideTextColor != null) {
						holder.titleView.setTextColor(Color.parseColor(record.overrideTextColor));
						holder.descriptionView.setTextColor(Color
								.parseColor(record.overrideTextColor));
						holder.timesView.setTextColor(Color.parseColor(record.overrideTextColor));
						holder.locationView.setTextColor(Color
								.parseColor(record.overrideTextColor));
					} else {
						holder.titleView.setTextColor(Color.DKGRAY);
						holder.descriptionView.setTextColor(Color.GRAY);
						holder.timesView.setTextColor(Color.DKGRAY);
						holder.locationView.setTextColor(Color.DKGRAY);
					}
					
					holder.titleView.setText(record.targetTitle);
		
					if (record.targetDescription != null && record.targetDescription.length() > 0) {
						holder.descriptionView.setText(record.targetDescription);
					} else {
						// Without a description, that line is hidden and the title may wrap to two
						// lines.
						holder.descriptionView.setVisibility(View.GONE);
						holder.titleView.setMaxLines(2);
						holder.titleView.setSingleLine(false);
					}
		
					// Overridden time
		
					if (record.overrideDateTimeText != null) {
	
						holder.timesView.setTextSize(13);
						holder.timesView.setText(record.overrideDateTimeText);
	
						// Normal times
					} else {
	
						try {
	
							SimpleDateFormat inputDateFormat;
							SimpleDateFormat outputDateFormat;
							String s = "";
							Date d1;
							inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
							outputDateFormat = new SimpleDateFormat("EEE dd ");
		
							// The "EEE dd " day prefix is added only when rows are not grouped by
							// day and not limited to today.
							if (record.activityDate != null && !options.getBooleanValue("SectionByDay")
									&& !showTodaysOnly) {
								holder.timesView.setTextSize(13);
								d1 = inputDateFormat.parse(record.activityDate);
								
								s = s + outputDateFormat.format(d1);
							}
		
							// Times are parsed as k:mm:ss and shown as hh:mma, so a start of
							// 14:30:00 and an end of 16:00:00 become "02:30PM-04:00PM". A parse
							// failure leaves the times view unchanged.
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"k:mm:ss");
							SimpleDateFormat timeFormat = new SimpleDateFormat(
									"hh:mma");
		
							if (record.startTime != null) {
								d1 = dateFormat.parse(record.startTime);
								s += timeFormat.format(d1);
							}
		
							if (record.endTime != null) {
								s += "-";
								d1 = dateFormat.parse(record.endTime);
								s += timeFormat.format(d1);
							}
	
							holder.timesView.setText(s);
		
						} catch (Exception e) {
							Log.e("In ActivitiesMenuItem:", "Start and End time converting" + e.toString());
						}
					}
				}
	
				holder.iconView = (ImageView) row.findViewById(R.id.ivIcon);
	
				String path = null;
				if (record.thumbnailImageFn != null) {
					path = new ImageAssetLoader(
							ActivitiesMenuItem.this).getFile(record.thumbnailImageFn);
				}
	
				if (path != null) {
					holder.iconView.setVisibility(View.VISIBLE);
					Drawable drawable5 = BitmapDrawable.createFromPath(path);
					holder.iconView.setImageDrawable(drawable5);
				} else
					holder.iconView.setVisibility(View.GONE);
				
				
				// The calendar and map buttons start visible and the tickets button hidden; the
				// rules below then change them.
				holder.calendarButton.setVisibility(View.VISIBLE);
				holder.mapButton.setVisibility(View.VISIBLE);
				holder.ticketsButton.setVisibility(View.GONE);
	
				// An unselected row shows a plus. A selected row shows a calendar icon in the "My"
				// section and a minus elsewhere. The tag holds the record the click handler acts
				// on.
				if (!record.selected) {
					holder.calendarButton.setBackgroundResource(useReverseIcons ? R.drawable.button_plus_reverse
							: R.drawable.button_whiteplus);
					holder.calendarButton.setTag(record);
				} else {
					if (selectedSection == lastSectionIndex) // My Reminder
						// section
						holder.calendarButton.setBackgroundResource(useReverseIcons ? R.drawable.button_calendar_reverse
								: R.drawable.button_calendar);
					else
						holder.calendarButton
								.setBackgroundResource(useReverseIcons ? R.drawable.button_minus_reverse
										: R.drawable.button_whiteminus);	
					holder.calendarButton.setTag(record);
				}
				
				// Outside the "My" section, a top pick is written as selected each time it is
				// drawn, and its button is hidden so it cannot be unselected there.
				if (record.topPick && selectedSection != lastSectionIndex) // always
					// plus
					// on
					// top
					// picks
				{
					selectActivity(record, null);
					holder.calendarButton.setVisibility(View.INVISIBLE);
				} else if (record.defaultTag != null) // section # defaults
				{
					if (selectedSection != lastSectionIndex) // always show plus
						// on My Favorites
						// section
						holder.calendarButton.setVisibility(View.INVISIBLE);
	
					// Outside the "My" section the button is hidden. Selected is reset to 0 in the
					// database, then set again only when a participant tag equals defaultTag,
					// ignoring case.
					TableGateway.executeSql("UPDATE CM_ACTIVITY SET Selected = 0 WHERE ActivityID = "
							+ record.activityId); // reset defaults
	
					for (t = 0; participantTags != null && t < participantTags.length; t++) {
						if (record.defaultTag
								.equalsIgnoreCase(participantTags[t])) {
							selectActivity(record, null);
							break;
						}
					}
				}
				holder.calendarButton
						.setOnClickListener(new View.OnClickListener() {
							// Outside the "My" section a tap toggles the selection and swaps the
							// plus and minus icons; in the "My" section it exports the activity to
							// the calendar.
							public void onClick(View view) {
								ProgramItem record1 = (ProgramItem) view.getTag();
								if (selectedSection != lastSectionIndex) {
									if (!record1.selected) {
										view.setBackgroundResource(useReverseIcons ? R.drawable.button_minus_reverse
												: R.drawable.button_whiteminus);
										selectActivity(record1, null);
										view.setTag(record1);
									} else {
										view.setBackgroundResource(useReverseIcons ? R.drawable.button_plus_reverse
												: R.drawable.button_whiteplus);
										unselectActivity(record1, null);
										view.setTag(record1);
									}
	
								} else if (selectedSection == lastSectionIndex) {
									addActivityToCalendar(record1);
								}
	
							}
						});
	
				// The map button is hidden unless the location row is found for the active store's
				// organization. Column 0 of that row is LocationID and column 1 is TargetTitle, in
				// the order of the select.
				holder.mapButton.setVisibility(View.GONE);
				if (record.locationId != 0) {
					KeyValue[][] keyValueArray = TableGateway
									.queryRows("select LocationID, TargetTitle from CM_LOCATION where LocationID="
											+ record.locationId
											+ " and OrganizationID="
											+ appState2.activeStore.getOrganizationId());
					
					if (keyValueArray != null && keyValueArray.length > 0) {
						// The location title is written only when text is shown and the activity
						// has no ticket url.
						if (!record.suppressText
								&& keyValueArray[0][1].value != null
								&& record.ticketUrl == null) {
							TextView tv1 = (TextView) row
									.findViewById(R.id.tvLocation);
							tv1.setText(keyValueArray[0][1].value.toString());
						}
	
						DrawableLoader.loadDrawable(ActivitiesMenuItem.this, useReverseIcons ? "button_wayfind2_reverse.png"
								: "button_wayfind2.png", useReverseIcons ? R.drawable.button_wayfind2_reverse
								: R.drawable.button_wayfind2, null);
						holder.mapButton
								.setBackgroundResource(useReverseIcons ? R.drawable.button_wayfind2_reverse
										: R.drawable.button_wayfind2);
						holder.mapButton.setTag(keyValueArray[0][0].value
								.toString());
						holder.mapButton.setVisibility(View.VISIBLE);
						holder.mapButton.setClickable(true);
						// This activity's onClick handles the tap and reads the LocationID from
						// the tag.
						holder.mapButton.setOnClickListener(owner);
					}
	
					// With a location and a ticket url, the map and tickets buttons are both
					// shown.
					if (record.ticketUrl != null) {
						holder.ticketsButton
								.setBackgroundResource(useReverseIcons ? R.drawable.button_tickets_reverse
										: R.drawable.button_tickets);
						holder.ticketsButton.setTag(record.ticketUrl);
						holder.ticketsButton.setVisibility(View.VISIBLE);
						holder.ticketsButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View view) {
										MenuItemNavigator
												.openExternalUrl(
														ActivitiesMenuItem.this,
														view.getTag().toString());
									}
								});
					}
	
				} else if (record.ticketUrl != null) {
					holder.mapButton
							.setBackgroundResource(useReverseIcons ? R.drawable.button_tickets_reverse
									: R.drawable.activity_ticket);
					holder.mapButton.setTag(record.ticketUrl);
					holder.mapButton.setVisibility(View.VISIBLE);
					holder.mapButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									MenuItemNavigator.openExternalUrl(
											ActivitiesMenuItem.this, view.getTag()
													.toString());
								}
							});
				} else {
					holder.mapButton.setVisibility(View.GONE);
				}
	
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					// The row is disabled for 200 ms after a tap, so a quick second tap does not
					// start a second screen.
					public void onClick(final View v) {
						v.setClickable(false);
						Runnable nextActivityAction = new Runnable() {
							public void run() {
									v.setClickable(true);
								}
							};
						new Handler().postDelayed(nextActivityAction, 200);
	
						// The record comes from the holder in the row tag. The priority order is
						// the same as in executeActivityClick except that there is no ticket url
						// step; tickets open only from their buttons.
						ProgramItem item = ((ActivityCellHolder) v.getTag()).activityRecord;
						// If a guide is assigned, open that up as the default
						// action
						if (item.guideId != 0) {
							showGuide(item.guideId);
						} else if (item.objectId != 0) {
							showObject(item.objectId);
						} else if (item.tourId != 0) {
							showTour(item.tourId);
						} else if (item.url != null) {
							MenuItemNavigator.openExternalUrl(ActivitiesMenuItem.this,
									item.url);
						} else if (item.subActivitiesTag != null
								&& item.subActivitiesTag.length() > 0) {
							openSubActivities(item);
						}
					}
				});
	
				// Activity rows have a fixed height of 89 dp.
				row.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, ScreenDims.dp2px(89)));
				
			}
			return row;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_CALENDAR: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pendingCalendarActivity != null)
					addActivityToCalendar(pendingCalendarActivity);
			}
			return;
		}
		}
	}

	/**
	 * Loads the activity named by the command's longValue and ignores the command when there is no
	 * such activity. The command name is compared ignoring case, and an unknown name does nothing.
	 */
	public void xcoHTMLCommandExecute(XCOHTMLCommand command) {

		ProgramItem activityRecord;

		activityRecord = loadActivity(command.longValue);

		if (activityRecord == null)
			return;




		
		if (command.command.equalsIgnoreCase("execActivityClick")) {
			executeActivityClick(activityRecord);
		} else if (command.command.equalsIgnoreCase("addActivityToCalendar")) {
			addActivityToCalendar(activityRecord);
		} else if (command.command.equalsIgnoreCase("showActivityWayfind")) {
			showWayfind(activityRecord.locationId);
		} else if (command.command.equalsIgnoreCase("showActivityGuide")) {
			showGuide(activityRecord.guideId);
		} else if (command.command.equalsIgnoreCase("showActivityTour")) {
			showTour(activityRecord.tourId);
		} else if (command.command.equalsIgnoreCase("showActivityObject")) {
			showObject(activityRecord.objectId);
		} else if (command.command.equalsIgnoreCase("frillDownToSubActivities")) {
			openSubActivities(activityRecord);
		} else if (command.command.equalsIgnoreCase("showActivityURL")) {
			MenuItemNavigator.openExternalUrl(this, activityRecord.url);
		} else if (command.command.equalsIgnoreCase("showActivityTicketURL")) {
			MenuItemNavigator.openExternalUrl(this, activityRecord.ticketUrl);
		} else if (command.command.equalsIgnoreCase("selectActivity")) {
			selectActivity(activityRecord, null);
		} else if (command.command.equalsIgnoreCase("unselectActivity")) {
			unselectActivity(activityRecord, null);
		}

	}

}
