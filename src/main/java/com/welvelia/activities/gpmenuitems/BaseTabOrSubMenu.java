/*
 * Builds one tab or sub menu screen: it loads menu rows from the database, picks a layout by a
 * menu format number, and fills the middle layout with a list, an HTML page, a carousel or a
 * flick-through background. loadTabMenu is the main path: it takes the current tab from
 * appState.tabs, reuses the TabBarController cache for root tabs or queries rows fresh for sub
 * menus, and then either runs a lone row of certain types at once or builds the chosen view.
 * queryMenuItems builds one SQL string for both the tab tables and the slide-out table, filtered
 * by program, organization, event type, dates, registration and an allowed-list check. onCreate
 * adds a slide-out drawer for root tabs, and the header image, drawer, macro and HTML command
 * callbacks all send taps back through executeMenuItem. loadBackgroundImage sets scaleX and
 * scaleY, and the format 2 layout reads them afterwards, so that call has to come first.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.welvelia.activities.common.AutoResizeTextView;
import com.welvelia.activities.common.GPMenuItemType;
import com.welvelia.activities.common.Macro;
import com.welvelia.activities.common.MenuFormatType;
import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.controls.MenuListAdapter;
import com.welvelia.assets.BitmapHelper;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.carousel.CarouselPagerAdapter;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ItemLoader;
import com.welvelia.content.db.ParticipantDao;
import com.welvelia.content.db.StoreQuery;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.GPMenuItemTable;
import com.welvelia.model.EventKeys;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.PanelRow;
import com.welvelia.model.Session;
import com.welvelia.model.SlideOutMenu;
import com.welvelia.model.Store;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.PermissionHelper;

import java.util.HashMap;
import java.util.Vector;

/**
 * Acts as its own drawer listener and as the consumer of XCO commands sent by the HTML pages it
 * loads.
 */
public class BaseTabOrSubMenu extends BaseMenuItem implements DrawerLayout.DrawerListener, XCOHTMLCommandConsumer
{
	private static final String LOG_TAG = BaseTabOrSubMenu.class.getSimpleName();

	/**
	 * Menu format number used by loadTabMenu. 0 means unset, and the format is then derived from
	 * the tab's count. 1, 3 and 5 build a list, 2 a flick-through background, 4 an HTML page over
	 * a background, and 6 a carousel.
	 */
	protected int menuFormat;
	/**
	 * When true, sub menu lists are built from tabIndex2 instead of the tab index passed to
	 * loadTabMenu.
	 */
	protected boolean tabMode;
	/**
	 * Read only in tab mode. Values below 5 pick that tab table, exactly 5 picks the slide-out
	 * table, and larger values fall back to tab table 0.
	 */
	protected int tabIndex2;
	/**
	 * Header image name for format 3 lists, copied from currentTab.target. While it is null, no
	 * header layout is built.
	 */
	protected String secondaryImageName;

	/**
	 * Subtitle of the last loaded menu. HTML commands pass it as the previous title when they run
	 * a menu item.
	 */
	private String menuKey;
	/**
	 * Tab index of the last loadTabMenu call, reused when an HTML command runs a menu item.
	 */
	private int currentTabIndex;
	/**
	 * Display width in dip divided by 320. It is set by loadBackgroundImage when differentBg is
	 * true and stays 0 until then; for example, a 360 dip display gives 1.125.
	 */
	private float scaleX = 0;
	/**
	 * Page content height in dip divided by the background image height, using half the height
	 * when the image is 640 px wide.
	 */
	private float scaleY = 0;
	/**
	 * Top padding in dip of the middle layout in format 2. A negative area top is counted back
	 * from the display bottom.
	 */
	private int topOffsetDip;
	/**
	 * Height in dip given to the list, HTML page or carousel. It is computed after the header and
	 * banner are set up, because it depends on whether a banner is shown.
	 */
	private int contentHeightDip;
	/**
	 * Web view for format 4 pages. The notification category commands act on it, and onDestroy
	 * clears it so that the delayed refresh skips it.
	 */
	private WebView htmlView = null;

	/**
	 * Tab record from appState.tabs for the menu being loaded. Its minTime, maxTime, action, hint,
	 * target, extra and key fields drive the layout choices.
	 */
	protected PanelRow currentTab;

	/**
	 * Options read for htmlDoNotAllowScrolling and RefreshOnView.
	 */
	protected Options options;
	/**
	 * Menu item id that runs when the header image is tapped, taken from currentTab.minTime.
	 */
	private long selectedItemId;
	/**
	 * Adapter of the drawer list. It is created in initSlideOutMenu, and its groups are collapsed
	 * each time the drawer closes.
	 */
	private MenuListAdapter slideOutAdapter;
	/**
	 * Active store shown in the header row. It is reset to null on every header build, and the
	 * phone and map buttons read it when tapped.
	 */
	private Store store;

	/**
	 * Slide-out menu record loaded from settings.minTime. It supplies the drawer's title,
	 * subtitle, style, background and title options.
	 */
	private SlideOutMenu slideOutMenu;

	// carousel menu
	public ViewPager carouselPager = null;

	/**
	 * SQL text from the last queryMenuItems call. It is kept after the call and written to the
	 * log.
	 */
	public StringBuffer sqlQuery;

	// Bitmaps recycled in onDestroy
	private Bitmap scaledImageBitmap = null;
	/**
	 * Cropped flick-through background, set as the middle layout background.
	 */
	private Bitmap backgroundBitmap = null;
	/**
	 * Transparent-backed copy of the overlay, shown in the foreground image view when differentBg
	 * is false.
	 */
	private Bitmap foregroundBitmap = null;

	// Initialize the SlideOutMenu
	private void initSlideOutMenu()
	{
		// Needs the base drawer layout in the content view. Unlocking the drawer lets it open by
		// swipe as well as by the button, and registering this activity as listener sends it the
		// open and close callbacks.
		drawerLayout = (DrawerLayout) findViewById(R.id.baseDrawerLayout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerLayout.setDrawerListener(this);

		final AnimatedExpandableListView slideOutList = (AnimatedExpandableListView) findViewById(R.id.left_drawer);
		// Sets the drawer list to the fixed slide-out width in pixels, not to the display width.
		slideOutList.getLayoutParams().width = ScreenDims.SLIDEOUT_MENU_WIDTH_PX;

		final ImageButton slideOutIBtn = (ImageButton) findViewById(R.id.baseDrawerIBtn);
		slideOutIBtn.setImageResource(ActionBarTheme.getDrawerIconResId());

		// The title row starts at zero height and the subtitle row at zero height, so both stay
		// hidden unless the slide-out menu has a title background.
		int titleHeightPx = 0;
		slideOutMenu = new ItemLoader(settings.minTime);

		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setLayoutParams(new AbsListView.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, titleHeightPx));
		RelativeLayout subtitleLayout = new RelativeLayout(this);
		subtitleLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));

		if (slideOutMenu.titleBackgroundPath != null)
		{
			subtitleLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// TitleHeight is an option in dip. At 0 the row takes the standard title height across
			// the full display width with the shared title and subtitle background; otherwise it
			// uses the drawer width and dp2px of the value, for example dp2px(50) for 50.
			titleHeightPx = slideOutMenu.options.getIntValue("TitleHeight");
			if (titleHeightPx == 0)
			{
				titleLayout.setLayoutParams(new AbsListView.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.TITLE_HEIGHT_PX));
				setTitleAndSubtitleBackground(slideOutMenu.titleBackgroundPath, titleLayout, subtitleLayout, slideOutMenu.subtitleHidden);

			}
			else
			{
				titleLayout.setLayoutParams(new AbsListView.LayoutParams(ScreenDims.SLIDEOUT_MENU_WIDTH_PX, ScreenDims
						.dp2px(titleHeightPx)));
				setLayoutBackground(slideOutMenu.titleBackgroundPath, titleLayout);
			}
			AutoResizeTextView titleText = new AutoResizeTextView(this);
			// The title text is 30 dip high, inset 60 dip on the left and 100 dip on the right,
			// and 5 dip from the top. The subtitle below uses the same box.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(30));
			params.setMargins(ScreenDims.dp2px(60), ScreenDims.dp2px(5), ScreenDims.dp2px(100), 0);
			titleLayout.addView(titleText, params);
			titleText.setBackground(null);
			MiscFormatter formatter = new MiscFormatter();
			formatter.formatTitle(titleText, slideOutMenu.title, false, 0, 1, settings.activeFlow);
			// Add the SubTitle

			AutoResizeTextView subtitleText = new AutoResizeTextView(this);
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(30));
			params.setMargins(ScreenDims.dp2px(60), ScreenDims.dp2px(5), ScreenDims.dp2px(100), 0);
			subtitleLayout.addView(subtitleText, params);
			titleText.setBackground(null);

			// Formats the subtitle with the active flow, as the title was formatted above.
			formatter.formatSubtitle(subtitleText, slideOutMenu.subtitle, false, settings.activeFlow);
		}

		MenuItemStyle menuItemStyle = new MenuItemStyle(this, slideOutMenu.styleName, settings);
		// Scales the row style to the drawer width so that rows fit the slide-out list, not the
		// full screen.
		menuItemStyle.scaleWidth(ScreenDims.SLIDEOUT_MENU_WIDTH_DIP);
		slideOutAdapter = new MenuListAdapter(this, slideOutList, 0, slideOutMenu.title, null, slideOutMenu.backgroundMode, 0, menuItemStyle, true);
		// Passes null for the subtitle when the menu hides it, so only the title row becomes the
		// list header.
		slideOutAdapter.setupList(titleLayout, slideOutMenu.subtitleHidden ? null : subtitleLayout);
		// White is the fallback. A background image found below replaces it.
		slideOutList.setBackgroundColor(Color.WHITE);

		// Get the Background image
		if (slideOutMenu.backgroundFileName != null)
		{
			ImageAssetLoader assetLoader = new ImageAssetLoader(this);
			// When the asset loader returns no path, the list keeps its white background.
			final String fullPath = assetLoader.getFile(slideOutMenu.backgroundFileName);
			if (fullPath != null)
			{
				Drawable draw = Drawable.createFromPath(fullPath);
				slideOutList.setBackground(draw);
			}
		}

		// Get Slide Out Menu items
		Vector<TransactionItem> slideOutMenuItems = getSlideOutMenuItems(1, false);
		slideOutAdapter.setItems(this, slideOutMenuItems, settings);

		// Set the on click listener to open the slideout
		if (slideOutIBtn != null)
		{
			slideOutIBtn.setVisibility(View.VISIBLE);
			slideOutIBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Hides the tab bar while the drawer is open. onDrawerClosed shows it again.
					TabBarController.getInstance().hideTabBar();
					drawerLayout.openDrawer(slideOutList);
				}
			});
		}
	}

	// ///HEADER AREA METHODS

	private LinearLayout buildHeaderLayout(String menuItemTypeImage, final int tabIndex, final String menuKey)
	{
		// Stacks an optional store row above the header image. The image is scaled to the display
		// width, and tapping it runs the tab's item stored in currentTab.minTime.
		LinearLayout headerLayout = new LinearLayout(this);
		// the store's row above the full-width header image
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		TransactionItem lastTappedMenuItem = null;
		// A non-zero currentTab.minTime is read as a menu item id. At 0 there is no store row, no
		// Change label and no tap handler.
		if (currentTab.minTime != 0)
		{
			lastTappedMenuItem = new GpMenuItem(currentTab.minTime);
		}

		// An active store id of 0 means no store is selected, and store stays null.
		long activeStoreId = SystemSettings.getActiveStoreId();
		store = null;
		if (activeStoreId != 0)
		{
			store = new StoreQuery(activeStoreId);
		}

		// The store row appears only with an active store and a tab item of type 54. In that case
		// the store's alternate image, if set, replaces the header image.
		if (activeStoreId != 0 && store != null && lastTappedMenuItem != null && lastTappedMenuItem.type == 54)
		{
			// store Info area added in a horizontal Layout
			final int textColor = settings.tintColor;
			if (store.altImage != null) // use the alternate image
			{
				menuItemTypeImage = store.altImage;
			}
			final LinearLayout storeInfoLayout = new LinearLayout(this);
			storeInfoLayout.setGravity(Gravity.TOP);
			storeInfoLayout.setPadding(ScreenDims.dp2px(20), ScreenDims.dp2px(5), ScreenDims.dp2px(20), 0);
			TextView storeText = new TextView(this);
			storeText.setTextSize(20);
			storeText.setLines(1);
			storeText.setText(store.storeName);
			storeText.setTextColor(textColor);
			storeText.setGravity(Gravity.LEFT);
			// The name takes the display width minus 120 dip, leaving room for the phone and map
			// buttons. It is held to one line at text size 20.
			LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 120), LayoutParams.WRAP_CONTENT);
			textParam.setMargins(0, 0, 0, 0);
			storeInfoLayout.addView(storeText, textParam);

			ImageButton phoneButton = new ImageButton(this);
			phoneButton.setBackgroundResource(R.drawable.button_phone);
			LinearLayout.LayoutParams phoneParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			phoneParam.setMargins(ScreenDims.dp2px(10), 0, 0, 0);
			storeInfoLayout.addView(phoneButton, phoneParam);
			phoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Checks permission 5 through PermissionHelper. Any result other than 1 ends
					// the tap without calling.
					int whichPermGranted = PermissionHelper.checkPermission(BaseTabOrSubMenu.this, 5);
					if (whichPermGranted != 1)
					{
						return;
					}
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + store.phoneNumber)); // need "tel:" prefix to call
						startActivity(callIntent);
					}
					catch (SecurityException se)
					{
						// A refused call permission at start time is logged instead of crashing
						// the tap.
						Log.e(LOG_TAG, "Security exception:" + se.getLocalizedMessage());
					}
				}
			});

			ImageButton wayfindButton = new ImageButton(this);
			wayfindButton.setBackgroundResource(ActionBarTheme.getWayfindIconResId());
			LinearLayout.LayoutParams wayfindParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wayfindParam.setMargins(10, 0, 0, 0);
			storeInfoLayout.addView(wayfindButton, wayfindParam);
			wayfindButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the map screen centred on the store, with the tab title and store name
					// as the pin text and the home pin shown.
					Intent mapIntent = new Intent(BaseTabOrSubMenu.this, POIMapMenuItem.class);
					mapIntent.putExtra("TargetTitle", currentTab.title);
					mapIntent.putExtra("TargetDescription", store.storeName);
					mapIntent.putExtra("Latitude", store.latitude);
					mapIntent.putExtra("Longitude", store.longitude);
					double span = store.mapSpan;
					// The store's map span is multiplied by 2.2 and divided by 111120 before it is
					// passed on; for example, a span of 1000 becomes about 0.0198.
					span = span * 2.2 / 111120;
					mapIntent.putExtra("MapSpan", span);
					mapIntent.putExtra("ShowHomePin", true);
					startActivity(mapIntent);
					overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
			});
			// The store row is a fixed 40 dip high.
			headerLayout.addView(storeInfoLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(40)));
		}

		ImageAssetLoader imgLoader = new ImageAssetLoader(this);
		// If the image has no asset path, no image row is added. If it fails to decode, the
		// failure is logged and no row is added either.
		String imgPath = imgLoader.getFile(menuItemTypeImage);
		if (imgPath != null)
		{
			Bitmap bitmap = BitmapHelper.loadBitmap(imgPath);
			if (bitmap != null)
			{
				LinearLayout iconLabelLayout = new LinearLayout(this);
				iconLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
				iconLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
				iconLabelLayout.setBackgroundColor(Color.TRANSPARENT);

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// The scale is the display width in pixels over the bitmap width in pixels. For
				// example, a 720 px wide image on a 1080 px display is scaled by 1.5.
				float scale = (float) (1.0 * ScreenDims.DEVICE_DISPLAY_WIDTH_PX) / (float) width;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// Creates a scaled copy so the drawn label and the background share one bitmap at
				// display width.
				Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				// The label is drawn for a type 54 tab item, whether or not a store row was added
				// above.
				if (currentTab.minTime != 0 && lastTappedMenuItem.type == 54)
				{
					// Draw a "Change" label directly on the bitmap
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					Canvas bitmapCanvas = new Canvas(scaledBitmap);
					// The black box runs from the display width minus 95 dip to minus 15 dip, and
					// from 5 to 30 dip down; on a 360 dip display that is 265 to 345 dip. The
					// white text starts at width minus 80 dip with its baseline at 23 dip, and its
					// size of 16 is in pixels.
					bitmapCanvas.drawRect(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 95), ScreenDims.dp2px(5), ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 15), ScreenDims
							.dp2px(30), paint);
					paint.setColor(Color.WHITE);
					paint.setTextSize(16);

					bitmapCanvas.drawText("Change", ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 80), ScreenDims.dp2px(23), paint);

				}
				BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);
				iconLabelLayout.setBackground(drawable);
				// The id lets the touch listener find this row again through findViewById.
				iconLabelLayout.setId(R.id.upperimage);

				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				headerLayout.addView(iconLabelLayout, param);
				if (currentTab.minTime != 0)
				{
					selectedItemId = currentTab.minTime;
					iconLabelLayout.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// The row is fetched by id on each touch instead of being captured in
							// the listener.
							LinearLayout labelLayout = (LinearLayout) findViewById(R.id.upperimage);

							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								// A press dims the row to 40 percent at once. The fill-after flag
								// keeps it dimmed until an up or cancel restores full alpha.
								AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.4f);
								alpha.setDuration(0); // Make animation instant
								alpha.setFillAfter(true); // Tell it to persist after the animation ends
								labelLayout.startAnimation(alpha);

							}
							else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
							{
								AlphaAnimation alpha = new AlphaAnimation(0.4f, 1.0f);
								alpha.setDuration(0); // Make animation instant
								alpha.setFillAfter(true); // Tell it to persist after the animation ends
								labelLayout.startAnimation(alpha);
							}
							// Only a finger lift runs the item; a cancel just restores the alpha.
							// The title is set to the menu key before the item runs, and
							// afterwards a MENU_ITEM_TAPPED response with the item id is stored as
							// not sent.
							if (event.getAction() == MotionEvent.ACTION_UP)
							{
								TransactionItem item = new GpMenuItem(selectedItemId);
								titleText = menuKey;
								executeMenuItem(item, previousTitle, tabIndex, canSkipLoad, false, null);
								CustomerResponseStore.saveResponseNotSent(EventKeys.MENU_ITEM_TAPPED, Long.toString(item.gpMenuItemId));
							}
							// Returning true keeps the rest of the gesture coming to this
							// listener, so the up event arrives.
							return true;
						}
					});
				}
			}
			else
			{
				Log.e(LOG_TAG, "Could not decode button background image file:" + imgPath);
			}
		}
		return headerLayout;
	}

	// Get the relevant menu items (many)
	private Vector<TransactionItem> getTabMenuItems(int type, boolean isSubMenu)
	{
		// Maps tab types 0 to 4 onto their menu link tables. Any other value leaves tableName
		// null, and the StringBuffer appends it as the text null.
		String tableName = null;
		switch (type)
		{
		case 0:
			tableName = "CMTEAM_PROGRAM_SCORESMENU";
			break;
		case 1:
			tableName = "CM_PROGRAM_NEWSMENU";
			break;
		case 2:
			tableName = "CMTEAM_PROGRAM_TEAMMENU";
			break;
		case 3:
			tableName = "CM_PROGRAM_SEARCHMENU";
			break;
		case 4:
			tableName = "CM_PROGRAM_MOREMENU";
			break;
		}

		return queryMenuItems(tableName, isSubMenu, null);
	}

	private Vector<TransactionItem> queryMenuItems(String tableName, boolean isSubMenu, String additionalWhereClause)
	{

		Vector<TransactionItem> menuItems = null;
		// A fresh settings object is read for the registration and auto-refresh flags used in the
		// filters below.
		SystemSettings systemSettings = new SystemSettings();

		// Check if the registered user is in the allowed list
		if (matchesAllowedList(systemSettings))
		{
			systemSettings.isAutoRefresh = true;
		}

		// Sub menus match rows whose parent id equals lastUpdateTime. Root menus match rows with
		// no parent and also reset subMenuOpenCount.
		String submenuFilter = isSubMenu ? "A.ParentGPMenuItemId=" + lastUpdateTime : "A.ParentGPMenuItemId IS NULL ";
		if (!isSubMenu)
		{
			subMenuOpenCount = 0;
		}
		// Rebuilt on each call. The text ends in "and ", so an extra clause or the program filter
		// follows directly. Rows must fall inside their effective date range in local time.
		// Unregistered users get rows without RegistrationRequired plus type 50; registered users
		// lose type 50 and rows with notRegisteredRequired. Results sort by TargetSequence, then
		// title.
		sqlQuery = new StringBuffer();
		sqlQuery.append(
				"select A.GPMenuItemID, A.ParentGPMenuItemID, A.TargetSequence, ").append("B.TargetTitle, B.TargetDescription, B.ThumbNailImageFN, B.Type, B.SubType, B.URL, B.useEmbeddedBrowser, B.Latitude, B.Longitude,").append(
				"B.List, B.GuideID, B.SurveyID, B.MapSpan, B.AudioID, B.MovieID, B.EventType, B.HTMLPageID, B.ShowBanner, B.BannerID, B.ImageFN, B.StartSlideShow, B.OnlyAllowFlickThru, B.IncludeDefaultSounds,").append(
				"B.CustomTitleBackgroundImageFN, B.SuppressTitleSubtitleText, B.SuppressSubtitleLine, B.ButtonBackgroundImageFN, B.Color, B.PresetProgramID, B.IntroPageID, B.ObjectID, B.RegistrationRequired, B.BackgroundImageFN, " +
						"B.StoreSelectionRequired, B.OptionSelectedRequired, B.OptionNotSelectedRequired, B.list2, B.Tag, B.CarouselForegroundImageFN, B.CarouselBackgroundImageFN, B.Image2FN FROM ").append(tableName).append(
				" A ").append(", CM_GPMENUITEM B").append(
				" where " + submenuFilter + " and A.GPMenuItemID = B.GPMenuItemID and ");

		// The caller's clause is placed before the program filter, so it must end with AND and a
		// space, as the slide-out clause does.
		if (additionalWhereClause != null)
		{
			sqlQuery.append(additionalWhereClause);
		}

		// Event type 1 is always included, and types 2 and 3 only when enabled in the app state.
		// Each optional clause is appended with a leading space, so it stays separate from the
		// clause before it.
		sqlQuery.append("ProgramID = ").append(Session.getInstance().selectedProgramId).append(" AND OrganizationID = ").append(
				appState.organization.getOrganizationId()).append(" AND (B.eventType=1 ").append(appState.insideGeofence ? " OR B.eventType = 2" : "").append(
						appState.outsideGeofence ? " OR B.eventType = 3" : "").append(")")
				.append(" and (B.EffectiveFromDate is NULL OR date(B.EffectiveFromDate) <= date('now', 'localtime')) AND (B.EffectiveToDate is NULL OR date(B.EffectiveToDate) >= date('now', 'localtime')) ")
				.append(systemSettings.isRegistered ? "" : " AND (B.RegistrationRequired = 0 OR B.type =50) ").append(systemSettings.isRegistered ? " AND (B.notRegisteredRequired = 0 AND B.type <>50) " : "")
				.append(systemSettings.isAutoRefresh ? " AND B.OptionNotSelectedRequired=0 " : "").append(systemSettings.isAutoRefresh ? "" : " AND B.OptionSelectedRequired=0 ").append(
						" order by TargetSequence, B.TargetTitle");

		Log.i(LOG_TAG, "XCO: BaseTabbarManager: the sql query is: " + sqlQuery);
		Log.i(LOG_TAG, "Parent menu item ID =" + lastUpdateTime + " SubMenuStack=" + subMenuOpenCount + " IsSubMenu=" + isSubMenu);

		menuItems = new Vector<TransactionItem>();
		// The table loader fills this new vector with the rows matching the built where text.
		new GPMenuItemTable().setRecords(menuItems).loadWhere(sqlQuery.toString());

		Log.i(LOG_TAG, "# menu items=" + menuItems.size());
		if (menuItems != null)
		{
			for (int i = 0; i < menuItems.size(); i++)
			{
				TransactionItem item = menuItems.elementAt(i);

				Log.i(LOG_TAG, "DB list:" + item.targetTitle);
				// Rows of unimplemented types are dropped. For example, with rows A, B and C where
				// B is dropped at index 1, C moves to index 1 and is checked on the next pass.
				if (!GPMenuItemType.isGPMenuItemTypeImplemented(item.type))
				{
					menuItems.remove(i);
					// Stay on this index, the next item has moved into it
					i--;
				}
			}
		}
		return menuItems;
	}

	/**
	 * Returns true only when the user is registered, an allowed-list value is set, a participant
	 * is found for the stored email in the selected program, and one entry of that participant's
	 * comma-separated email list equals the value, ignoring case. The value is read from the
	 * activity's settings field, not from the argument.
	 */
	private boolean matchesAllowedList(SystemSettings settings2)
	{
		boolean registerWithAllowedListValue = false;
		if (settings2.isRegistered)
		{
			if (settings.getAllowedListValue() != null)
			{
				String allowedValue = settings.getAllowedListValue();
				long participantId = ParticipantDao.findParticipantIdByEmail(appState.selectedProgramId, SystemSettings.getEmailAddress());
				// A participant id of 0 means none was found, and the result stays false.
				if (participantId != 0)
				{
					ParticipantDao participant = new ParticipantDao(participantId);
					if (participant.emailList != null)
					{
						String emailAddressList[] = participant.emailList.split(",");
						for (int i = 0; i < emailAddressList.length; i++)
						{
							if (emailAddressList[i].equalsIgnoreCase(allowedValue))
							{
								registerWithAllowedListValue = true;
								return registerWithAllowedListValue;
							}
						}
					}
				}
			}
		}
		return registerWithAllowedListValue;
	}

	// Get the CM_PROGRAM_SLIDEOUTMENU items
	private Vector<TransactionItem> getSlideOutMenuItems(int menuPosition, boolean isSubMenu)
	{
		// Adds a MenuPosition filter ending in AND; for example, position 1 gives
		// "A.MenuPosition=1 AND ProgramID = ...".
		return queryMenuItems("CM_PROGRAM_SLIDEOUTMENU", isSubMenu, "A.MenuPosition=" + menuPosition + " AND ");
	}

	/**
	 * Clears the inherited banner flag, the open sub menu count and the parent id. The next
	 * loadTabMenu then takes the root path with the cached tab lists.
	 */
	private void resetParentMenuState()
	{
		// Reset The Parent Menu State
		super.showBanner = false;
		super.subMenuOpenCount = 0;
		super.lastUpdateTime = 0;
	}

	/**
	 * When canSkipLoad1 is true, rows come from the slide-out table at menu position 1 and
	 * tabIndex is ignored. Otherwise tabIndex selects the tab table.
	 */
	public Vector<TransactionItem> buildMenuList(int tabIndex, boolean canSkipLoad1, boolean isSubMenu)
	{
		Log.e(LOG_TAG, "Build menu list, tabIndex:" + tabIndex + " Is SlideOut:" + canSkipLoad1 + " isSubMenu:" + isSubMenu);
		if (canSkipLoad1)
		{
			return getSlideOutMenuItems(1, isSubMenu);
		}
		else
		{
			return getTabMenuItems(tabIndex, isSubMenu);
		}
	}

	@Override
	public void onDrawerStateChanged(int newState)
	{
	}// Part of DrawerListener

	/**
	 * Builds the whole middle area for one tab or sub menu. menuFormatType above 0 overrides the
	 * stored format. menuItemId names an HTML page for formats 4 and 5, and root menus replace it
	 * with currentTab.maxTime. additionalHeightDIP sets the format 5 header height, where 0 or
	 * less means wrap content.
	 */
	public void loadTabMenu(final int tabIndex, long menuItemId, String menuSubTitle, String menuTitle, String backgroundImgStyle, boolean hasBannerIn,
			long bannerId, int menuFormatType, int additionalHeightDIP)
	{

		if (menuFormatType > 0)
		{
			menuFormat = menuFormatType;
		}

		MenuItemStyle menuItemStyle = new MenuItemStyle(this, backgroundImgStyle, settings);
		String secondaryImagePath = null;
		SystemSettings systemSettings = new SystemSettings();
		// tabIndex must be a valid index into appState.tabs.
		currentTab = appState.tabs.elementAt(tabIndex);
		if (menuFormat == 0)
		{
			// A format of 0 is still unset, so MenuFormatType converts the tab's count into a
			// format.
			menuFormat = MenuFormatType.convertTabMFT2MenuFormatType(currentTab.count);
		}
		if (!showBanner)
		{
			menuItemId = currentTab.maxTime;
		}

		HtmlPage htmlPage = null;
		// Wrap this one into a new content object
		if (menuItemId != 0)
		{
			// An id of 0 leaves htmlPage null. The background then falls back to the tab's action
			// field for root menus, and both HTML blocks skip.
			htmlPage = new ContentRecord(menuItemId);
		}
		menuKey = menuSubTitle;
		currentTabIndex = tabIndex;

		Log.e(LOG_TAG, "Menu format type:" + menuFormat);

		// A page's background file wins. Root menus without a page use currentTab.action, and sub
		// menus without a page keep the previous backgroundImagePath.
		if (htmlPage != null)
		{
			backgroundImagePath = htmlPage.backgroundImageFn;
		}
		else
		{
			if (!showBanner)
			{
				backgroundImagePath = currentTab.action; // background image name stored in .action
			}
		}

		if (!showBanner)
		{
			// Only root menus restyle the title and subtitle from the tab key.
			setTitleAndSubtitleBackground(currentTab.key, titleLayout, subtitleLayout, suppressSubtitleLine);
		}

		// Sub menus are loaded each time, root tab menus are cached in the TabBarController
		TabBarController tabBarController = TabBarController.getInstance();
		// showBanner or any open sub menu count marks a sub menu. The rows are queried every time
		// with the parent filter, and the subtitle becomes previousTitle.
		if (showBanner || subMenuOpenCount > 0)
		{
			previousTitle = menuSubTitle;

			if (!tabMode)
			{
				appState.currentMenuItems = buildMenuList(tabIndex, canSkipLoad, true);
			}
			else
			{
				// In tab mode tabIndex2 picks the table; for example, 5 selects the slide-out rows
				// and 7 falls back to tab table 0.
				appState.currentMenuItems = buildMenuList((tabIndex2 < 5) ? tabIndex2 : 0, (tabIndex2 == 5), true);
			}
		}
		else
		{
			subMenuOpenCount = 0;
			// Root menus reuse the rows cached for this tab. Only the first visit queries the
			// database and stores the result.
			appState.currentMenuItems = tabBarController.getTabItems(tabIndex);
			if (appState.currentMenuItems == null) // generate list of menus
			{
				appState.currentMenuItems = buildMenuList(tabIndex, canSkipLoad, false);
				tabBarController.setTabItems(tabIndex, appState.currentMenuItems);
			}
		}

		// format the menu items from the list of menus items loaded from the DB
		if (appState.currentMenuItems != null)
		{
			TransactionItem gpMenuItem = null;
			boolean useFullBackground = false;
			int menulistcount = 0;
			if (appState.currentMenuItems != null)
			{
				// With an empty list gpMenuItem stays null. The direct-run test below checks for a
				// count of 1 before it reads the type.
				menulistcount = appState.currentMenuItems.size();
				if (menulistcount > 0)
				{
					gpMenuItem = appState.currentMenuItems.elementAt(0);
				}
				// Clears the previous middle content and hides banners before building, then works
				// out whether this screen may show a banner.
				clearMiddleLayout();
				hideBanners();
				bannerAllowed = showBannerForScreen(hasBannerIn, bannerId);

				// A root menu with exactly one row of a listed type runs that row at once instead
				// of showing a one-row list. This call passes true where the other calls pass
				// false.
				if (!showBanner && ((menulistcount == 1) && ((gpMenuItem.type == 32) || (gpMenuItem.type == 7)
						|| (gpMenuItem.type == 33) || (gpMenuItem.type == 36) || (gpMenuItem.type == 45)
						|| (gpMenuItem.type == 48) || (gpMenuItem.type == 50) || (gpMenuItem.type == 25)
						|| (gpMenuItem.type == 60) || (gpMenuItem.type == 70) || (gpMenuItem.type == 74)
						|| (gpMenuItem.type == 72) || (gpMenuItem.type == 71) || (gpMenuItem.type == 34)
						|| (gpMenuItem.type == 63)

				)))
				{
					executeMenuItem(gpMenuItem, previousTitle, tabIndex, canSkipLoad, true, null);
				}
				else
				{
					// Set only by the format 2 overlay; list formats otherwise get null.
					BitmapDrawable drawable = null;
					// Does it support flick thru?
					if ((menuFormat == 2) && (currentTab.action != null) && (currentTab.hint != null) &&
							(currentTab.extra != null))
					{ // secondary logo image found
						// Format 2 needs the tab's action (background), hint (overlay) and extra
						// (title area) fields. target names the secondary logo loaded later as the
						// foreground.
						resetHeaderHeight();
						ImageAssetLoader imgLoader = new ImageAssetLoader(this);

						// The large background image
						String bgImagePath = imgLoader.getFile(currentTab.action);
						// Has to run before the area scaling below, because this call sets scaleX
						// and scaleY.
						loadBackgroundImage(bgImagePath, hasBannerIn, true, true);

						// The overlay image
						String overlayImagePath = imgLoader.getFile(currentTab.hint);

						// The secondary logo image type
						secondaryImagePath = imgLoader.getFile(currentTab.target);

						// add the title area in offset
						float areaValues[] = MenuItemStyle.parseFloatArea(currentTab.extra);
						// The area holds left, top, width and height on a 320-wide layout. x
						// values are multiplied by scaleX, and the top is shifted by 44 before
						// scaling by scaleY; for example, a left of 20 at scale 1.125 becomes
						// 22.5.
						areaValues[0] *= scaleX;
						areaValues[2] *= scaleX;
						areaValues[1] += 44;

						areaValues[1] *= scaleY;
						areaValues[3] *= scaleY;

						int leftPadding = (int) areaValues[0];
						// The right padding is whatever width remains; for example, a 360 dip
						// display, width 270 and left 22 leave 68 dip.
						int rightPadding = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - (int) areaValues[2] - (int) areaValues[0];
						topOffsetDip = (int) areaValues[1];

						// convert to a bottom based offset instead
						if (topOffsetDip < 0)
						{
							// For example, a top of -100 on a 640 dip high display becomes 540.
							topOffsetDip = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP + topOffsetDip;
						}
						int tableHeight = ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP - ScreenDims.STATUS_BAR_HEIGHT_DIP - 55 - (hasBannerIn ? 50 : 0) - (int) areaValues[3]
								- (int) areaValues[1];

						// The list sits inside the scaled title area through padding on the middle
						// layout.
						middleLinearLayout.setPadding(ScreenDims.dp2px(leftPadding), ScreenDims.dp2px(topOffsetDip), ScreenDims.dp2px(rightPadding), 0);

						// use the overlay image as list background drawable
						if (overlayImagePath != null)
						{
							// Decodes the overlay at full size in RGB_565, which uses two bytes
							// per pixel instead of four.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 1;
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							backgroundImage = BitmapFactory.decodeFile(overlayImagePath, options);

							int heightImage = backgroundImage.getHeight();
							int widthImage = backgroundImage.getWidth();

							// Scale the overlay to the correct size
							Matrix matrix = new Matrix();
							// Stretches the overlay by the same factors as the background so the
							// two stay aligned.
							matrix.postScale(scaleX, scaleY);

							scaledImageBitmap = Bitmap.createBitmap(backgroundImage, 0, 0, widthImage, heightImage, matrix, true);
							drawable = new BitmapDrawable(getResources(), scaledImageBitmap);

							// Determine how much height is available
							float availableHeight = areaValues[3] - (scaledImageBitmap.getHeight() * appState.currentMenuItems.size());
							// add margin Dips

							int marginTop = 0;
							if (appState.currentMenuItems.size() > 1)
							{
								marginTop = (int) (availableHeight) / (appState.currentMenuItems.size() - 1);
							}
						}

						// Format 2 shows the banner directly and adds no header buttons.
						super.showBannerIfAvailable(hasBannerIn, bannerId);
					}
					else if (menuFormat == 4 && backgroundImagePath != null)
					{
						// Format 4 with a background image. The HTML page is added further down.
						resetHeaderHeight();
						// add a background image
						ImageAssetLoader imgLoader = new ImageAssetLoader(this);
						String bgImagePath = imgLoader.getFile(backgroundImagePath);
						// differentBg true sets the scale factors and the middle background, and
						// backgroundReplaced false keeps the title rows visible.
						loadBackgroundImage(bgImagePath, bannerAllowed, true, false);

						// Root menus get header buttons; sub menus show only the banner.
						if (!showBanner)
						{
							this.addHeaderButtons(tabIndex, menuSubTitle, menuTitle, hasBannerIn, bannerId, suppressTitleSubtitle, isRootTab);
						}
						else
						{
							super.showBannerIfAvailable(hasBannerIn, bannerId);
						}
					}

					else
					{
						useFullBackground = true;

						// Let the table fill the layout
						pageLinearLayout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
						if (!showBanner)
						{
							this.addHeaderButtons(tabIndex, menuSubTitle, menuTitle, hasBannerIn, bannerId, suppressTitleSubtitle, isRootTab);
							if (menuFormat == 3)
							{
								// Format 3 root menus take their header image name from the tab's
								// target field.
								secondaryImageName = currentTab.target;
							}
						}
						else
						{
							super.showBannerIfAvailable(hasBannerIn, bannerId);
						}
						middleLinearLayout.setPadding(0, 0, 0, 0);
					}

					contentHeightDip = ScreenDims.getPageContentHeightDIP(hideStatusBar, navBarMode, suppressSubtitleLine, (currentBanner != null) && (currentBanner.dismissed == false), true);

					if (useFullBackground)
					{
						// Background type 2 is used for sub menus and type 1 for root menus.
						applyBackgroundForType((showBanner) ? 2 : 1);
					}

					// Scale the menu item style
					if (menuItemStyle.hasStyle)
					{
						// Format 2 scales the row style by the area factors; the other formats
						// scale only to the display width.
						if (menuFormat == 2)
						{
							menuItemStyle.scaleArea(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, scaleX, scaleY);
						}
						else
						{
							menuItemStyle.scaleWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);
						}
					}

					// Create a header layout
					LinearLayout headerLayout = null;
					WebView headerView = null;

					if ((menuFormat == 3) && (secondaryImageName != null))
					{
						// Builds the store and image header that the list adapter takes as its
						// header row.
						headerLayout = buildHeaderLayout(secondaryImageName, tabIndex, menuSubTitle);
						headerLayout.getHeight();
					}
					else if ((menuFormat == 5) && (menuItemId != 0))
					{
						// Format 5 puts the HTML page above the list in a web view, and its URL
						// handler passes XCO commands to xcoHTMLCommandExecute. Failures are
						// logged, and the list below is still built.
						XCOHTMLPageURLRequestHandler xcoURLRequestHandler = null;
						try
						{
							WebViewSupport wvSupport = new WebViewSupport();
							headerView = wvSupport.getConfiguredWebView(this, false, true);
							xcoURLRequestHandler = new XCOHTMLPageURLRequestHandler(this, this);
							headerView.setWebViewClient(xcoURLRequestHandler);
							String htmlFilePath = htmlPage.prepareHtml(this, Session.getInstance().selectedProgramId);
							headerView.loadUrl("file://" + htmlFilePath);
							// For example, 120 gives a height of dp2px(120); 0 lets the page wrap
							// its content.
							int headerViewHeight = (additionalHeightDIP > 0) ? ScreenDims.dp2px(additionalHeightDIP) : AbsListView.LayoutParams.WRAP_CONTENT;
							headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, headerViewHeight));
						}
						catch (Exception e1)
						{
							Log.e(LOG_TAG, "Exception creating upper HTML page:" + e1.getMessage());
						}
					}

					// Regular MenuItemTypes
					if ((menuFormat == 1) || (menuFormat == 3) || (menuFormat == 5))
					{
						// Formats 1, 3 and 5 share one list view. It receives the optional image
						// header or HTML header and the overlay drawable.
						AnimatedExpandableListView menuList = new AnimatedExpandableListView(this);
						MenuListAdapter listAdapter = new MenuListAdapter(this, menuList, tabIndex, menuSubTitle, drawable, menuFormat, 0, menuItemStyle, false);
						listAdapter.setupList(headerLayout, headerView);
						listAdapter.setItems(this, appState.currentMenuItems, settings);

						Log.i(LOG_TAG, "Table content height (DP):" + contentHeightDip + "Num Menu Items:" + appState.currentMenuItems.size());
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(contentHeightDip + 1));  // need to add 1 to account for rounding error
						middleLinearLayout.addView(menuList, layoutParams);
					}
				}

				// Add Html after
				if (menuFormat == 4 && menuItemId != 0)
				{
					// Format 4 puts the page into htmlView at the full content height. Nav bar
					// mode 2 aligns it to the bottom and the other modes to the top.
					XCOHTMLPageURLRequestHandler xcoURLRequestHandler = null;
					try
					{
						WebViewSupport wvSupport = new WebViewSupport();
						htmlView = wvSupport.getConfiguredWebView(this, false, true);
						xcoURLRequestHandler = new XCOHTMLPageURLRequestHandler(this, this);
						htmlView.setWebViewClient(xcoURLRequestHandler);

						String htmlFilePath = htmlPage.prepareHtml(this, Session.getInstance().selectedProgramId);

						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(contentHeightDip + 1));    // need to add 1 to account for rounding error

						if (navBarMode == 2)
						{
							middleLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
						}
						else
						{
							middleLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);  // top align webView
						}

						middleLinearLayout.addView(htmlView, layoutParams);
						// Returning true on a move consumes it, so the page does not scroll when
						// htmlDoNotAllowScrolling is set. All other actions return false and reach
						// the web view.
						htmlView.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent ev)
							{
								boolean disallowIAB = false;
								switch (ev.getAction())
								{
								case MotionEvent.ACTION_MOVE:
									if (options.getBooleanValue("htmlDoNotAllowScrolling"))
									{
										disallowIAB = true;
									}
									break;
								}

								return disallowIAB;
							}
						});

						int width = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
						// Both include files are written before the page loads. They carry the
						// menu rows, content height plus 1, display width in dip, titles, and the
						// registration, store and geofence flags.
						XCOJavascript xi = new XCOJavascript();
						xi.createJavascriptIAPValuesIncludeFile(htmlPage, settings, appState.geofenceState);
						xi.createJavascriptMenuIncludeFile(appState.currentMenuItems, this, htmlPage, contentHeightDip + 1, width, menuSubTitle, menuTitle, systemSettings.isRegistered,
								systemSettings.hasActiveStore, appState.geofenceState);

						String filePath = htmlFilePath;

						htmlView.loadUrl("file://" + filePath);
					}
					catch (Exception e1)
					{
					}
				}

				// Carousel Layout
				if (menuFormat == 6)
				{
					// create a container layout
					RelativeLayout contentLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.carouselmenu, middleLinearLayout, false);
					// Format 6 places the inflated carousel container 20 dip below the top at the
					// full content height.
					middleLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenDims.dp2px(contentHeightDip));
					layoutParams.gravity = Gravity.CENTER;
					layoutParams.setMargins(0, ScreenDims.dp2px(20), 0, 0);
					middleLinearLayout.addView(contentLayout, layoutParams);

					// Looked up after the container is added, so the pager inside the inflated
					// layout can be found.
					carouselPager = (ViewPager) findViewById(R.id.viewPager);
					carouselPager.setBackgroundColor(Color.TRANSPARENT);
					// The negative 60 dip margin pulls neighbouring pages into view. Keeping five
					// pages off screen keeps them loaded while swiping.
					carouselPager.setPageMargin(ScreenDims.dp2px(-60));
					carouselPager.setOffscreenPageLimit(5);

					CarouselPagerAdapter carouselPagerAdapter = new CarouselPagerAdapter(this, getSupportFragmentManager(), settings);
					carouselPagerAdapter.setItems(appState.currentMenuItems);
					// Items are 70 percent of the display width, capped at 300 dip; for example,
					// 360 gives 252, and 480 gives 336, which is cut to 300.
					int itemWidthDip = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP * 7 / 10;
					if (itemWidthDip > 300)
					{
						itemWidthDip = 300;
					}
					carouselPagerAdapter.setWidthDp(itemWidthDip);
					carouselPagerAdapter.initCarousel(contentLayout, contentHeightDip);

					carouselPager.setAdapter(carouselPagerAdapter);
					// The adapter also receives page changes as the listener.
					carouselPager.setOnPageChangeListener(carouselPagerAdapter);
				}

				// Load the secondary image as the foreground overlay
				if (menuFormat == 2)
				{
					// Format 2 loads the secondary logo with differentBg false, so it becomes the
					// foreground overlay.
					loadBackgroundImage(secondaryImagePath, bannerAllowed, false, false);
				}

				// With RefreshOnView set, the format 4 page is reloaded 400 ms after it starts
				// loading.
				if (htmlView != null && (options != null && options.getBooleanValue("RefreshOnView")))
				{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						// Executed on UI Thread
						{
							// htmlView is checked again because onDestroy may have cleared it
							// during the delay.
							if (htmlView != null)
							{
								htmlView.reload();
								htmlView.invalidate();
							}
						}
					}, 400);
				}
			}
		}

		applyTransparentNavBar();

		Handler checkForNotificationHandler = new Handler();
		// The notification check runs one second after every load, including loads that found no
		// rows.
		checkForNotificationHandler.postDelayed(notificationCheckTask, 1000);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{
	}/* Part of DrawerListener */

	/**
	 * loadBackgroundImage
	 * description: loads a target image as the background
	 *
	 * @param filename           - fully qualified file path
	 * @param backgroundAllowed  -- True when a banner is shown
	 * @param differentBg        -- computes the flick thru scale factors and uses the image as the middle layout background
	 * @param backgroundReplaced -- hides the title and subtitle layouts
	 */
	public void loadBackgroundImage(String filename, boolean backgroundAllowed, boolean differentBg, boolean backgroundReplaced)
	{
		// A null filename does nothing.
		if (filename != null)
		{
			// With nav bar mode 1 or 2, the flick-through background is shown as is in
			// middleBackgroundImage, and scaleX and scaleY are computed from the image bounds.
			if (((navBarMode == 2) || (navBarMode == 1)) && differentBg)
			{
				// Shows the file unscaled in the middle background image view.
				String bgCustom = filename;
				Drawable draw = Drawable.createFromPath(bgCustom);
				middleBackgroundImage.setImageDrawable(draw);
				middleBackgroundImage.setVisibility(View.VISIBLE);
				// Decodes only the bounds, so no pixel memory is allocated to read the size.
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filename, bounds);
				float pageHeightDip = ScreenDims.getPageContentHeightDIP(suppressSubtitleLine, backgroundAllowed, true);
				// For example, a 360 dip display gives 1.125. A 640 by 1136 image counts as 568
				// high, and a 520 dip page then gives a scaleY of about 0.915.
				scaleX = (float) ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 320;
				scaleY = pageHeightDip / ((bounds.outWidth == 640) ? bounds.outHeight / 2 : bounds.outHeight);
			}
			else
			{
				try
				{
					// Load and scale the image
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 1 keeps full resolution, and RGB_565 halves memory against
					// ARGB_8888.
					options.inSampleSize = 1;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					backgroundImage = BitmapFactory.decodeFile(filename, options);
					int heightImage = backgroundImage.getHeight();
					int widthImage = backgroundImage.getWidth();
					int pageContentHeightDip = ScreenDims.getPageContentHeightDIP(suppressSubtitleLine, backgroundAllowed, true);

					final float availableDisplayHeightDip = pageContentHeightDip;
					float availableDisplayWidthDip = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;

					if (differentBg)
					{
						// Calculate scalex and scaley for doFlickThru
						// These are used to show the rest of the content
						scaleX = availableDisplayWidthDip / 320;

						// Use half the height for double resolution images
						scaleY = availableDisplayHeightDip / ((widthImage == 640) ? heightImage / 2 : heightImage);
					}

					// To calculate
					float scaleHeight = availableDisplayHeightDip / heightImage;
					// Width and height are scaled separately, so the image is stretched to the
					// page; for example, 640 by 1136 onto 360 by 520 dip gives 0.5625 and about
					// 0.458.
					float scaleWidth = availableDisplayWidthDip / widthImage;

					// CREATE MATRIX FOR PROPORTION SCALING
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);

					// CREATE NEW BITMAP
					overlayBitmap = Bitmap.createBitmap(backgroundImage, 0, 0, widthImage, heightImage, matrix, true);

					// We can replace the contents of the background
					if (differentBg)
					{
						// Hide the title and subtitle layouts
						if (backgroundReplaced)
						{
							// With a replaced background the title and subtitle rows are removed
							// from the layout, not just hidden.
							titleLayout.setVisibility(View.GONE);
							subtitleLayout.setVisibility(View.GONE);
						}

						// Takes the top-left part of the scaled image, one display width by one
						// page height in dip, as the middle background.
						backgroundBitmap = Bitmap.createBitmap(overlayBitmap, 0, 0, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, pageContentHeightDip);
						BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), backgroundBitmap);

						middleLinearLayout.setBackground(imageDrawable);

						////  Overlay button  ////
						if (appState.showOverlayButton) // This is a flag to check if a button is available
						{
							// When setupProgramButton reports an overlay, the button is added 90
							// by 35 dip at the top right of the page frame.
							Button program_overlayButton = new Button(this);
							boolean hasOverlay = setupProgramButton(program_overlayButton);
							if (hasOverlay)
							{
								FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenDims.dp2px(90), ScreenDims.dp2px(35));
								lp.gravity = Gravity.RIGHT | Gravity.TOP;
								pageFrameLayout.addView(program_overlayButton, lp);
							}
						} // ** END OF OVERLAY BUTTON ** //
					}
					else
					{
						// Use the overlay
						foregroundBitmap = Bitmap.createScaledBitmap(overlayBitmap, ScreenDims.DEVICE_DISPLAY_WIDTH_DIP, pageContentHeightDip, false);
						// The scaled copy is cleared to transparent, and the overlay is drawn at
						// its origin. The foreground therefore holds the overlay over a
						// transparent area.
						foregroundBitmap.eraseColor(Color.TRANSPARENT);
						Canvas canvasMenuItem = new Canvas(foregroundBitmap); // Assign the canvas for the combined image here
						canvasMenuItem.drawBitmap(overlayBitmap, 0, 0, null);

						BitmapDrawable imageDrawable2 = new BitmapDrawable(getResources(), foregroundBitmap);

						// Load in the Foreground image
						ImageView foregroundImg = (ImageView) findViewById(R.id.ImageMenu_ForegroundImage);
						foregroundImg.setVisibility(View.VISIBLE);

						// Bottom padding keeps the foreground above the tab bar, plus the banner
						// height when a banner is allowed.
						int padHeightPx = ScreenDims.TAB_HEIGHT_PX;
						padHeightPx += (backgroundAllowed) ? ScreenDims.BANNER_HEIGHT_PX : 0;

						foregroundImg.setPadding(0, 0, 0, padHeightPx);
						foregroundImg.setImageDrawable(imageDrawable2);
						pageLinearLayout.setGravity(Gravity.TOP);
						pageLinearLayout.setVisibility(View.VISIBLE);
					} // end use overlay
				}
				catch (Exception e2)
				{
					// Any decode or layout failure is logged, and whatever state was set before
					// the failure stays.
					Log.e(LOG_TAG, "Exception =" + e2.getMessage());
				}
			}
		}
		else
		{
		}
	}

	/**
	 * Only a true flag closes the left drawer and shows the tab bar again; false leaves the drawer
	 * as it is.
	 */
	public void closeSlideOutMenu(boolean isBackButtonPressed)
	{
		if (isBackButtonPressed)
		{
			// back button pressed in, close drawer and reset the sync
			drawerLayout.closeDrawer(Gravity.LEFT);
			syncManager.showTabBar();
		}
	}

	/**
	 * Empty hook that runs before a row is selected.
	 */
	public void onLayoutModeChanged(boolean isBackButtonPressed)
	{
	}

	// The menu list adapter calls these names around a row tap.
	public void beforeMenuItemSelected(boolean slideOutMode)
	{
		onLayoutModeChanged(slideOutMode);
	}

	public void afterMenuItemSelected(boolean slideOutMode)
	{
		// Passes the slide-out flag on, so a row picked from the drawer also closes the drawer.
		closeSlideOutMenu(slideOutMode);
	}

	/**
	 * After this reset, the next loadTabMenu treats the screen as a root menu.
	 */
	public void onSourceReady()
	{
		// Reset The Parent Menu State
		resetParentMenuState();
	}

	/**
	 * While a macro is active, runs the macro's current menu item id after 100 ms; an id of 0 does
	 * nothing. onCreate also calls this, so an active macro's item runs when a screen is created.
	 */
	public void onPlaybackStopped()
	{
		Macro macro = Macro.getInstance();
		if (macro.isMacroActive())
		{
			Handler handlerTask = new Handler();
			handlerTask.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					long menuItemId = Macro.getInstance().getMenuItemID();

					Log.e(LOG_TAG, "Macro execute menu Item ID:" + menuItemId);
					if (menuItemId != 0)
					{
						TransactionItem item = new GpMenuItem(menuItemId);
						titleText = activityName;
						executeMenuItem(item, previousTitle, syncManager.selectedIndex, canSkipLoad, false, null);
					}
				}
			}, 100);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// These fields are assigned before super.onCreate runs, so any read of them during the
		// base setup sees these values.
		backgroundType = 0;
		refreshEnabled = true;
		Log.e(LOG_TAG, "Set enable content refresh");
		// The root tab menu (the one with the header) shows the pending notifications.
		if (hasHeader)
			showNotificationChecks = true;

		try
		{
			// A failing base setup is logged and the activity is finished, but the code below
			// still runs.
			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "BaseTabOrSubMenu exception will exit. Exception:" + e.getLocalizedMessage());
			e.printStackTrace();
			finish();
		}

		Log.i(LOG_TAG, "Show Tab Menu:" + hasHeader);
		// With showBanner false and a non-zero settings.minTime, the screen counts as a root tab
		// and gets the slide-out drawer.
		if (showBanner == false)
		{
			// this is the slideout menu
			if (settings.minTime != 0)
			{
				isRootTab = true;
			}
		}
		if (isRootTab)
		{
			this.initSlideOutMenu();
		}
		Log.i(LOG_TAG, "has slide out menu:" + isRootTab);
		onPlaybackStopped();

	}

	@Override
	protected void onDestroy()
	{

		// Clears the web view reference so a pending refresh skips it, then recycles the three
		// bitmaps this class created.
		htmlView = null;// Remove view reference
		BitmapHelper.recycle(scaledImageBitmap);
		BitmapHelper.recycle(backgroundBitmap);
		BitmapHelper.recycle(foregroundBitmap);

		super.onDestroy();
	}

	// Part of DrawerListener
	@Override
	public void onDrawerClosed(View drawerView)
	{ // Part of DrawerListener
		// Collapses the drawer's groups and shows the tab bar hidden by the drawer button.
		slideOutAdapter.collapseAll();
		TabBarController.getInstance().showTabBar();
	}

	// Part of DrawerListener
	@Override
	public void onDrawerOpened(View drawerView)
	{
	}

	@Override
	public void xcoHTMLCommandExecute(XCOHTMLCommand xcoCommand)
	{
		Log.i(LOG_TAG, "XCO Command received");
		// Both commands take the item id from longValue. The item runs with menuKey and
		// currentTabIndex from the last loadTabMenu, and any other command name is ignored.
		if (xcoCommand.command.equalsIgnoreCase("execMenuItemByKey") || xcoCommand.command.equalsIgnoreCase("execMenuItemByID"))
		{
			TransactionItem menuItem = new GpMenuItem(xcoCommand.longValue);
			Log.i(LOG_TAG, "Execute menu itemID:" + xcoCommand.longValue + " " + menuItem.targetTitle);
			// send and execute
			executeMenuItem(menuItem, menuKey, currentTabIndex, canSkipLoad, false, null);
		}
		else if (xcoCommand.command.equalsIgnoreCase("selectAndShowObjectByPublicRef"))
		{
			// strValue carries the public reference of the object to find and show.
			XCOHTMLCommand.findAndStartActivityObject(this, xcoCommand.strValue);
		}
		else if (xcoCommand.command.equalsIgnoreCase("enableIBNotifCat"))
		{
			// The category toggles act on the format 4 page in htmlView.
			XCOHTMLCommand.enableIBNotifCat(htmlView, xcoCommand.strValue);
		}
		else if (xcoCommand.command.equalsIgnoreCase("disableIBNotifCat"))
		{
			XCOHTMLCommand.disableIBNotifCat(htmlView, xcoCommand.strValue);
		}
	}
}
