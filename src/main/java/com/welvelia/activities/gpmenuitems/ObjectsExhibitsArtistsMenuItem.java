/*
 * Shows a searchable list of objects drawn from a menu item's options, with up to three tab
 * buttons (objects, exhibits, artists) that switch the query behind the list. onCreate reads the
 * menu item and optional deep-link parameters from the intent and builds all three tab
 * configurations. It then calls onSourceReady to build the tab bar and search bar before creating
 * the list adapter, which needs the search field. Each tab tap, row tap or deep link follows the
 * same path: pick a tab configuration, set the adapter's config, load items through the query
 * builder, pass them to the search bar controller and then to the adapter through
 * setTopBarEnabled. The items, currentTab and currentTabIndex fields are shared state that each of
 * these paths rewrites.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ObjectListAdapter;
import com.welvelia.activities.controls.SearchBarController;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.Store;
import com.welvelia.model.Artist;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ObjectsExhibitsArtistsMenuItem extends BaseMenuItem
{
	private static final String TAG = ObjectsExhibitsArtistsMenuItem.class.getSimpleName();
	
	/**
	 * Rows currently shown; each load replaces them, and they are passed both to the search bar
	 * controller and to the list adapter.
	 */
	private Vector<UploadRecord> items;
	private MenuItemConfig currentTab;	
	private Options options;
	private Session dataManager = Session.getInstance();
	private MenuItemStyle config;
	private TransactionItem menuItem = null;
	private boolean listMode;
	private boolean exhibitsMode = false;
	private int searchBgColor;
	private int selTextColor, unselTextColor;
	private int selBgColor, unselBgColor;
	private ArrayList<MenuItemConfig> tabs = new ArrayList<MenuItemConfig>();	
	private SearchBarController gridControl;
	private ObjectListAdapter listControl;
	private ListView listView;
	/**
	 * Index into tabs of the highlighted tab button; only a tab tap changes it, so a deep link or
	 * a row filter leaves it as it was.
	 */
	private int currentTabIndex = 0;
	/**
	 * Starts at three and drops to two in onCreate when the Artist option is off; since the artist
	 * tab sits last in tabs, only its button is left out while its configuration is still built.
	 */
	private int visibleTabCount = 3;
	private ArrayList<Button> tabButtons = new ArrayList<Button>();
	private GalleryQueryBuilder itemLoader = new GalleryQueryBuilder();
	private boolean artistEnabled;
	private HashMap<String,String> otherParams;
	private String otherCommandType = null;
	private long otherCommandId = 0;
	/**
	 * True only when the deep-link map holds a non-null Type and an ID that parses to a nonzero
	 * number; when true, no tab bar is built.
	 */
	private boolean hasOtherCommand;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Getting the menu item
		if (getIntent().getExtras() != null)
		{
			long menuItemID = getIntent().getExtras().getLong("MenuItemID");
			Log.i(TAG, "MenuItemID:" + menuItemID);
			menuItem = new GpMenuItem(menuItemID);
			
			if(menuItem!=null && menuItem.gpMenuItemId!=0)
			{
				super.loadMenuItemData(menuItem);
			}
			
			listMode = menuItem.listMode;
			backgroundType=6;
			backgroundImagePath= menuItem != null ? menuItem.backgroundImageFn : null;
			options = new Options(menuItem.options);
			showNotificationChecks = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
			
			// Optional map of deep-link parameters: Type selects the branch at the end of onCreate
			// (E or A, in any case) and ID names the record to open.
			otherParams=(HashMap<String, String>)getIntent().getSerializableExtra("OtherCommandParams");
			
			if(otherParams!=null)
			{
				Log.i(TAG,"otherParamsHashMap:"+otherParams.toString());
				otherCommandType=otherParams.get("Type");
				String id=otherParams.get("ID");
				
				if(id!=null)
				{
					try
					{
						// A non-numeric ID is ignored and leaves otherCommandId at zero, which
						// keeps hasOtherCommand false.
						otherCommandId=Long.parseLong(id);
					}catch(Exception ex)
					{
					}
					
					hasOtherCommand = otherCommandType != null && otherCommandId != 0;
				}
				
				Log.i(TAG,"Other command type:"+otherCommandType+" , ID:"+otherCommandId);
			}
		}
	
		// Default settings for activity
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		String searchFilter = menuItem.searchText;
		
		// Chooses whether the exhibits tab lists objects or guides; all three tabs are always built.
		exhibitsMode = options.getStringValue("Exhibits") != null && options.getStringValue("Exhibits").equalsIgnoreCase("OBJECTS");
		
		if(options.getStringValue("SearchBGColor") == null)
		{
			searchBgColor = Color.WHITE;
		}else
		{
			searchBgColor = Color.parseColor(options.getStringValue("SearchBGColor"));
		}
		
		// Unlike SearchBGColor, these four options have no fallback, so each must hold a color
		// string that Color.parseColor accepts, such as #RRGGBB, or onCreate throws.
		selTextColor = Color.parseColor(options.getStringValue("ControlsSelTextColor")); 
		unselTextColor = Color.parseColor(options.getStringValue("ControlsUnselTextColor"));
		selBgColor = Color.parseColor(options.getStringValue("ControlsSelBGColor"));
		unselBgColor = Color.parseColor(options.getStringValue("ControlsUnselBGColor"));
		artistEnabled = options.getBooleanValue("Artist");
		
		// If we have disabled artists, the number of visible controls must be less
		if(!artistEnabled)
		{
			visibleTabCount--;
		}
		
		// Tab configurations are indexed 0 objects, 1 exhibits, 2 artists; the button tags rely on
		// this order, and deep links and row filters always query through tab 0.
		tabs.add(new MenuItemConfig(0, options, "ObjectConfig", "ObjectTags"));  
		GalleryQueryBuilder.applyDefaultQuery(tabs.get(0));
		
	
			tabs.add(new MenuItemConfig(1, options, "ExhibitConfig", "ExhibitTags"));
			GalleryQueryBuilder.applyObjectOrGuideQuery(tabs.get(1),exhibitsMode);										
		
		tabs.add(new MenuItemConfig(2, options, "ArtistConfig", "ArtistTags"));
		GalleryQueryBuilder.applyArtistQuery(tabs.get(2));	
		
		// Load the caption, tags and config of each tab
		MenuItemConfig.loadAll(this, menuItem.options, tabs, settings);
		
		// Get the current tab
		currentTab = tabs.get(currentTabIndex);				

		// Get access to the style configuration
		config = currentTab.style;
		
		// Only the first tab's style is scaled to the device width here.
		config.scaleWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);
	
		if(showNotificationChecks)
		{
			super.hideBackButton();
		}
		
		// Perform the initial load of objects
		items = itemLoader.loadItems(this, currentTab);
				
		super.setHeaderTitle(currentTab.title, 0);
		super.setSubtitle(currentTab.subtitle);
		
		// Transparent background for the content area
		middleLinearLayout.setBackgroundColor(Color.TRANSPARENT);

		// Must run before the adapter is built, because it creates gridControl, whose searchField
		// the adapter constructor reads.
		onSourceReady();
		
		listControl = new ObjectListAdapter(this, currentTab, currentTab.title, backgroundColor, accentColor, gridControl.searchField, 0L, false);
		listControl.searchFilter = searchFilter;
		
		listView = listControl.createListView(true);
		// Hands the rows to the search bar controller together with the list view; the adapter
		// itself receives them only later through setTopBarEnabled.
		gridControl.setSearchData(items, listMode, listView);
		
		// Setup the parent layout
		middleLinearLayout.addView(listView, new ViewGroup.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// setting the keyboard to not auto show when the activity is created
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		 
		// adding the logic for deep linking
		if(otherCommandType!=null&&otherCommandType.equalsIgnoreCase("E")) 
		{
			// For type E the ID names an object; when that object has a location, tab 0 is filled
			// with the items linked to that location and the header takes the object's title.
			PoiDetails object=new ObjectDao(otherCommandId);	
			if(object.objectId !=0 && object.locationId !=0)
			{				
				setTitleText(object.targetTitle);		
				currentTab = tabs.get(0);
				listControl.setConfig(currentTab,tabs.get(0).style);
				items = itemLoader.loadLinkedItems(this, tabs.get(0), object.locationId);					
				gridControl.setSearchData(items, listMode, listView);
				setTopBarEnabled(listMode);
			}
		}
		// The else below pairs only with this check, so for type E or no type it also calls
		// setTopBarEnabled, while for type A the adapter gets the items only when the artist is
		// found.
		if(otherCommandType!=null&&otherCommandType.equalsIgnoreCase("A"))
		{
			Artist artist=new Store(otherCommandId);				
			if(artist.artistId !=0)
			{				
				setTitleText(artist.artistName);		
				currentTab = tabs.get(0);
				listControl.setConfig(currentTab,tabs.get(0).style);
				items = itemLoader.loadArtistItems(this, tabs.get(0),otherCommandId);					
				gridControl.setSearchData(items, listMode, listView);
				setTopBarEnabled(listMode);
			}			
		}
		else
		{
			setTopBarEnabled(listMode);
		}
	}
	
	private void styleButton(Button button, boolean isSelected)
	{
		if(isSelected)
		{
			button.setBackgroundColor(selBgColor);
			button.setTextColor(selTextColor);			
		}else
		{
			button.setBackgroundColor(unselBgColor);
			button.setTextColor(unselTextColor);
		}
	}
	
	private void onSourceReady()
	{
		// Initialize the object tab group
		RelativeLayout theControl = new RelativeLayout(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ScreenDims.dp2px(46));
		int padding = 10;
		int maxWidth = 150;
		// Tab width in dp is the screen width less 40 and the gaps, split among the visible tabs
		// and capped at 150; offset then centers the row. On a 360 dp screen with three tabs,
		// width is (360-40-20)/3 = 100 and offset is (360-20-300)/2 = 20; with two tabs,
		// (360-40-10)/2 = 155 is capped to 150 and offset is (360-10-300)/2 = 25.
		int width = (((ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 40 - ((visibleTabCount - 1) * padding)) / visibleTabCount));
		
		if(width > maxWidth)
		{
			width = maxWidth;
		}
		
		int offset = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - ((visibleTabCount - 1) * padding) - (visibleTabCount * width)) / 2;
		
		// With a deep link no tab bar is built and tabButtons stays empty, but offset still sets
		// the search bar width below.
		if(!hasOtherCommand)
		{
			int buttonLeft = offset;
			
			// Configure the tabs
			for (int i=0; i<visibleTabCount; i++)
			{
				RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(ScreenDims.dp2px(width), ScreenDims.dp2px(36));
				rParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				Button button = new Button(this);
	
				// Each button after the first starts one width plus one gap to the right of the
				// previous one.
				if(i > 0 )
					buttonLeft += padding + width;
	
				rParam.setMargins(ScreenDims.dp2px(buttonLeft), ScreenDims.dp2px(8), 0, 0);				
			
				button.setBackgroundColor(unselBgColor);
				button.setTextColor(unselTextColor);				
				button.setText(tabs.get(i).caption);
				// The tab index travels as a string tag and is parsed back in the click handler.
				button.setTag(""+i);
				tabButtons.add(button);
	
				theControl.addView(button,rParam);
				button.setOnClickListener(new View.OnClickListener() 
				{						
					@Override
					public void onClick(View v)
					{
						int index = Integer.parseInt((String)v.getTag());
						
						// Tapping the tab that is already current reloads only when a row filter
						// has narrowed it, and the reload clears that filter.
						if(index != currentTabIndex || currentTab.filtered)
						{
							// Do not proceed with the click if it goes over the acceptable range of the tab array
							if(index >= tabs.size() )
								return;
							
							// Load in data for the new tab
							currentTabIndex = index;
							currentTab = tabs.get(index);
							listControl.setConfig(currentTab,currentTab.style);
							currentTab.filtered = false;					
							setTitleText(currentTab.title);									
							// Restyles all buttons so that only the newly current index is
							// highlighted.
							onPlaybackStopped();						
							// Get the new data set
							items = itemLoader.loadItems(ObjectsExhibitsArtistsMenuItem.this, currentTab);
							
							// Inject the data into the views
							gridControl.setSearchData(items, listMode, listView);						
							setTopBarEnabled(listMode);
						}
					}
				});
			}
			
			middleLinearLayout.addView(theControl, param);
			onPlaybackStopped();
		}
		gridControl = new SearchBarController(this);							
		// The search bar spans the screen less the offset on each side, matching the tab row's
		// outer edges: 360 - 2*20 = 320 dp in the three-tab example.
		gridControl.buildSearchBar(middleLinearLayout, selTextColor, searchBgColor, ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - (offset * 2)));
	}
	
	private void loadItemsFromArtist(MenuItemConfig tab, UploadRecord event)
	{
		// endTime carries the id passed to loadArtistItems; zero means the row has none, and the
		// tap is ignored. The current tab's button is drawn unselected and the tab is marked
		// filtered, so tapping it again restores its full list; the items always come from tab 0's
		// query and style.
		if(event.endTime != 0)
		{
			setTitleText(event.title);
			if(currentTabIndex < tabButtons.size())
				styleButton(tabButtons.get(currentTabIndex), false);
			
			tab.filtered = true;				
			
			listControl.setConfig(tab,tabs.get(0).style);	
			
			items = itemLoader.loadArtistItems(this, tabs.get(0),event.endTime);
			
			// Inject the data into the views
			gridControl.setSearchData(items, listMode, listView);
			
			setTopBarEnabled(listMode);
		}
	}
	
	private void loadItemsFromSelection(MenuItemConfig tab, UploadRecord event)
	{
		// Works like loadItemsFromArtist, but is keyed on startTime, loads linked items, and
		// unstyles the button at tab.index.
		if(event.startTime != 0)
		{
			setTitleText(event.title);
			if(tab.index < tabButtons.size())
				styleButton(tabButtons.get(tab.index), false);
	
			tab.filtered = true;				
			
			listControl.setConfig(tab,tabs.get(0).style);
			items = itemLoader.loadLinkedItems(this, tabs.get(0),event.startTime);
			
			// Inject the data into the views
			gridControl.setSearchData(items, listMode, listView);
			
			setTopBarEnabled(listMode);
		}
	}

	@Override
	public void onTableRowTapped(int listID, int rowType, int rowEventType, UploadRecord event)
	{				
		// Row type 1 filters by the row's startTime and type 2 by its endTime; other types do
		// nothing.
		if(rowType == 1)
		{
			loadItemsFromSelection(currentTab, event);			
		}else if (rowType == 2)
		{
			loadItemsFromArtist(currentTab, event);
		}
	}
	
	private void onPlaybackStopped()
	{
		// Highlights the button at currentTabIndex and draws every other button unselected; with
		// no buttons built it does nothing.
		for(int index = 0; index < tabButtons.size(); index++)
		{
			styleButton(tabButtons.get(index), index == currentTabIndex);
		}
	}
	
	@Override
	public void setTopBarEnabled(boolean state)
	{
		// Called after each load with listMode, so the adapter gets the latest value of the items
		// field.
		listControl.setItems(items, state);
	}
}
