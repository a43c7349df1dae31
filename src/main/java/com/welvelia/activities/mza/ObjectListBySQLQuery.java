/*
 * Reads display options from the intent extras, runs the query a subclass has put in sql (plus
 * sqlAlternate), and shows the fetched items as a list inside the parent's middle layout.
 * Subclasses must set sql, tourID and tourData before calling super.onCreate, because this
 * onCreate reads them. A non-zero tourID turns on tour behaviour. That behaviour loads tour
 * settings and shows a wayfind button. It also closes the screen on a "finish_tour_activity"
 * broadcast and, while a macro runs, opens the macro's object.
 */
package com.welvelia.activities.mza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welvelia.activities.common.Macro;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ObjectListAdapter;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.UploadRecord;
import com.welvelia.activities.gpmenuitems.GalleryQueryBuilder;
import com.welvelia.activities.gpmenuitems.MenuItemConfig;
import com.welvelia.assets.DrawableLoader;
import com.welvelia.model.TourSettings;
import com.welvelia.model.Session;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.WayfindLauncher;

import java.util.Vector;

public class ObjectListBySQLQuery extends BaseMenuItem {

	private static final String TAG = ObjectListBySQLQuery.class.getSimpleName();

	/**
	 * Shared session singleton; subclasses read its organization id into their queries.
	 */
	protected Session dataManager = Session.getInstance();

	private ObjectListAdapter listController;
	/**
	 * Filled by itemLoader.fetchItems, while secondaryItems comes from fetchStoredItems; both
	 * lists go to the adapter together in setTopBarEnabled.
	 */
	private Vector<UploadRecord> items;
	private Vector<UploadRecord> secondaryItems;

	private ListView listView;

	private boolean doNotShowMap = false;

	protected String sql = null;
	protected String sqlAlternate = null;
	protected boolean suppressLocationSections = false;

	private int listIndex;
	private MenuItemConfig sqlQuery;

	private GalleryQueryBuilder itemLoader;

	protected boolean reserved = false;

	private boolean expandSections;
	protected boolean enabled = true;

	protected long tourID = 0;
	protected long guideID = 0;
	/**
	 * When a subclass sets this, its hasSection flag decides suppressLocationSections, overriding
	 * the intent extra.
	 */
	protected SectionFilter tourData;
	private TourSettings tourRecord = null;

	private boolean moveToFirstTourObject;

	private boolean noExitTransition = false;

	private BroadcastReceiver finishReceiver = null;

	public ObjectListBySQLQuery() {
		itemLoader = new GalleryQueryBuilder();
	}

	/**
	 * Needs listController, so it only works after onCreate has built the adapter.
	 */
	@Override
	public void setTopBarEnabled(boolean value) {
		listController.setTourItems(items, secondaryItems, value); 
	}

	/**
	 * Acts only while a macro is active; after 100 ms on a Handler it opens the list item at the
	 * macro's object index.
	 */
	public void onSourceReady() {
		if (Macro.getInstance().isMacroActive()) {
			new Handler().postDelayed(new Runnable(){
				public void run() {
					// acquire object index
					int index = Macro.getInstance().getObjectIndex();

					// open that object
					listController.openTourItemAt(index);
				}
			}, 100);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		customTitleBackgroundFile = getIntent().getExtras().getString(	"CustomTitleBackgroundImageFN");
		backgroundImagePath = getIntent().getExtras().getString(	"BackgroundImageFN");
		if (backgroundImagePath != null) {
			Log.i(TAG,"Background imageFN:" + backgroundImagePath);
			backgroundType = 6;
		} else {
			backgroundType = 3;
		}
		suppressTitleSubtitle = getIntent().getExtras().getBoolean(	"SuppressTitleSubtitleText");
		suppressSubtitleLine = getIntent().getExtras().getBoolean(	"SuppressSubtitleLine");				
		// A false syncEnabled is later passed to createListView.
		if (getIntent().getExtras().getBoolean("SuppressTabBar") == true) {
			syncEnabled = false;
		}
		guideID = getIntent().getExtras().getLong("GuideID");
		// Checked for presence first because getBoolean returns false for a missing key, which
		// would wipe a value a subclass preset.
		if (getIntent().getExtras().get("SuppressLocationSections") != null) {
			suppressLocationSections = getIntent().getExtras().getBoolean(	"SuppressLocationSections");
		}
		moveToFirstTourObject = getIntent().getExtras().getBoolean(	"MoveToFirstTourObject");

		// suppress section headers when the tour has no sections
		if (tourData != null) {
			// Runs after the extra is read, so for tours the loaded section data decides.
			suppressLocationSections = !tourData.hasSection;
		}

		// Call on create in super class
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		doNotShowMap = getIntent().getExtras().getBoolean("DoNotShowMap");
		noExitTransition = getIntent().getExtras().getBoolean("NoExitTransition");

		String inputTitle = getIntent().getExtras()
				.getString("Title");

		bannerAllowed = getIntent().getExtras().getBoolean("ShowBanner");
		this.bannerId = getIntent().getExtras().getLong("BannerID");
		// Runs after bannerAllowed and bannerId are set, so the refresh uses the values from this
		// intent.
		super.refreshBanner();

		// load tour data
		if(tourID != 0) {
			// pull tour data
			tourRecord = new TourObjectQuery(tourID);

			// listen for the finish event
			finishReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();

					// finish activity
					if (action.equals("finish_tour_activity")) {
						// finish tour
						ObjectListBySQLQuery.this.finish();	
					}
				}
			};
			// Unregistered in onDestroy; finishReceiver stays null when there is no tour, so
			// nothing is unregistered then.
			// From API 33 an app-internal receiver must say it is not exported.
			if (Build.VERSION.SDK_INT >= 33)
				registerReceiver(finishReceiver, new IntentFilter("finish_tour_activity"), Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(finishReceiver, new IntentFilter("finish_tour_activity"));
		}

		String style = getIntent().getExtras().getString("MenuItemStyleString");
		// apply tour style name, if applicable
		if (tourID != 0) {
			// Replaces the extra's style with the tour's label; tourRecord was assigned under the
			// same tourID check.
			style = tourRecord.nextLabel;
		}
		Log.i(TAG, "Raw style:" + style);

		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
				// Slides out on back unless the "NoExitTransition" extra asked for no animation.
				if (noExitTransition == false) {
					overridePendingTransition(R.anim.slide_right1,R.anim.slide_left1);			
				}
			}});

		// global wayfind button
		if (tourID != 0) {
			// reset the drawable loader
			DrawableLoader.reset();
			// add a button
			ImageButton wayfindBtn = ((ImageButton)findViewById(R.id.baseNextIBtn));
			// Shows the header's next button as a 30 dp square wayfind button.
			wayfindBtn.setVisibility(View.VISIBLE);
			wayfindBtn.getLayoutParams().width = ScreenDims.dp2px(30);
			wayfindBtn.getLayoutParams().height = ScreenDims.dp2px(30);
			wayfindBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The loader is reset both before and after this load.
			wayfindBtn.setImageDrawable(
					DrawableLoader.loadDrawable(this,
							"button_wayfind2_reverse.png", 
							ActionBarTheme.getWayfindIconResId(), 
							null)
					);

			// reset the drawable loader again
			DrawableLoader.reset();

			// create a callback
			wayfindBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					// launch wayfind with tour data
					WayfindLauncher.launchWayfind(ObjectListBySQLQuery.this, 
							0L, 
							tourID, 
							0L, 
							activityName, null);
				}
			});
		}

		// Get the database object set
		listIndex = 0;
		Log.e(TAG, "SQL:" + this.sql);
		// Wraps both query strings in list config 0. The following steps must keep their order:
		// apply the query type, load the style, then fetch the items.
		sqlQuery = new MenuItemConfig(listIndex, this.sql, this.sqlAlternate, null);

		GalleryQueryBuilder.applyQueryForType(sqlQuery, false);

		// Set default style
		sqlQuery.loadItem(this, style, settings);

		// Load the list items
		items = itemLoader.fetchItems(this, sqlQuery);
		secondaryItems = itemLoader.fetchStoredItems(this, sqlQuery);

		super.setTitle4(inputTitle, 0);
		super.setSubtitle(Session.defaultSubtitle);

		getIntent().getExtras().getString("PreviousTitle");

		if (showNotificationChecks == true) {
			super.hideBackButton();
		}

		// Built only after the parent onCreate has set the colours and the items are fetched.
		listController = new ObjectListAdapter(this, sqlQuery, inputTitle, backgroundColor, accentColor, null, tourID, doNotShowMap);

		if(guideID != 0) {
			listController.setHeaderId(guideID);
		}

		listView = listController.createListView(syncEnabled);

		// The list fills the device width and its parent's height.
		middleLinearLayout.addView(listView,
				new LinearLayout.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, 
						LinearLayout.LayoutParams.FILL_PARENT));

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Pushes the fetched lists into the adapter now that it exists.
		setTopBarEnabled(expandSections);

		// Auto-opening from a macro happens only on tour lists.
		if (tourID != 0 && Macro.getInstance().isMacroActive()) {
			onSourceReady();
		}
	}

	/* ===========================================================
	 * Parent Overrides
	 * =========================================================== */

	@Override
	public void onDestroy() {
		// unregister broadcasts
		if (finishReceiver != null) {
			// Pairs with the registration made when tourID is non-zero.
			unregisterReceiver(finishReceiver);
		}
		super.onDestroy();
	}

}
