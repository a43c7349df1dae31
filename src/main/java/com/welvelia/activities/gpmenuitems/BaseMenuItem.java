/*
 * Serves as the base activity for menu-item pages: it builds the shared page chrome, opens the
 * page a tapped menu item calls for, and runs background checks while the page lives. onCreate
 * locks the drawer and overlays a location image. It then builds the tab bar through the shared
 * TabBarController and applies a background image chosen by backgroundType, whose source
 * loadMenuItemData can switch. executeMenuItem maps item type numbers to target activities,
 * passing the item's fields as intent extras and reading or writing Session state for program and
 * tour choices. Optional notification checks chain into subscription-expiry checks on main-thread
 * handlers, a beacon service is bound between onStart and onStop, and onDestroy cancels the
 * handlers and recycles the bitmaps the class holds.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvelia.activities.common.AutoResizeTextView;
import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.controls.PdfOpener;
import com.welvelia.activities.controls.ShowWebView;
import com.welvelia.activities.controls.XCOMediaPlayer;
import com.welvelia.activities.gpmenuitems.zipscene.ZSAppFeedbackMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSChangePasswordMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSEditProfileMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSHomePageMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSNewPhoneNumber1SendVerificationMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSShowMenuMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.ZSSignOutMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.storelocator.ZSStoreLocatorMenuItem;
import com.welvelia.activities.gpmenuitems.zipscene.transhistory.ZSTransactionHistoryMenuItem;
import com.welvelia.activities.live.NotificationDialog;
import com.welvelia.activities.live.NotificationQueue;
import com.welvelia.activities.mza.ObjectListByLocationsNearby;
import com.welvelia.activities.mza.ObjectListByObjectTag;
import com.welvelia.activities.mza.ObjectListByTourID;
import com.welvelia.activities.mza.TagListActivity;
import com.welvelia.activities.mza.TourByAdHocObjectList;
import com.welvelia.activities.mza.TourByArtist;
import com.welvelia.activities.mza.TourByPresetTourTag;
import com.welvelia.activities.mza.TourGuide;
import com.welvelia.assets.BitmapHelper;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.beacon.XCOBeaconService;
import com.welvelia.billing.iab.IabExpiryChecker;
import com.welvelia.billing.iab.IabSubscription;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.EventKeys;
import com.welvelia.model.PanelRow;
import com.welvelia.model.Session;
import com.welvelia.model.StatusInfo;
import com.welvelia.model.TourSettings;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.BeaconNotification;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.tables.ProgramTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.database.tables.TourDao;
import com.welvelia.edgellhtf.R;
import com.welvelia.location.LocationHelper;
import com.welvelia.utilities.LocationTracker;

import java.util.HashMap;
import java.util.Vector;

/**
 * Subclasses shape each page through the protected flags tabBarEnabled, hasHeader, backgroundType
 * and showNotificationChecks. onCreate reads all of them, so any change has to happen before
 * onCreate reaches the line that uses it.
 */
public class BaseMenuItem extends Base
{
	/**
	 * Static counter shared by every instance: onCreate raises it and onDestroy lowers it, so it
	 * counts pages that have been created and not yet destroyed.
	 */
	public static int instanceCount = 0;
	public static int activityOpenCount = 0;
	/**
	 * Raised each time a type-13 item opens a sub-menu page; nothing in this class lowers it.
	 */
	public static int subMenuOpenCount = 0;

	/**
	 * Set in onServiceConnected and cleared by the unbind in onStop or by a lost connection;
	 * onStop unbinds only while it is true.
	 */
	private boolean beaconBound;
	private XCOBeaconService beaconService;
	/**
	 * Read from the RestartIBeaconDetection extra in onCreate; onStart binds the beacon service
	 * only when it is true.
	 */
	private boolean restartBeaconDetection;

	/**
	 * Carries the notification checks. It is replaced by a new handler each time a check
	 * reschedules, and its queue is cleared in onDestroy.
	 */
	protected Handler delayedHandler;
	/**
	 * Carries the subscription-expiry checks that follow an empty notification queue; its queue is
	 * cleared in onDestroy.
	 */
	private Handler pendingHandler;

	public int tabIndex;
	protected boolean isRootTab;
	protected boolean hasHeader = false;

	public boolean showBanner = false;
	/**
	 * Source bitmap decoded by decodeBackgroundDrawable; it is replaced by the helper's result
	 * after cropping and recycled in onDestroy.
	 */
	protected Bitmap backgroundImage = null;
	protected Bitmap overlayBitmap = null;
	/**
	 * Full-size decode of the footer override image in loadMenuItemDrawable; each call recycles
	 * the previous decode before making a new one.
	 */
	protected Bitmap imageBitmap = null;

	/**
	 * Within this class, the three cached bitmaps are only recycled in onDestroy.
	 */
	private Bitmap cachedBitmapA = null;
	private Bitmap cachedBitmapB = null;
	private Bitmap cachedBitmapC = null;

	protected boolean canSkipLoad = false;

	protected AppConfig menuItemData = null;
	/**
	 * Selects the image source in applyBackgroundType. Type 3 has no case of its own there, so it
	 * takes the default branch, the settings description. loadMenuItemData switches this to 6 when
	 * the item carries its own background file.
	 */
	protected int backgroundType = 3;
	/**
	 * The item's own background file. When it is set, types 1, 2 and 6 use it in place of the
	 * settings description.
	 */
	protected String backgroundImagePath = null;

	public String headerText = "";
	public String titleText;

	public int displayMode = 1;

	public String previousTitle, previousSubtitle;
	public long lastUpdateTime;
	/**
	 * Taken from the NotificationID extra. getLong yields 0 when the extra is absent, and only
	 * positive values are acted on.
	 */
	private long notificationId = 0;
	private String notificationType = null;
	/**
	 * When true, onCreate starts the notification check chain, and loadMenuItemData may take
	 * banner settings from the selected tab.
	 */
	protected boolean showNotificationChecks = false;

	
    /**
     * Overlay added on top of the activity content; it holds only the location image.
     */
    private RelativeLayout contentLayout;
	public  RelativeLayout headerLayout;
	public ProgressDialog progressDialog2;
	protected DrawerLayout drawerLayout;
	/**
	 * Shared instance from TabBarController.getInstance, assigned in onCreate. Type-13 items read
	 * its selectedIndex, so it must be set before executeMenuItem runs.
	 */
	protected TabBarController tabBarController;
	/**
	 * Read in onCreate. When false, no tab bar or header layout is built, and onResume leaves the
	 * controller alone.
	 */
	protected boolean tabBarEnabled = true;
	private RelativeLayout.LayoutParams locationImageParams;
	/**
	 * Cropped result of decodeBackgroundDrawable, recycled in onDestroy.
	 */
	private Bitmap backgroundBitmap;
	/**
	 * Screen-fitted copy made by loadMenuItemDrawable, recycled in onDestroy.
	 */
	private Bitmap scaledBitmap;

	/**
	 * Locks the base drawer closed so a swipe cannot open it. The inflated layout must hold
	 * baseDrawerLayout, or findViewById returns null and the lock call throws.
	 */
	private void onSourceReady()
	{
		this.drawerLayout = (DrawerLayout) findViewById(R.id.baseDrawerLayout);

		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}


	/**
	 * Returns the item's footer override image scaled to fit the screen, or null when there is no
	 * override or the asset loader finds no file for it. The smaller of the two screen-to-image
	 * ratios is used so both sides fit. Example: a 540x480 image on a 1080x1920 screen gives
	 * ratios 4.0 for height and 2.0 for width, so the scale is 2.0 and the result is 1080x960.
	 */
	public Drawable loadMenuItemDrawable(AppConfig featureData)
	{
		Drawable background = null;
		String backGroundImage = null;

		if (featureData.footerOverride != null)
		{
			ImageAssetLoader al = new ImageAssetLoader(this);
			backGroundImage = al.getFile(featureData.footerOverride);
		}

		if (backGroundImage != null)
		{
			// The previous decode is recycled first, so repeated calls keep only one full-size
			// copy of the file.
			imageBitmap = BitmapHelper.recycle(imageBitmap);
			imageBitmap = BitmapHelper.decodeFile(backGroundImage);

			int imageHeight = imageBitmap.getHeight();
			int imageWidth = imageBitmap.getWidth();
			float screenHeight = ScreenDims.DEVICE_DISPLAY_HEIGHT_PX;
			float screenWidth = ScreenDims.DEVICE_DISPLAY_WIDTH_PX;
			// Because screenWidth and screenHeight are floats, the division is done in floating
			// point. An image smaller than the screen is therefore scaled up and a larger one
			// scaled down.
			float scale = (screenHeight / (float) imageHeight) > (screenWidth / (float) imageWidth) ? (screenWidth / imageWidth) : (screenHeight / imageHeight);

			// The int casts round the scaled sizes down, so neither side grows past the computed
			// fit.
			imageHeight = (int) (imageHeight * scale);
			imageWidth = (int) (imageWidth * scale);
			scaledBitmap = null;
			scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, imageWidth, imageHeight, true);
			background = new BitmapDrawable(this.getResources(), scaledBitmap);
		}

		return background;
	}

	/**
	 * Only logs the tapped position; the section, row id and record are not used here.
	 */
	public void onTableRowTapped(int position, int section, int rowId, UploadRecord record)
	{
		Log.i(BaseMenuItem.class.getSimpleName(), "Table row with position:" + position + "tapped");
	}

	

	/**
	 * Picks an image name by background type, resolves it to a local file, and shows it either as
	 * the background of the given layout or in the middle background image. Type 0, or a name the
	 * loader cannot resolve, ends with a plain white frame. With a layout, the image is cropped to
	 * the display width and to desiredHeightDp converted to pixels.
	 */
	public void applyBackgroundType(int backgroundType, RelativeLayout layout, int desiredHeightDp)
	{
		String imagePath = null;
		// The frame is first reset to full display height and made transparent, so only the
		// no-image branch leaves it white.
		pageFrameLayout.setMinimumHeight(ScreenDims.DEVICE_DISPLAY_HEIGHT_PX);
		pageFrameLayout.setBackgroundColor(Color.TRANSPARENT);
		pageFrameLayout.setVisibility(View.VISIBLE);
		String backgroundImageName = null;

		switch (backgroundType)
		{
		case 0:
			backgroundImageName = null;
			break;
		case 1:
		case 2:
		case 6:
			// Types 1, 2 and 6 prefer the item's own background file, which loadMenuItemData
			// copies in. Without one, they fall back to the same description lookup as the default
			// branch.
			backgroundImageName = backgroundImagePath != null ? backgroundImagePath : settings.resolveDescription(menuItemData);
			break;
		case 4:
			backgroundImageName = settings.resolveFallbackLabel(menuItemData);
			break;
		case 5:
			backgroundImageName = settings.resolveSubtitle(menuItemData);
			break;
		default:
			backgroundImageName = settings.resolveDescription(menuItemData);
			break;
		}

		if (backgroundImageName != null)
		{
			ImageAssetLoader al = new ImageAssetLoader(this);
			imagePath = al.getFile(backgroundImageName);
		}

		Log.d(BaseMenuItem.class.getSimpleName(), "BaseMenuItem Background Type:" + backgroundType + " ImagePath:" + imagePath);

		if (imagePath == null)
		{
			pageFrameLayout.setBackgroundColor(Color.WHITE);
			middleBackgroundImage.setVisibility(View.GONE);
		}
		else
		{
			// Any failure while decoding or applying the image is swallowed. The frame then stays
			// transparent with whatever visibility was already set.
			try
			{
				if (layout != null)
				{
					layout.setVisibility(View.VISIBLE);
					middleBackgroundImage.setVisibility(View.GONE);
					// The layout takes the image, and the middle image is hidden so the two do not
					// both show.
					layout.setBackground(decodeBackgroundDrawable(imagePath, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(desiredHeightDp)));
				}
				else
				{

					middleBackgroundImage.setVisibility(View.VISIBLE);
					// Without a layout, the file is shown at its own size through the middle
					// image. createFromPath returns null for an unreadable file, which clears the
					// image.
					Drawable d = (Drawable) Drawable.createFromPath(imagePath);
					middleBackgroundImage.setImageDrawable(d);
				}
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Styles the program button and wires its tap according to the mode returned by
	 * MiscFormatter.setSelectProgramBtnText, which also sets the text. It returns true only for
	 * mode 1 when the selected program differs from the parent program. Mode 2 wires a listener
	 * but still returns false, and any other mode wires nothing.
	 */
	public boolean setupProgramButton(Button button)
	{
		boolean setupProgramsBtn = false;
		button.setBackgroundResource(R.drawable.programsbtn);
		button.setTextColor(Color.WHITE);
		MiscFormatter mf = new MiscFormatter();
		int iVal = mf.setSelectProgramBtnText(button);
		Session s = Session.getInstance();

		switch (iVal)
		{
		case 1:
			// Mode 1 while already on the parent program gets no listener and returns false, so
			// the caller does not add the button.
			if (s.selectedProgramId != s.parentProgramId)
			{
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Session s = Session.getInstance();
						// Switches the session back to the parent program and reloads its program
						// row. It also stores the parent as the start-up program in system row 1,
						// so later launches begin there.
						s.setProgramId(s.parentProgramId);
						String sql = "SELECT * FROM CM_PROGRAM where programID =" + Session.getInstance().parentProgramId;
						ProgramTable programTable = new ProgramTable();
						programTable.resetList().loadByName(sql);
						String value = "StartUpProgramID=" + Session.getInstance().parentProgramId;

						TableGateway.updateTable("XCO_SYSTEM", value, " WHERE SystemID=1");
						// The restart flag and a fresh TabMenu with ShowTabMenu rebuild the tabs
						// for the parent program once this page has closed.
						DeviceInfo.restartRequired = true;
						finish();
						Intent myIntent = new Intent(BaseMenuItem.this, TabMenu.class);
						myIntent.putExtra("ShowTabMenu", true);
						startActivity(myIntent);
					}
				});
				setupProgramsBtn = true;
			}
			break;

		case 2:

			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{

					// Mode 2 slides the program list page up over this one and leaves this page in
					// the back stack.
					Intent lIntent = new Intent(BaseMenuItem.this, SelectProgramFromListMenuItem.class);
					startActivity(lIntent);
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				}
			});
			break;

		}

		return setupProgramsBtn;
	}

	/**
	 * Shows the banner through the base class. When the app state asks for buttons, it fills the
	 * title bar with an invisible placeholder, the title view and possibly the program button; it
	 * then sets the title and subtitle. The subtitle line is hidden when suppressSubtitleLine is
	 * set; otherwise a null subtitle is shown as empty text.
	 */
	public void addHeaderButtons(int context, String title, String subtitle, boolean showBanner, long bannerId, boolean showSettingsButton, boolean showHelpButton)
	{
		super.showBannerIfAvailable(showBanner, bannerId);

			if (appState.showButtons)
			{
				Button homeButton = new Button(this);
				// INVISIBLE, unlike GONE, keeps the 80x40 dp space in the layout, so the title
				// sits as if a button were there.
				homeButton.setVisibility(View.INVISIBLE);

				titleLayout.addView(homeButton, new ViewGroup.LayoutParams(ScreenDims.dp2px(80), ScreenDims.dp2px(40)));

				AutoResizeTextView mtitle = new AutoResizeTextView(this);
				mtitle.setTextColor(accentColor);
				
				// The 60 dp left margin shifts the title within the centred title bar.
				final int TOP_BAR_TITLE_LF_MARGIN_PX = ScreenDims.dp2px(60);
				titleLayout.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams p = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(TOP_BAR_TITLE_LF_MARGIN_PX, 0,0,0);
				 titleLayout.addView(mtitle,p);
				 
				final Button select = new Button(this);
				select.setPadding(ScreenDims.dp2px(5),0,ScreenDims.dp2px(5),0);
				select.setText(R.string.txtBegin);
				select.setTextColor(0xFFFFFFFF);
				select.setVisibility(View.VISIBLE);
				select.setGravity(Gravity.CENTER);
				// The button is added only when setupProgramButton reports a wired program switch,
				// and it is pinned to the right edge at 90x35 dp.
				if(this.setupProgramButton(select))
				{
					select.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenDims.dp2px(90), ScreenDims.dp2px(35));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					titleLayout.addView(select, params);
				}
			}

		this.setTitle2(title);

		if (suppressSubtitleLine)
			subtitleLayout.setVisibility(View.GONE);
		else
		{
			subtitleLayout.setVisibility(View.VISIBLE);
			if (subtitle == null)
				subtitle = "";
			setSubtitle(subtitle);

		}
	}

	/**
	 * Copies an item's display options into this page. A background image of the item switches the
	 * background to type 6, so that image wins over the settings description.
	 */
	protected void loadMenuItemData(TransactionItem item)
	{
		bannerAllowed = item.showBanner;
		bannerId = item.bannerId;
		suppressTitleSubtitle = item.suppressTitleSubtitleText;
		suppressSubtitleLine = item.suppressSubtitleLine;
		customTitleBackgroundFile = item.customTitleBackgroundImageFn;
		backgroundImagePath = item.backgroundImageFn;
		if (backgroundImagePath != null) backgroundType = 6;

		// The analytics screen name becomes the page name, which the notification check also
		// writes to the log.
		pageName = item.googleAnalyticsScreenName;

		// When notification checks are on and the item has no banner, the banner settings come
		// from the selected tab's panel row. The selected index must be a valid index into
		// tabs.
		if (showNotificationChecks && !bannerAllowed)
		{
			// This local shadows the tabIndex field, so the field is not updated here.
			int tabIndex = TabBarController.getInstance().selectedIndex;
			PanelRow row = appState.tabs.elementAt(tabIndex);
			// The row's visible flag becomes bannerAllowed, and its updated value becomes the
			// banner id.
			bannerAllowed = row.visible;
			bannerId = row.updated;
		}
	}


	



	/**
	 * Records a view event for the item, then dispatches on item.type, mostly by starting a target
	 * activity with the item id and previous heading as extras. When singleItem is true, most
	 * branches replace this page: they finish it and start the target without the slide animation,
	 * using either NEW_TASK plus CLEAR_TOP or NO_ANIMATION flags. Only type 13 passes fromSlideOut
	 * on, and only types 32, 33 and 60 pass bundle on. A type with no case, such as 56 or 73, does
	 * nothing beyond the recorded view.
	 */
	public void executeMenuItem(TransactionItem item, String prevHeading, int tabIndex, boolean fromSlideOut, boolean singleItem, HashMap<String, String> bundle)
	{
		Session s = Session.getInstance();
		Log.i(BaseMenuItem.class.getSimpleName(), "exec MenuItem:" + item.targetTitle + " ID:" + item.gpMenuItemId + " Type:" + item.type);

		// The view is saved before dispatch, so it is recorded even for types that do nothing or
		// only show the under-construction toast.
		CustomerResponseStore.saveResponseNotSent(EventKeys.GPMI_VIEW_KEY, Long.toString(item.gpMenuItemId));
		Intent myIntent;

		switch (item.type)
		{
		case 1:
			PromoMenuItem.startPromoIfAvailable(this, item, prevHeading);
			break;
		case 2:
			SurveyMenuItem.startSurvey(this, item, prevHeading);
			break;
		case 3:
			showUnderConstruction();
			break;
		case 4:
			// A zero guide id shows nothing.
			if (item.guideId != 0) MenuItemNavigator.showGuide(this, item.guideId, item, 1);
			break;

		case 5:
			MenuItemNavigator.openMenuItemLink(this, item, 1);
			break;
		case 6:
			myIntent = new Intent(this, SendEmailMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("Subject", item.tag);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 7:
			GetEmailAddressMenuItem.launchIntroPage(this, item, prevHeading, singleItem);
			break;
		case 8:
			myIntent = new Intent(this, HTMLPageMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			// With CLEAR_TOP, an HTMLPageMenuItem already in the task is reused with the pages
			// above it closed, instead of a new copy being stacked. The push-up animation then
			// replaces the sideways slide.
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("GuideID", item.guideId);
			// Both image extras carry the same item file.
			myIntent.putExtra("UpperImageFN", item.backgroundImageFn);
			myIntent.putExtra("BackgroundImageFN", item.backgroundImageFn);
			startActivity(myIntent);
			if (singleItem)
				overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
			else
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;

		case 9:
			// The progress dialog appears at once, and the roster page starts 500 ms later on a
			// new main-thread handler. PlayerRosterLauncher dismisses the dialog once it has
			// started the page.
			showProgressDialog(null);
			PlayerRosterLauncher launcher = new PlayerRosterLauncher(prevHeading, item.gpMenuItemId);
			new Handler().postDelayed(launcher, 500);
			break;

		case 10:
			myIntent = new Intent(this, ShowWebView.class);
			myIntent.putExtra("WebContent", item.url);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 11:
			showUnderConstruction();
			break;
		case 12:
			myIntent = new Intent();

			if (item.url != null)
			{
				myIntent.setClass(getApplicationContext(), XCOMediaPlayer.class);
				myIntent.putExtra("StreamURL", item.url);
				// startSlideShow decides the media type here: true plays the stream as audio,
				// false as a movie.
				myIntent.putExtra("MediaType", item.startSlideShow ? "audio" : "movie");
				myIntent.putExtra("BackgroundImageFN", item.backgroundImageFn);
				startActivity(myIntent);
			}
			else
				Log.e(BaseMenuItem.class.getSimpleName(), "Media stream does not have a URL");
			break;

		case 13:
			// Type 13 always finishes this page before opening the sub-menu, so going back from
			// the sub-menu does not return here; the counter records each opening.
			subMenuOpenCount++;
			this.finish();
			myIntent = new Intent(this, SubMenuMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			// Reads selectedIndex from the controller assigned in onCreate.
			myIntent.putExtra("TabID", tabBarController.selectedIndex);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("PreviousSubtitle", previousSubtitle);
			myIntent.putExtra("IsSlideOutMenuMenuItem", fromSlideOut);

			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 14:
			myIntent = new Intent(this, POIMapMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("TargetTitle", item.targetTitle);
			myIntent.putExtra("TargetDescription", item.targetDescription);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("CustomTitleBackgroundImageFN", item.customTitleBackgroundImageFn);
			myIntent.putExtra("SuppressTitleSubtitleText", item.suppressTitleSubtitleText);
			myIntent.putExtra("Latitude", item.latitude);
			myIntent.putExtra("Longitude", item.longitude);
			myIntent.putExtra("MapSpan", item.mapSpan);
			myIntent.putExtra("List", item.list);
			myIntent.putExtra("HomePinImageFN", item.backgroundImageFn);
			myIntent.putExtra("GAScreenName", item.googleAnalyticsScreenName);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 15:
			if (item.audioId != 0) this.openAudio(item.audioId, item.backgroundImageFn);
			break;
		case 16:
			if (item.movieId != 0)
				this.openMovie(item.movieId);
			break;
		case 17:
			myIntent = new Intent(this, SendTextMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 18:
			GetSeatMenuItem.launchSeatPage(this, item, prevHeading);
			break;
		case 19:
			// A true pinned setting opens SettingsRentalManagementMenuItem instead of
			// SettingsMenuItem; the extras are the same for both.
			if (settings.pinned)
				myIntent = new Intent(BaseMenuItem.this, SettingsRentalManagementMenuItem.class);
			else
				myIntent = new Intent(BaseMenuItem.this, SettingsMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			break;
		case 20:
		case 47:
		case 53:
			// Sharing is switched off in the session before the photo page opens, for all three
			// types that share this branch.
			s.shareEnabled = false;
			myIntent = new Intent(BaseMenuItem.this, SharePhotoMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("PreviousTitle", prevHeading);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 21:
			myIntent = new Intent(this, TwitterMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			break;
		case 22:
			Intent mapIntent = new Intent(this, WayfindByGoogleMapMenuItem.class);
			mapIntent.putExtra("MenuItemID", item.gpMenuItemId);
			mapIntent.putExtra("PreviousTitle", prevHeading);
			startActivity(mapIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			break;
		case 23:
			showUnderConstruction();
			break;

		case 24:
		case 26:
		case 27:
			myIntent = new Intent(this, SearchXMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			Log.i(BaseMenuItem.class.getSimpleName(), "MenuItemID:" + item.gpMenuItemId);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(myIntent);
			// In the single-item case, this page finishes and the swap runs with no animation at
			// all.
			if (singleItem)
			{
				this.finish();
				this.overridePendingTransition(0, 0);
			}
			else
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 25:
			WayfindByXCOMapMenuItem.launch(this, item, prevHeading, singleItem);
			break;
		case 28:
			showUnderConstruction();
			break;

		case 29:
			openGalleryWithOptions(item.gpMenuItemId, item.targetTitle, item.targetDescription, item.customTitleBackgroundImageFn, item.suppressTitleSubtitleText, item.suppressSubtitleLine, item.startSlideShow,
					item.onlyAllowFlickThru, item.mapSpan, item.googleAnalyticsScreenName);
			break;
		case 30:
			myIntent = new Intent(BaseMenuItem.this, ContestLivePollMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("PreviousTitle", prevHeading);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;

		case 31:
			myIntent = new Intent(this, NoiseMakerMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			break;

		case 32:
		case 33:
			// A URL containing the fixed host string goes to the system VIEW intent, so another
			// app or the browser handles it. Any other URL, or none, loads in HTMLPageMenuItem.
			if (item.url != null && item.url.indexOf("youtube.com") >= 0)
			{
				Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse(item.url));
				startActivity(intent);
			}
			else
			{
				myIntent = new Intent(this, HTMLPageMenuItem.class);
				myIntent.putExtra("MenuItemID", item.gpMenuItemId);
				myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
				if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("PreviousTitle", prevHeading);
				// Extra command parameters travel only on this in-app path.
				if (bundle != null) myIntent.putExtra("OtherCommandParams", bundle);
				startActivity(myIntent);
				if (singleItem)
				{
					this.finish();
					this.overridePendingTransition(0, 0);
				}
				else
					this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
			break;

		case 63:
		case 74:
			myIntent = new Intent(BaseMenuItem.this, CordovaWebViewMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			// Single-item pages start without animation, and this page finishes after the start;
			// otherwise this page stays under the new one.
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
			if (!singleItem)
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else
			{
				this.finish();
			}
			break;

		case 34:
			myIntent = new Intent(BaseMenuItem.this, ActivitiesMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (singleItem)
			{
				// Here finish comes before startActivity, unlike the neighbouring types; both
				// orders leave the target on top with this page gone.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.finish();
			}

			startActivity(myIntent);
			if (!singleItem)
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;

		case 35:

			myIntent = new Intent(BaseMenuItem.this, ShowNotificationsMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);

			if (!singleItem)
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else
			{
				this.finish();
			}
			break;
		case 36:

			// A preset program of 0 lets the user choose. The PromptForAccessCode option selects
			// the access-code page; otherwise the program list page opens, filtered by the item's
			// list as TagFilter. A non-zero preset switches programs directly.
			if (item.presetProgramId == 0)
			{
				Options options = new Options(item.options);
				if (options.getBooleanValue("PromptForAccessCode"))
				{
					myIntent = new Intent(this, SelectProgramByAccessCodeMenuItem.class);
					myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
					if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myIntent.putExtra("MenuItemID", item.gpMenuItemId);
					startActivity(myIntent);
					if (singleItem)
						this.overridePendingTransition(0, 0);
					else
						this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
				else
				{
					myIntent = new Intent(this, SelectProgramFromListMenuItem.class);
					myIntent.putExtra("CameFromGPMenuItem", "1");
					myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
					if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myIntent.putExtra("MenuItemID", item.gpMenuItemId);
					myIntent.putExtra("TagFilter", item.list);
					// The list path finishes this page first, so the page does not stay behind the
					// list; the access-code path keeps it.
					this.finish();
					startActivity(myIntent);
					if (singleItem)
						this.overridePendingTransition(0, 0);
					else
						this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
			}
			else
			{
				// The direct switch follows the same steps as the program button's switch back to
				// the parent, except the start-up program write: set the id, load the program row,
				// flag a restart, and reopen TabMenu.
				s.setProgramId(item.presetProgramId);

				new ProgramTable().resetList().loadById(item.presetProgramId);

				DeviceInfo.restartRequired = true;
				this.finish();
				myIntent = new Intent(this, TabMenu.class);
				myIntent.putExtra("ShowTabMenu", true);
				startActivity(myIntent);
				overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
			}

			break;

		case 37:
			Log.d(BaseMenuItem.class.getSimpleName(), "Launch another app:<" + item.tag + ">");
			// A null tag does nothing, and the two keywords match regardless of case.
			if(item.tag != null)
			{
				if(item.tag.equalsIgnoreCase("SuspendApp"))
				{
					// SuspendApp only brings up the home screen and leaves this task in the
					// background.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
	                startMain.addCategory(Intent.CATEGORY_HOME);
	                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                this.startActivity(startMain);
				}
				else if(item.tag.equalsIgnoreCase("ExitApp"))
				{
					// ExitApp sends TabMenu an EXIT extra with CLEAR_TOP, so a TabMenu already in
					// the task receives it with the pages above it closed.
					Intent intent1 = new Intent(this.getApplicationContext(),TabMenu.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.putExtra("EXIT", true);
					this.startActivity(intent1);
					this.finish();
				}
				else 
				{
					// Any other tag is treated as a package name. An installed package is
					// launched; otherwise a VIEW intent whose URI is built from the tag is
					// started.
					PackageManager manager = this.getPackageManager();
			        Intent i = manager.getLaunchIntentForPackage(item.tag);
			        if(i != null) 
			        {
			            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(i);
			        }
			        else {
			           Intent i2 = new Intent(Intent.ACTION_VIEW);
			           i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			           i2.setData(Uri.parse("market://details?id="+item.tag));
			           startActivity(i2);
			        }
				}
			}
			break;
		case 38:
			myIntent = new Intent(this,BarCodeScannerMenuItem.class);
			myIntent.putExtra("MenuItemID",item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 39:
		case 41:
			 myIntent = new Intent(this, TagListActivity.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
			
		case 40:

			// The query covers only tours linked to the session's valid program id, and the clause
			// added below narrows it to tags containing item.tag, ordered by estimated tour
			// length.
			String sql = "select A.TourID, A.TargetTitle, A.TargetDescription,A.GuideID,A.EstimatedTourLength, A.SuppressTitleSubtitleText, A.SuppressSubtitleLine, A.CustomTitleBackgroundImageFN, A.BackgroundImageFN from CMMZA_TOUR A, CM_PROGRAM_CMMZA_TOUR B where A.TourID = B.TourID and B.ProgramID = " + s.getValidProgramId();

			// Quotes in the tag are doubled so they stay inside the LIKE literal
			String tagSql = " and A.Tags LIKE '%" + String.valueOf(item.tag).replace("'", "''") + "%' order by estimatedTourLength";
			// String.valueOf turns a null tag into the text null, so the pattern then becomes
			// %null%.
			sql = sql + tagSql;

			// The result is then read from s.tours. Exactly one tour opens directly, while a null,
			// empty or longer list goes to TourByPresetTourTag.
			new TourDao().startBatch().loadByKey(sql);

			if (s.tours == null || s.tours.size() != 1)
			{
				Intent intent = new Intent(this, TourByPresetTourTag.class);
				intent.putExtra("PreviousTitle", prevHeading);
				intent.putExtra("MenuItemID", item.gpMenuItemId);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
			else
			{

				// This local shadows the settings field for the rest of the block.
				TourSettings settings = s.tours.get(0);

				// A tour with a guide opens TourGuide; a tour without one lists its objects by
				// tour id.
				if (settings.guideId != 0)
				{
					Intent gotoTourGuide = new Intent(this, TourGuide.class);
					gotoTourGuide.putExtra("GuideTitle", settings.targetTitle);
					gotoTourGuide.putExtra("GuideSubtitle", settings.targetDescription);
					gotoTourGuide.putExtra("TourID", settings.tourId);
					gotoTourGuide.putExtra("GuideID", settings.guideId);
					gotoTourGuide.putExtra("CustomTitleBackgroundImageFN", settings.customTitleBackgroundImageFn);
					gotoTourGuide.putExtra("SuppressTitleSubtitleText", settings.suppressTitleSubtitleText);
					gotoTourGuide.putExtra("SuppressSubtitleLine", settings.suppressSubtitleLine);
					gotoTourGuide.putExtra("BackgroundImageFN", settings.backgroundImageFn);
					startActivity(gotoTourGuide);
					this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
				else
				{
					Intent i = new Intent(getApplicationContext(), ObjectListByTourID.class);
					i.putExtra("TourID", settings.tourId);
					i.putExtra("Title", settings.targetTitle);
					i.putExtra("CustomTitleBackgroundImageFN", settings.customTitleBackgroundImageFn);
					i.putExtra("SuppressTitleSubtitleText", settings.suppressTitleSubtitleText);
					i.putExtra("SuppressSubtitleLine", settings.suppressSubtitleLine);
					i.putExtra("MenuItemStyleString", settings.menuItemStyle);
					i.putExtra("BackgroundImageFN", settings.backgroundImageFn);
					startActivity(i);
					this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				}
			}
			break;

		case 42:
			// This intent variable is declared at switch level and reused by types 51, 52, 57, 58
			// and 60, each of which assigns it before use.
			Intent intent = new Intent(this, ObjectListByObjectTag.class);
			intent.putExtra("ObjectTag", item.tag);
			intent.putExtra("Title", item.tag);
			intent.putExtra("CustomTitleBackgroundImageFN", item.customTitleBackgroundImageFn);
			intent.putExtra("BackgroundImageFN", item.backgroundImageFn);
			intent.putExtra("SuppressTitleSubtitleText", item.suppressTitleSubtitleText);
			intent.putExtra("SuppressSubtitleLine", item.suppressSubtitleLine);
			intent.putExtra("MenuItemStyleString", item.list);
			intent.putExtra("ShowBanner", item.showBanner);
			intent.putExtra("BannerID", item.bannerId);
			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 43:
			Intent tourByArtist = new Intent(this, TourByArtist.class);
			tourByArtist.putExtra("PreviousTitle", prevHeading);
			tourByArtist.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(tourByArtist);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 44:
			Intent targetList = new Intent(this, TourByAdHocObjectList.class);
			targetList.putExtra("PreviousTitle", prevHeading);

			targetList.putExtra("MenuItemID", item.gpMenuItemId);
			targetList.putExtra("CustomTitleBackgroundImageFN", item.customTitleBackgroundImageFn);
			targetList.putExtra("BackgroundImageFN", item.backgroundImageFn);
			targetList.putExtra("SuppressTitleSubtitleText", item.suppressTitleSubtitleText);
			targetList.putExtra("SuppressSubtitleLine", item.suppressSubtitleLine);
			// The style string comes from item.tag and the preset tag from item.list, the reverse
			// of how types 42 and 51 use those two fields.
			targetList.putExtra("MenuItemStyleString", item.tag);
			targetList.putExtra("PresetTag", item.list);
			targetList.putExtra("MenuItemID", item.gpMenuItemId);
			targetList.putExtra("Options", item.options);
			targetList.putExtra("ShowBanner", item.showBanner);
			targetList.putExtra("BannerID", item.bannerId);
			startActivity(targetList);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 45:
			myIntent = new Intent(BaseMenuItem.this, SelectObjectByNumberMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 46:
			// Type 46 needs a file name in backgroundImageFn; without one, nothing happens.
			if (item.backgroundImageFn != null)
			{
				boolean isPDFFileCached = new OtherAssetLoader(this).isCached(item.backgroundImageFn);
				if (!isPDFFileCached)
					showProgressDialog(getResources().getString(R.string.txtLoadingPDF));

				// The opener receives the dialog only when it was shown for an uncached file, and
				// it runs 500 ms later on a main-thread handler.
				PdfOpener launcher2 = new PdfOpener(this, item.backgroundImageFn, !isPDFFileCached ? progressDialog : null);
				new Handler().postDelayed(launcher2, 500);
			}
			break;

		case 48:
			myIntent = new Intent(BaseMenuItem.this, ParticipantsMenuItem.class);
			myIntent.putExtra("PreviousTitle", prevHeading);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem)
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// In the single-item case, this page finishes and the target starts with
				// NO_ANIMATION, and the transition is also overridden with 0, 0.
				this.finish();
			}
			startActivity(myIntent);
			if (!singleItem) this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else this.overridePendingTransition(0, 0);
			break;
		case 49:
			// Opens the item's object through the base class's default detail page.
			super.openObjectDetailDefault(item.objectId);
			break;
		case 50:
			Intent dropDownIntent = new Intent(BaseMenuItem.this, NotRegisteredMenuItem.class);
			dropDownIntent.putExtra("PreviousTitle", prevHeading);
			dropDownIntent.putExtra("MenuItemID", item.gpMenuItemId);
			dropDownIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem)
			{
				dropDownIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.finish();
			}
			startActivity(dropDownIntent);
			if (!singleItem) this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else this.overridePendingTransition(0, 0);
			break;
		case 51:
			LocationTracker locationTracker = new LocationTracker();
			// Nearby objects are synced on this thread before the list page opens, so this call
			// blocks until the sync returns.
			locationTracker.syncNearbyObjects(this);
			intent = new Intent(this, ObjectListByLocationsNearby.class);
			intent.putExtra("Title", item.tag);
			intent.putExtra("ObjectTag", item.tag);
			intent.putExtra("CustomTitleBackgroundImageFN", item.customTitleBackgroundImageFn);
			intent.putExtra("BackgroundImageFN", item.backgroundImageFn);
			intent.putExtra("SuppressTitleSubtitleText", item.suppressTitleSubtitleText);
			intent.putExtra("SuppressSubtitleLine", item.suppressSubtitleLine);
			intent.putExtra("MenuItemStyleString", item.list);
			intent.putExtra("ShowBanner", item.showBanner);
			intent.putExtra("BannerID", item.bannerId);
			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 52:
			// Content type 3 in the capture options opens CortinaCamGallery; any other value opens
			// CortinaCamMenuItem.
			CaptureOptions co = new CaptureOptions(item.list);

			if (co.contentType == 3)
			{
				intent = new Intent(this, CortinaCamGallery.class);
				intent.putExtra("MenuItemID", item.gpMenuItemId);
				intent.putExtra("PreviousTitle", prevHeading);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

			}
			else
			{
				intent = new Intent(this, CortinaCamMenuItem.class);
				intent.putExtra("MenuItemID", item.gpMenuItemId);
				intent.putExtra("PreviousTitle", prevHeading);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
			break;
		case 57:
		case 58:
			intent = new Intent(this, ShowAllMediaItemsMenuItem.class);
			intent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 60:
			intent = new Intent(this, ObjectsExhibitsArtistsMenuItem.class);
			intent.putExtra("PreviousTitle", prevHeading);
			intent.putExtra("MenuItemID", item.gpMenuItemId);
			intent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (bundle != null) intent.putExtra("OtherCommandParams", bundle);

			if (singleItem) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			if (singleItem)
			{
				this.finish();
				this.overridePendingTransition(0, 0);
			}
			else
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 54:
			// This page finishes only when launch reports true.
			if (SearchForStoreMenuItem.launch(this, item, prevHeading)) this.finish();
			break;
		case 55:
			this.openMediaGallery(item.gpMenuItemId, item.targetTitle, item.targetDescription, item.customTitleBackgroundImageFn, item.suppressTitleSubtitleText, item.suppressSubtitleLine, item.options, item.googleAnalyticsScreenName);
			break;
		case 70:
		{
			myIntent = new Intent(this, ZSHomePageMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
			if (!singleItem)
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else
			{
				this.finish();
			}
		}
			break;
		case 64:
			myIntent = new Intent(this, ZSEditProfileMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 65:
			myIntent = new Intent(this, ZSNewPhoneNumber1SendVerificationMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 66:
			myIntent = new Intent(this, ZSChangePasswordMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		case 67:
			myIntent = new Intent(this, ZSTransactionHistoryMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
			if (!singleItem)
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else
			{
				this.finish();
			}
			break;

		case 68:
			myIntent = new Intent(this, ZSSignOutMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			// No transition override here, so the default system animation applies.
			break;
		
		case 72:
		
			{
				myIntent = new Intent(this, ZSShowMenuMenuItem.class);
				myIntent.putExtra("MenuItemID", item.gpMenuItemId);
				myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
				if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				if (!singleItem)
					this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				else
				{
					this.finish();
				}
			}
				break;
		
		case 71:
			myIntent = new Intent(this, ZSStoreLocatorMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			myIntent.putExtra("IsTabWithSingleMenuItem", singleItem);
			if (singleItem) myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
			if (!singleItem)
				this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			else
			{
				this.finish();
			}
			break;
			
		case 75:
			myIntent = new Intent(this, ZSAppFeedbackMenuItem.class);
			myIntent.putExtra("MenuItemID", item.gpMenuItemId);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		// Types without a case are ignored.
		default:
			break;
		}
	}

	/**
	 * Decodes the file at full size in RGB_565, two bytes per pixel with no alpha, and crops it to
	 * the aspect ratio of desiredWidth by desiredHeight, where a zero height means the display
	 * height. The crop cuts the width, centred, or cuts the height, keeping the top rows because
	 * startY is 0. Example for a 1080x540 target, ratio 2.0: a 1000x800 image gives newWidth 1600,
	 * too wide, so the crop is 1000x500 from the top. A 2000x500 image gives newWidth 1000, so the
	 * crop is 1000x500 starting at x 500. Any exception, including a failed decode, returns null.
	 */
	protected BitmapDrawable decodeBackgroundDrawable(String imagePath, int desiredWidth, int desiredHeight)
	{
		
		try
		{
			BitmapFactory.Options ops = new BitmapFactory.Options();
			// inSampleSize 1 decodes without downsampling. The crop is not resized to the target,
			// so the view stretches the drawable to its bounds when drawing.
			ops.inSampleSize = 1;
			ops.inPreferredConfig = Bitmap.Config.RGB_565;
			int maxAllowedHeight = desiredHeight == 0 ? ScreenDims.DEVICE_DISPLAY_HEIGHT_PX : desiredHeight;
			int maxAllowedWidth = desiredWidth;

			backgroundImage = BitmapFactory.decodeFile(imagePath, ops);
			int backgroundImageHeight = backgroundImage.getHeight();
			int backgroundImageWidth = backgroundImage.getWidth();
			double desiredAspectRatio = (double) maxAllowedWidth / (double) maxAllowedHeight;
			int newWidth = (int) (backgroundImageHeight * desiredAspectRatio);
			int newHeight = (int) (backgroundImageWidth / desiredAspectRatio);

			// Crop the centre of the image to the desired aspect ratio
			if (newWidth > backgroundImageWidth)
			{
				newWidth = backgroundImageWidth;
			}
			else
			{
				newHeight = backgroundImageHeight;
			}

			int startX = (backgroundImageWidth - newWidth) / 2;
			int startY = 0;

			backgroundBitmap = null;

			backgroundBitmap = Bitmap.createBitmap(backgroundImage, startX, startY, newWidth, newHeight);

			// createBitmap may return the source itself when the crop spans the whole image. The
			// source therefore goes through recycleIfUnused together with the crop, rather than
			// being recycled outright.
			backgroundImage = BitmapHelper.recycleIfUnused(backgroundImage, backgroundBitmap);

			return new BitmapDrawable(getResources(), backgroundBitmap);

		}
		catch (Exception e)
		{
			Log.e(BaseMenuItem.class.getSimpleName(), "Exception creating drawable background:" + e.getLocalizedMessage());
		}


		return null;
	}

	public void setTopBarEnabled(boolean enabled)
	{
		
	}
	
	/**
	 * Used by onCreate. With no target layout, any resolved image goes to the middle background
	 * image at its own size.
	 */
	public void applyBackgroundForType(int backgroundType)
	{
		applyBackgroundType(backgroundType, null, 0);
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
	 * exception reaches the caller.
	 */
	protected void setBackgroundColorFromHex(String backgrondColor)
	{
		pageFrameLayout.setBackgroundColor(Color.parseColor(backgrondColor));
	}

	/**
	 * Steps run in this order: thread policy, base creation, beacon and notification extras,
	 * portrait lock, location overlay, drawer lock, tab bar, background, and then the first
	 * notification check. The tab bar and background must follow base creation because they use
	 * the views and settings the base class prepares.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e(BaseMenuItem.class.getSimpleName(), "************* Start BaseMenuItem ***********************");
		Session.sessionStarted = true;

		if (android.os.Build.VERSION.SDK_INT > 9)
		{
			// permitAll lifts the StrictMode thread checks, so disk and network work on the main
			// thread is not flagged for pages built on this class.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		try
		{
			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			Log.e(BaseMenuItem.class.getSimpleName(), "Base exception will exit. Exception:" + e.getLocalizedMessage());
			e.printStackTrace();
			this.finish();
		}

		// Get the restartIBeaconDetection flag:
		if (this.getIntent().getExtras() != null) this.restartBeaconDetection = this.getIntent().getExtras().getBoolean("RestartIBeaconDetection");

		instanceCount++;



		if (this.getIntent().getExtras() != null)
		{
			// getLong returns 0 when the extra is missing, so pages opened without a notification
			// skip this block.
			notificationId = getIntent().getExtras().getLong("NotificationID");

			if (notificationId > 0)
			{
				notificationType = getIntent().getExtras().getString("NotificationType");
				// Only LIVE_iBEACON notifications are queued here. Other types with a positive id
				// are only kept in notificationType.
				if (notificationType != null && notificationType.equals("LIVE_iBEACON"))
				{
					// The stored beacon notification is converted to a status item and appended to
					// the shared pending list, which is created on first use.
					StatusInfo statusInfo = new BeaconNotification().toListItem(notificationId);
					
					//Allocate memory for the pending notifications
					if (appState.pendingNotifications == null)
						appState.pendingNotifications = new Vector<StatusInfo>();

					// Add the new notification
					appState.pendingNotifications.addElement(statusInfo);
				}
			}
		}

		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		middleLinearLayout  = (LinearLayout) this.findViewById(R.id.baseMiddleLL);

		
		contentLayout= new RelativeLayout(this);
		locationImage = new ImageView(this);
		locationImageParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// ALIGN_PARENT_END with 1 dp top and end margins places the location image in the top end
		// corner of the overlay.
		locationImageParams.addRule( RelativeLayout.ALIGN_PARENT_END );
		locationImageParams.setMargins( 0, ScreenDims.dp2px( 1 ), ScreenDims.dp2px( 1 ), 0 );
		contentLayout.addView(locationImage,locationImageParams);
		// addContentView layers the overlay over the content already set instead of replacing it.
		addContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		// The LED background is applied only when deviceType is 1 and the location LED setting is
		// on.
		if(DeviceInfo.deviceType == 1 && settings.locationLedEnabled)
		LocationHelper.setLedBackground(this.locationImage);
		
		this.onSourceReady();
		tabBarController = TabBarController.getInstance();
		
		if(tabBarEnabled)
		{
	
			// The created header is kept so onResume can hand it back to the shared controller.
			headerLayout = tabBarController.createTabBar(this,settings,hasHeader);
			tabBarController.updateTabIcon(this, tabBarController.selectedIndex);
		}

		
		// Called with the current field value, so backgroundType must already be final here. A
		// later change from loadMenuItemData takes effect only through another call.
		applyBackgroundForType(backgroundType);
		
		if (showNotificationChecks)
		{
			delayedHandler = new Handler();
			// The first check runs one second after creation; notificationCheckTask continues the
			// chain from there.
			delayedHandler.postDelayed(notificationCheckTask, 1000);
		}
		
		Log.e(BaseMenuItem.class.getSimpleName(), "****** Finished BaseMenuItem **********");
	}

	/**
	 * Cancels any pending checks on both handlers before recycling, so no queued task runs against
	 * a destroyed page. It then frees all eight bitmaps this class holds and only afterwards calls
	 * the base class.
	 */
	@Override
	protected void onDestroy()
	{
		instanceCount--;
		if (delayedHandler != null) delayedHandler.removeCallbacksAndMessages(null);
		if (pendingHandler != null) pendingHandler.removeCallbacksAndMessages(null);

		BitmapHelper.recycle(cachedBitmapC);
		BitmapHelper.recycle(cachedBitmapA);
		BitmapHelper.recycle(cachedBitmapB);
		BitmapHelper.recycle(backgroundImage);
		BitmapHelper.recycle(overlayBitmap);
		BitmapHelper.recycle(imageBitmap);
		BitmapHelper.recycle(backgroundBitmap);
		BitmapHelper.recycle(scaledBitmap);

		super.onDestroy();

	}

	/**
	 * The tab bar controller is one shared instance, so a page coming back to the front hands it
	 * its own header again. Pages without a tab bar or header skip this step.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if(tabBarController != null && headerLayout != null)
	tabBarController.setTabBarLayout(headerLayout);

	}

	/**
	 * One step of the notification chain: it stops if the page is finishing and otherwise polls
	 * the next queued item. An empty queue ends this chain and schedules the expiry check five
	 * seconds later. A found item is shown in a dialog and the check repeats after five seconds,
	 * so queued items appear one at a time, at least five seconds apart.
	 */
	Runnable notificationCheckTask = new Runnable()
	{

		@Override
		public void run()
		{
			Log.i(BaseMenuItem.class.getSimpleName(), "Check for notifications");
			if (isFinishing())
			{
				Log.e(BaseMenuItem.class.getSimpleName(), "Check for notifications, exit as activity is finishing.");
				return;
			}
			NotificationQueue notQ = new NotificationQueue(BaseMenuItem.this);
			StatusInfo item = notQ.pollNext();
			if (item == null)
			{
				// The expiry chain runs on its own handler, so onDestroy cancels it separately
				// from the notification chain.
				pendingHandler = new Handler();
				pendingHandler.postDelayed(iabExpiryTask, 5000);
				return;
			}
			else
			{
				Log.e(BaseMenuItem.class.getSimpleName(), "BaseMenuItem:" + pageName + ", show a push notification");
				new NotificationDialog().showNotificationDialog(BaseMenuItem.this, item, false);
				// Each reschedule stores a new handler in the field. The previous handler's only
				// task is the one now running, so onDestroy's clearing through the field reaches
				// the pending post.
				delayedHandler = new Handler();
				delayedHandler.postDelayed(notificationCheckTask, 5000);
			}
		}
	};

	/**
	 * Runs only when settings.mode2 is set and the IsOptionSelected system value is non-zero. Each
	 * run starts an expiry checker in mode 2. If the option is already marked expired, the flag is
	 * cleared, a checker in mode 1 starts, and the chain stops; otherwise the check runs again ten
	 * seconds later.
	 */
	Runnable iabExpiryTask = new Runnable()
	{

		@Override
		public void run()
		{
			if (settings.mode2 != null)
			{
				Log.d(BaseMenuItem.class.getSimpleName(), "Check IAB Expiry");
				int isOptionSelected = SystemSettings.getSystemInt("IsOptionSelected");
				if (isOptionSelected != 0)
				{

					IabSubscription subscription = new IabSubscription(settings.iabKey, settings.mode2, settings.iabDeveloperPayload, settings.iabSubject);
					int option = SystemSettings.getSystemInt("IsOptionSelected");
					if (option != 0)
					{
						new IabExpiryChecker(BaseMenuItem.this, subscription, 2, settings.getIabContext());

						if (SystemSettings.isOptionExpired())
						{

							// Set the flag to false
							SystemSettings.setOptionExpiry(false, null);
							// Once an expiry has been handled, the task is not posted again.
							new IabExpiryChecker(BaseMenuItem.this, subscription, 1, settings.getIabContext());

						}
						else
						{
							pendingHandler = new Handler();
							pendingHandler.postDelayed(iabExpiryTask, 10000);
						}
					}
				}
			}
		}
	};

	/**
	 * Binds only when beacons are enabled system-wide and the page was opened with
	 * RestartIBeaconDetection true. BIND_AUTO_CREATE creates the service if it is not running, and
	 * beaconBound is set later in onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (SystemSettings.areIBeaconsEnabled())
		{

			// Bind to LocalService if they want to
			
				Log.e(BaseMenuItem.class.getSimpleName(), "OnStart, restartIBeaconDetection:" + restartBeaconDetection);

				if (restartBeaconDetection)
				{
					Intent intent = new Intent(this, XCOBeaconService.class);
					this.bindService(intent, beaconConnection, Context.BIND_AUTO_CREATE);
				}
		}

	}

	/**
	 * Unbinds only when onServiceConnected recorded a connection, and only while beacons are still
	 * enabled at stop time.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (SystemSettings.areIBeaconsEnabled())
		{

			// Unbind from the service
			if (beaconBound)
			{
				this.unbindService(beaconConnection);
				beaconBound = false;
			}
		}
	}

	/**
	 * On connect, the beacon setting is checked again. When beacons are enabled, the service is
	 * taken from its local binder and marked bound, any monitoring is stopped, and the service is
	 * reconfigured with settings.beaconConfigId, with the result code logged. The cast requires
	 * the bound service to return XCOBeaconService.LocalBinder.
	 */
	private ServiceConnection beaconConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{

			if (SystemSettings.areIBeaconsEnabled())
			{


				XCOBeaconService.LocalBinder binder = (XCOBeaconService.LocalBinder) service;
				beaconService = binder.getService();
				beaconBound = true;

				// Monitoring is stopped first, so configure runs on a service that is not
				// monitoring.
				beaconService.stopMonitoring();

				int result = beaconService.configure(settings.beaconConfigId);
				Log.i(BaseMenuItem.class.getSimpleName(), "Configured iBeacon Detection, result:" + result);
			}
			else
			{
				Log.e(BaseMenuItem.class.getSimpleName(), "Note: iBeacon Services disabled");
			}

		}

		// The system calls this when the connection is lost; clearing the flag keeps onStop from
		// unbinding a connection that no longer exists.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			beaconBound = false;
		}
	};

	/**
	 * Lowers the frame's minimum height from the full display height set by applyBackgroundType to
	 * the tab height.
	 */
	public void resetHeaderHeight()
	{
		this.pageFrameLayout.setMinimumHeight(ScreenDims.TAB_HEIGHT_PX);
	}

	/**
	 * Looks the middle layout up again before clearing it, then removes all its child views and
	 * the page background.
	 */
	public void clearMiddleLayout()
	{
		middleLinearLayout = (LinearLayout) findViewById(R.id.baseMiddleLL);
		middleLinearLayout.removeAllViews();
		pageLinearLayout.setBackground(null);
	}

	/**
	 * Shared placeholder shown for types 3, 11, 23 and 28.
	 */
	public void showUnderConstruction()
	{
		Toast.makeText(this, " Under Construction ", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Delayed launch used by type 9; it keeps the heading and item id captured at tap time until
	 * the handler runs it.
	 */
	class PlayerRosterLauncher implements Runnable
	{
		long menuItemId;
		String previousTitle;

		PlayerRosterLauncher(String previousTitle, long menuItemId)
		{
			this.menuItemId = menuItemId;
			this.previousTitle = previousTitle;
		}

		/**
		 * Starts up an activity to display the player roster
		 **/
		@Override
		public void run()
		{
			Intent myIntent = new Intent(BaseMenuItem.this, PlayerRosterMenuItem.class);
			myIntent.putExtra("PreviousTitle", previousTitle);
			myIntent.putExtra("MenuItemID", menuItemId);
			startActivity(myIntent);
			BaseMenuItem.this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			// The dialog shown by executeMenuItem is dismissed only after the roster page has been
			// started.
			progressDialog.dismiss();
		}
	}
}
