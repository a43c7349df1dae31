/*
 * Shows the current organization's programs as a list where the user picks one, with optional tag
 * tabs and a favorites tab. onCreate loads the row style and settings from the database, builds
 * the header, tabs and watermark, records how many views sit in the middle layout, then calls
 * populateProgramList, which rebuilds only the rows after those views. Releasing a touch on a row
 * stores that program in the Session. If its pending revision count is zero the screen closes at
 * once; otherwise selectProgram posts showProgressRunnable, which starts a ContentRefreshTask, and
 * onSynchDone then updates the stored revision and runs finishRunnable. View IDs link each row's
 * parts: the container has program index i, its title i+1000 and its favorite button i+2000.
 */
package com.welvelia.activities.gpmenuitems;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.AppConfig;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ProgramQueries;
import com.welvelia.database.tables.ProgramTable;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.download.ContentRefreshTask;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.ToastHelper;

import java.util.Vector;

public class SelectProgramFromListMenuItem extends BaseMenuItem implements OnSynchDoneListener {
	
	/**
	 * Popup holding the refresh progress views; it is created each time showProgressRunnable runs.
	 */
	PopupWindow progressPopup;
	
	private TextView nameView;
	private RelativeLayout itemContainer;
	private ProgressBar progressBar;
	private TextView progressTitleView;
	private TextView progressDescriptionView;		
	/**
	 * Holds whichever scaled bitmap was built last, either a row image or the watermark; onDestroy
	 * recycles only the one held at that point.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap watermarkBitmap;
	/**
	 * Title color restored when a row touch ends; onCreate sets it to the style's title color, or
	 * to black when there is no style.
	 */
	private int itemTextColor;
	private TransactionItem menuItemInfo;
	
	String errorMessage;
	/**
	 * Starting value given to the progress bar when the popup is built.
	 */
	private float progress = 0;		
	/**
	 * Session program ID saved just before a row release replaces it.
	 */
	private long previousProgramId = 0;
    private long selectedProgramId = 0;
    private boolean cameFromGpMenuItem = false;
    private boolean isTabWithSingleMenuItem = false;
    
    /**
     * These three flags come from the parent program row in onCreate; any positive stored integer
     * turns a flag on.
     */
    private boolean sortByName = false;
    private boolean showFavorites = false;
    private boolean startUpInLastProgram = false;
	
    /**
     * Number of tabs: visible tag tabs, plus one for "All", plus one more when favorites are
     * shown.
     */
    private int tabCount = 0;
    /**
     * Count of middle-layout children that exist before any program row; populateProgramList keeps
     * these and removes everything after them.
     */
    private int fixedViewCount = 0;
    /**
     * Tag tabs shown, capped at four even when more tags exist.
     */
    private int visibleTabCount = 0;
    private String[] tabNames = null;	
    // up to four tag tabs plus "All" and the favorites tab
    private TextView[] tabViews={null, null, null, null, null, null};
    /**
     * Tags from ProgramQueries.getProgramTags; tab i (for i of 1 or more) filters on element i-1
     * because tab 0 is "All".
     */
    private Vector<String> tagList = null;
    /**
     * Optional "TagFilter" intent extra; when set, it narrows the program query with a LIKE match
     * on the Tags column.
     */
    private String tagFilter = null;	
	
	/**
	 * Set by selectProgram and read later by showProgressRunnable, onSynchDone and finishRunnable,
	 * so those depend on selectProgram having run first.
	 */
	AppConfig selectedProgram; 	
	/**
	 * Static, so the flag is shared by every instance; selectProgram sets it when a download
	 * starts.
	 */
	public static boolean refreshPending = false;
	public boolean refreshing = false;	
	
	/**
	 * Revision taken from the touched program's endDate, cast to int; onSynchDone writes it back
	 * as ProgramRevisionNumber.
	 */
	private static int lastProgramRevision;
	private static final String TAG = SelectProgramFromListMenuItem.class.getSimpleName();
	
	/**
	 * Static style built in onCreate; populateProgramList dereferences it on every row, so it has
	 * to exist before the list is built.
	 */
	private static MenuItemStyle menuItemStyle = null;
	/**
	 * Static, so the chosen tab carries over to the next time this screen opens; createTabs resets
	 * it to 0 when it is beyond the new tab count.
	 */
	private static int selectedTab = 0;

	/**
	 * Rebuilds the program rows. It removes the old rows, runs the filtered and sorted query, then
	 * adds a row for every loaded program that passes the level and tab checks, with a separator
	 * after each row. It is called from onCreate, from tab clicks, and after a favorite changes on
	 * the favorites tab.
	 */
	private void populateProgramList() {
		
		// clear previous list
		middleLinearLayout.removeViews(fixedViewCount, middleLinearLayout.getChildCount() - fixedViewCount);
		
        Session s= Session.getInstance();        
        long organizationID = Session.getInstance().programTable.getId();
        
        String programFilter = "";
        // Doubling single quotes keeps the tag inside the SQL literal: a tag a'b is matched as
        // '%a''b%'. The clause ends in AND so it can sit directly before the OrganizationID test.
        if (tagFilter != null)
        	programFilter = " Tags like '%" + tagFilter.replace("'", "''") + "%' AND ";
	
		// With sortByName on, the order is "TargetProgramTitle, SortOrder"; otherwise it is
		// "SortOrder, TargetProgramTitle".
		String sql="SELECT programID, sortOrder,TargetProgramTitle, TargetProgramDescription, " +
				"WelcomeImageFN, OIR_ProgramRevisionNumber, ProgramRevisionNumber, Tags, IsFavorite " +
				" FROM CM_PROGRAM" +  
				" WHERE " + programFilter + "OrganizationID =" + organizationID + 
				" order by " + (sortByName?"TargetProgramTitle, SortOrder":"SortOrder, TargetProgramTitle");

		Log.i(TAG, sql);
		// The loop below reads s.programs, so this load must run before it.
		new ProgramTable().resetList().loadByName(sql);
		
		// inSampleSize 1 decodes at full size, and RGB_565 uses two bytes per pixel instead of
		// four, which halves the memory each row image needs.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
   
        
        for (int i=0; i< s.programs.size(); i++) {			
			AppConfig p= s.programs.elementAt(i);
			// Programs with level 0 never get a row.
			if (p.level == 0) continue;
			// the last tab shows favorites only, the other tabs filter by tag
			if (showFavorites && selectedTab == tabCount-1) {
		 		if (!p.flagD) continue;
		 	}
			else {
	 			if (selectedTab > 0 && tagList.elementAt(selectedTab-1) != null && 
	 					(p.label == null || !p.label.equalsIgnoreCase(tagList.elementAt(selectedTab-1))) ) continue;
		 	}
			
			itemContainer = new RelativeLayout(this);
			itemContainer.setBackgroundColor(0);
			itemContainer.setClickable(true);
			// The row ID is the index into s.programs, which the touch listener uses to find the
			// program. Because filtered programs get no row, the IDs on screen can skip numbers.
			itemContainer.setId(i);
									
			if (menuItemStyle.hasStyle) {
				menuItemStyle.scaleWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);
				
				if (p.programName != null) {
					ImageAssetLoader ial = new ImageAssetLoader(this);
					String imageFile = ial.getFile(p.programName);
					if (imageFile != null) {
						ImageView itemBg = new ImageView(this);
						Bitmap bm=BitmapFactory.decodeFile(imageFile, opts);
						Matrix mx=new Matrix();
						int w0 = bm.getWidth();
						int h0 = bm.getHeight();
						// Each axis is scaled separately so the image exactly fills the style's
						// image width and height, whatever the source aspect ratio. For example, a
						// 300x150 source into a 150x75 area scales by 0.5 on both axes.
						float scaleWidth  = (float) (1f * menuItemStyle.imageArea[2]) / w0;
						float scaleHeight = (float) (1f * menuItemStyle.imageArea[3]) / h0;
						int imgWidth = menuItemStyle.imageArea[2];
						int imgPadLeft = menuItemStyle.imageArea[0];
						mx.postScale(scaleWidth, scaleHeight);
						backgroundBitmap=Bitmap.createBitmap(bm,0,0,w0,h0,mx, true);			
						itemBg.setImageBitmap(backgroundBitmap);
						
						LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(ScreenDims.dp2px(imgWidth), ScreenDims.dp2px(menuItemStyle.height));
						itemBg.setLayoutParams(imgLayoutParams);
						itemBg.setPadding(ScreenDims.dp2px(imgPadLeft), 0, 0, 0);
						
						itemContainer.addView(itemBg);
					}						
				}					

				// layout for the text stuff
				LinearLayout textLayout = new LinearLayout(this);
				textLayout.setGravity(Gravity.FILL_VERTICAL);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				
				// add the Title text
				TextView titleView = new TextView(this);
				// Offset 1000 lets the touch listener find this title from the row ID.
				titleView.setId(i+1000);				
				if (menuItemStyle.hasTitleArea) {
					menuItemStyle.applyTitleText(titleView, p.title);
					int titlePadding = menuItemStyle.titleArea[0];
					// When the image starts left of the title, the image's left offset plus its
					// width is subtracted from the title padding. Example: title left 100, image
					// left 10 and width 60 give a padding of 30.
					if (menuItemStyle.hasImageArea && menuItemStyle.imageArea[0] < menuItemStyle.titleArea[0])
						titlePadding -= (menuItemStyle.imageArea[0] + menuItemStyle.imageArea[2]);
					
					LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams
	            			(ScreenDims.dp2px(menuItemStyle.titleArea[2]), ScreenDims.dp2px(menuItemStyle.titleArea[1] + menuItemStyle.titleArea[3]));
					titleView.setLayoutParams(titleParams);
	            	titleView.setPadding(ScreenDims.dp2px(titlePadding), ScreenDims.dp2px(menuItemStyle.titleArea[1]), 0, 0);
					
					textLayout.addView(titleView);
				}
				else {
					// The hidden title is still added so the touch listener's findViewById(row ID
					// + 1000) finds a view to recolor.
					titleView.setVisibility(View.GONE);
					textLayout.addView(titleView);
				}
				
				// add the Description text
				TextView subtitleView = new TextView(this);
				String subtitle = p.subtitle;				
								
				// A subtitle is styled only when the style has a subtitle area and the text is not
				// null, not empty and not the literal "null" in any case. Otherwise an empty,
				// unstyled view is still added.
				if (subtitle != null && !subtitle.equalsIgnoreCase("") && !subtitle.equalsIgnoreCase("null") &&
	            		menuItemStyle.hasSubTitleArea) {
					menuItemStyle.applySubTitleText(subtitleView, subtitle);
					int subTitlePadding = menuItemStyle.subTitleArea[0];
					if (menuItemStyle.hasImageArea && menuItemStyle.imageArea[0] < menuItemStyle.subTitleArea[0])
						subTitlePadding -= (menuItemStyle.imageArea[0] + menuItemStyle.imageArea[2]);
					
	            	LinearLayout.LayoutParams subItemParams = new LinearLayout.LayoutParams
	            			(ScreenDims.dp2px(menuItemStyle.subTitleArea[2]), ScreenDims.dp2px(menuItemStyle.height - menuItemStyle.titleArea[1] - menuItemStyle.titleArea[3]));
	            	subtitleView.setLayoutParams(subItemParams);
	            	subtitleView.setPadding(ScreenDims.dp2px(subTitlePadding), 0, 0, 0);
	            	
	            	subtitleView.setTypeface(menuItemStyle.subTitleFont);					
				}
				textLayout.addView(subtitleView);				
				
				itemContainer.addView(textLayout);				
				middleLinearLayout.addView(itemContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(menuItemStyle.height)));
			}
			else{
			// No style - just go with the basics
				itemContainer.setPadding(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
				LinearLayout textLayout = new LinearLayout(this);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				textLayout.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
				nameView = new TextView(this);
				nameView.setTypeface(Typeface.DEFAULT_BOLD);
				nameView.setText(p.title);
				// Same +1000 offset as the styled title, so the touch listener works in both
				// layouts.
				nameView.setId(i+1000);
				nameView.setTextColor(Color.BLACK);
				nameView.setTextSize(16);
				textLayout.addView(nameView);
				
				TextView descriptionView = new TextView(this);				
				if (p.subtitle != null) {					
					descriptionView.setText(p.subtitle);
				}
				else descriptionView.setText("");
				
				descriptionView.setTextColor(Color.DKGRAY);
	            descriptionView.setTextSize(14);
	            textLayout.addView(descriptionView);			
	            
				itemContainer.addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					
				middleLinearLayout.addView(itemContainer, new LinearLayout.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

	
			// Each row gets a tick button on its right edge when favorites are enabled; the tick
			// or grey drawable reflects flagD.
			if (showFavorites) {
				Button favoriteBtn = new Button(this);
				favoriteBtn.setVisibility(View.VISIBLE);
				favoriteBtn.setId(i+2000);
				favoriteBtn.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), ScreenDims.dp2px(20), ScreenDims.dp2px(5));
				
				int buttonDrawable = p.flagD?R.drawable.btn_tick:R.drawable.btn_tick_grey;
				
				favoriteBtn.setBackgroundResource(buttonDrawable);
				
				RelativeLayout.LayoutParams favoriteLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				favoriteLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				itemContainer.addView(favoriteBtn, favoriteLP);	
				
				favoriteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Session ss = Session.getInstance();
						// The program's programId is what gets stored as the selected program ID.
						AppConfig prog = ss.programs.elementAt(v.getId()-2000);
						selectedProgramId = prog.programId;

						if (prog.flagD) {
							((Button) findViewById(v.getId())).setBackgroundResource(R.drawable.btn_tick_grey);
							prog.flagD = false;
						}
						else {
							((Button) findViewById(v.getId())).setBackgroundResource(R.drawable.btn_tick);
							prog.flagD = true;
						}

						// The new state is saved to the database. On the favorites tab the list is
						// rebuilt so that an unticked program disappears.
						ProgramQueries.setFavorite(prog.flagD, prog.programId);						
						if (selectedTab == tabCount-1)
							populateProgramList(); 
					}
				});
			}

	
			// Down highlights the row and turns its title white. Up restores the colors and
			// selects the program. Cancel only restores the colors. Returning true consumes every
			// event for the row.
			itemContainer.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.LTGRAY);
						((TextView) findViewById(v.getId()+1000)).setTextColor(Color.WHITE);
					}
					if (event.getAction()==MotionEvent.ACTION_UP){
						v.setBackgroundColor(Color.TRANSPARENT);
						((TextView) findViewById(v.getId()+1000)).setTextColor(itemTextColor);
						
				        // Saved before setProgramId below replaces the session value.
				        previousProgramId= Session.getInstance().programId;						
						Session ss = Session.getInstance();
						AppConfig prog = ss.programs.elementAt(v.getId());
						selectedProgramId = prog.programId;
						Session.getInstance().setProgramId(selectedProgramId);
						lastProgramRevision = (int) prog.endDate;

						// Check if there is an update available for the selected program
						KeyValue[][] result = TableGateway.queryRows("select OIR_ProgramRevisionNumber" +
								" from CM_PROGRAM" +
								" where ProgramID =" + selectedProgramId +
								" and OrganizationID =" + Session.getInstance().programTable.getOrganizationIdText());
						if (result != null && result[0][0].value != null) {
							long updateCount = Long.parseLong(result[0][0].value.toString());
							Log.i(TAG, "NO REFRESH NEEDED:" + updateCount);
							
							// No pending revision: mark a program as selected, close this screen,
							// optionally store it as the startup program, and open the tab bar.
							if (updateCount == 0) {
								DeviceInfo.programSelected=true;
							    finish();
							    if (startUpInLastProgram)
									TableGateway.updateTable("XCO_SYSTEM", "StartUpProgramID=" +  selectedProgramId, " WHERE SystemID=1");
								TabBarController.openFromBottom(SelectProgramFromListMenuItem.this);							
							}
							else { // We are going to download current revision
								// Prevent user from going back from this screen
								backButton.setClickable(false);
								// A pending revision exists. The back button stays disabled until
								// finishRunnable re-enables it.
								selectProgram(v.getId());
							}
						}
					}
					if (event.getAction()==MotionEvent.ACTION_CANCEL){
						v.setBackgroundColor(Color.TRANSPARENT);
						((TextView) findViewById(v.getId()+1000)).setTextColor(itemTextColor);
					}
					return true;
					}
				});
			// A 1-pixel separator follows every row except the one for the last index in
			// s.programs.
			if (i != Session.getInstance().programs.size() -1) {
				View sep = new TextView(this);
				
					sep.setBackgroundResource(R.drawable.line);
				
				middleLinearLayout.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			
	
	    }		
	}
	
	
	/**
	 * Sets up the back button as "Cancel". Closing it slides sideways when the screen was opened
	 * from a menu item and pushes vertically otherwise; the button is hidden for a tab with a
	 * single menu item. Then it fills the title and subtitle from the parent program row.
	 */
	private void configureHeader() {
		backButton.setBackgroundResource(R.drawable.programsbtn);
		
		RelativeLayout.LayoutParams loginParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(60),ScreenDims.dp2px(36));
		backButton.setLayoutParams(loginParams);
		backButton.setText(R.string.txtCancel);
		
		if(!isTabWithSingleMenuItem){		
			if(cameFromGpMenuItem){
				
				backButton.setOnClickListener(new Button.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						finish();		    		
						overridePendingTransition(R.anim.slide_right1, R.anim.slide_left1);
					}
				});			
			
			} 
			else{
				backButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();		    		
						overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
					}
				});				
			
			}
		}
		else{
			backButton.setVisibility(View.INVISIBLE);
		}

		
		// Reads the title and description from the organization's parent program row.
		String sql = "select TargetProgramSelectionTitle, TargetProgramSelectionDescription from CM_PROGRAM" + 
					" where OrganizationID = " + Session.getInstance().programTable.getOrganizationIdText() +
					" and IsParentProgram = 1";
		
		// A null result leaves both defaults from the string resources.
		KeyValue[][] result = TableGateway.queryRows(sql);
		String mpTitle = SelectProgramFromListMenuItem.this.getString(R.string.multiprogramTitle);
		String mpDescription = SelectProgramFromListMenuItem.this.getString(R.string.multiprogramDescription);
		
		// a value starting with "*" means the menu item's own title or description is used
		if (result != null && result[0][0].value != null) {
		   	mpTitle = result[0][0].value.toString();
		   	if (mpTitle != null && mpTitle.startsWith("*")) {
		   		mpTitle = menuItemInfo != null ? menuItemInfo.targetTitle : SelectProgramFromListMenuItem.this.getString(R.string.multiprogramTitle);
		   	}
		}
		if (result != null && result[0][1].value != null) {
		   	mpDescription = result[0][1].value.toString();
		   	if (mpDescription != null && mpDescription.startsWith("*")) {
		   		mpDescription = menuItemInfo != null ? menuItemInfo.targetDescription : SelectProgramFromListMenuItem.this.getString(R.string.multiprogramDescription);
		   	}
		}		
        super.setTitle4(mpTitle, 0);
        super.setSubtitle(mpDescription);
	}

	/**
	 * Makes the middle layout at least screen height minus 100 dp, paints the page white, and,
	 * when the current program has a watermark image file, sets it scaled to fit as the page
	 * background. The empty white layout appended at the end counts among the fixed views kept by
	 * populateProgramList.
	 */
	private void loadWatermark(){
		middleLinearLayout.setMinimumHeight(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP-100));
		pageLinearLayout.setBackgroundColor(Color.WHITE);
		LinearLayout watermarkBG = new LinearLayout(this);					
		watermarkBG.setBackgroundColor(Color.WHITE);
		watermarkBG.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		String sql = "select WatermarkImageFN from CM_PROGRAM" +
				     " where ProgramID =" + Session.getInstance().programId;
    	
		KeyValue[][] tmpResult = TableGateway.queryRows(sql);
		
		if (tmpResult != null && tmpResult.length > 0) {
			if (tmpResult[0][0].value != null) {
				ImageAssetLoader ial = new ImageAssetLoader(this);
				String imageFile = ial.getFile(tmpResult[0][0].value.toString());
				if (imageFile != null) {
					System.gc();
					// Any earlier watermark bitmap is recycled before a new one is decoded.
					if (watermarkBitmap != null) watermarkBitmap.recycle();
					watermarkBitmap = null;
					watermarkBitmap = BitmapFactory.decodeFile(imageFile);
					
					int h=watermarkBitmap.getHeight();
					int w=watermarkBitmap.getWidth();
					float heightRatio = 1f;
					float widthRatio = 1f;
					float scale = 1f;
					
					// Example: on a 320x480 dip screen with a 640x640 image, heightRatio is 0.75
					// and widthRatio is 0.5. The smaller ratio, 0.5, is used, giving 320x320, so
					// the whole image fits.
					heightRatio = (float) (1f * ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP) / h;
					widthRatio = (float) (1f * ScreenDims.DEVICE_DISPLAY_WIDTH_DIP) / w;
							
					// scale to fit the screen, keeping the aspect ratio
					if (heightRatio>widthRatio) {
						scale = widthRatio;
					} else 
						scale = heightRatio;
								
					h = (int) (scale * h);
					w = (int) (scale * w);
									
					Matrix mx=new Matrix();
			        mx.postScale(scale, scale);
					backgroundBitmap=null;
					backgroundBitmap=Bitmap.createBitmap(watermarkBitmap,0,0,watermarkBitmap.getWidth(),watermarkBitmap.getHeight(),mx, true);
							
					BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
					pageLinearLayout.refreshDrawableState();
					pageLinearLayout.setBackground(bgDrawable);
				}
			}			
		}
		
		middleLinearLayout.addView(watermarkBG);
	}
   
	/**
	 * Position-based background: the left cap for index 0, the right cap for the last index, and
	 * the middle piece for the rest.
	 */
	private void setTabBackground(int i) {
		if (i==0)
			tabViews[i].setBackgroundResource(R.drawable.left_sc_bg);
		else if (i >= tabCount-1)
			tabViews[i].setBackgroundResource(R.drawable.right_sc_bg);
		else
			tabViews[i].setBackgroundResource(R.drawable.middle_sc_bg);
	}
	
	/**
	 * Builds one row of tab labels above the list. Example: with two tags and favorites on,
	 * tabCount is 4; on a 320 dip wide screen each tab is (320-20)/4 = 75 dp wide. Each tab's ID
	 * equals its index, and a click stores that index as selectedTab, resets every tab background,
	 * highlights the chosen tab and rebuilds the list.
	 */
	private void createTabs() {

		LinearLayout buttonContainer = new LinearLayout(this);
		buttonContainer.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), ScreenDims.dp2px(10), ScreenDims.dp2px(10));
		buttonContainer.setGravity(Gravity.CENTER);
		buttonContainer.setBackgroundColor(0xffffffff);
		visibleTabCount = tagList.size() < 4 ? tagList.size() : 4;
		tabCount = visibleTabCount + 1 + (showFavorites ? 1 : 0);
		// A tab index saved from an earlier visit can be beyond the current tab count.
		if (selectedTab >= tabCount) selectedTab = 0;
		int tabWidth = (ScreenDims.DEVICE_DISPLAY_WIDTH_DIP-20)/tabCount;
		
		for (int i=0;i<tabCount;i++) {
			tabViews[i] = new TextView(this);	
			if (selectedTab == i)
				setTabHoverBackground(i);
			else
				setTabBackground(i);

			// Tab 0 is "All". With favorites on, the last tab is favorites, shortened to "My" when
			// there are six tabs (four tags plus All plus favorites). Every other tab shows tag
			// i-1.
			if (i == 0)
				tabViews[i].setText("All");
			else if (i >= tabCount-1 && showFavorites)
				tabViews[i].setText(tabCount > 5 ? "My" : "Favorites");	
			else
				tabViews[i].setText(tagList.elementAt(i-1));
			tabViews[i].setTextSize(12);
			tabViews[i].setTextColor(Color.WHITE);
			tabViews[i].setTypeface(Typeface.DEFAULT_BOLD);
			tabViews[i].setGravity(Gravity.CENTER);
			tabViews[i].setId(i);
					
			LinearLayout.LayoutParams tabBtnParams = new LinearLayout.LayoutParams(ScreenDims.dp2px(tabWidth), ScreenDims.dp2px(35));
			buttonContainer.addView(tabViews[i], tabBtnParams);
			
			tabViews[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedTab = v.getId();
					for (int i=0;i<SelectProgramFromListMenuItem.this.tabCount;i++)
						setTabBackground(i);
					
					setTabHoverBackground(selectedTab);
					
					populateProgramList();
				}
			});
		}
	    middleLinearLayout.addView(buttonContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(35)));
	}
	
	/**
	 * Same position rule as setTabBackground, using the hover drawables for the selected tab.
	 */
	private void setTabHoverBackground(int i) {
		if (i==0)
			tabViews[i].setBackgroundResource(R.drawable.left_sc_bg_hover);
		else if (i >= tabCount-1)
			tabViews[i].setBackgroundResource(R.drawable.right_sc_bg_hover);
		else
			tabViews[i].setBackgroundResource(R.drawable.middle_sc_bg_hover);
	}
	
	/**
	 * Stores the program at the given session index and flags a refresh. It posts
	 * showProgressRunnable after 500 ms on a Handler bound to the calling thread's looper, which
	 * is the UI thread when called from the touch listener.
	 */
	private void selectProgram(int selectedIndex){
				
		selectedProgram = Session.getInstance().programs.elementAt(selectedIndex);
		Log.e("Parse", selectedProgram.title + " OIR=" + selectedProgram.endDate);		
		
		refreshing = true;
		refreshPending = true;
		new Handler().postDelayed(showProgressRunnable, 500);		

	}
	
	
	/**
	 * Runs the setup in a fixed order. Style and menu item data are loaded before super.onCreate,
	 * settings after it, then the header, tags, tabs and watermark. fixedViewCount is captured
	 * only after all of these, and populateProgramList runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

    	if (Session.getInstance().sessionState != null) {
	       	String menuItemStyleName = null;
	       	// With extras, the menu item ID and tag filter come from the intent, and the style
	       	// name comes from the menu item's category when its ID is nonzero. Without extras, a
	       	// custom title background file is read from the first matching Type 36 row.
	       	if (getIntent().getExtras() != null) {
	       		long menuItemId = getIntent().getExtras().getLong("MenuItemID");
	       		tagFilter = getIntent().getExtras().getString("TagFilter");       		
	       		menuItemInfo = new GpMenuItem(menuItemId);
	       		if (menuItemInfo != null && menuItemInfo.gpMenuItemId != 0) {
		       		super.loadMenuItemData(menuItemInfo);
		       		menuItemStyleName = menuItemInfo.category;	       		
	       		}
	       	}
	       	else {
	       		KeyValue[][] result = TableGateway.queryRows("select CustomTitleBackgroundImageFN from CM_GPMENUITEM" +
	       				" where Type =36" +
	       				" AND CustomTitleBackgroundImageFN IS NOT NULL AND OrganizationID =" + Session.getInstance().programTable.getOrganizationIdText());

	       			if (result != null && result.length > 0)
	       				customTitleBackgroundFile = result[0][0].value.toString();       		
	       	}
	       	
	       	// Fallback style name: the SubType of the first Type 36 row for this organization.
	       	if (menuItemStyleName == null) {
	       		KeyValue[][] result = TableGateway.queryRows("select SubType from CM_GPMENUITEM" +
	       				" where Type =36" + 
	       				" AND SubType IS NOT NULL AND OrganizationID =" + Session.getInstance().programTable.getOrganizationIdText());
	       		if (menuItemStyleName == null && result != null && result.length > 0)
	       			menuItemStyleName = result[0][0].value.toString();       		
	       	}

			menuItemStyle = new MenuItemStyle(this, menuItemStyleName, settings);
			itemTextColor = menuItemStyle.hasStyle ? menuItemStyle.titleColor : Color.BLACK;
    	}
       	
    	// If the base screen fails to build, the error is logged and this page closes.
    	try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create page", e);
			finish();
			return;
		}
			
		// Display flags are read from the parent program row; a missing result leaves all three
		// off.
		String sql = "select SortProgramsByName, PromptForFavorite, StartUpInLastProgram" +
				" FROM CM_PROGRAM WHERE IsParentProgram=1";
		
		KeyValue[][] result = TableGateway.queryRows(sql);
		if (result != null && result.length > 0) {
			if (result[0][0].value != null) sortByName = Integer.parseInt(result[0][0].value.toString()) > 0 ? true : false;
			if (result[0][1].value != null) showFavorites = Integer.parseInt(result[0][1].value.toString()) > 0 ? true : false;
			if (result[0][2].value != null) startUpInLastProgram = Integer.parseInt(result[0][2].value.toString()) > 0 ? true : false;
		}
		 	
       	// "CameFromGPMenuItem" has to equal exactly "1" to count; "IsTabWithSingleMenuItem" is
       	// read as a boolean extra.
       	if (getIntent().getExtras() != null) {
       		String fromGpMenuItem = getIntent().getExtras().getString("CameFromGPMenuItem");
       		if(fromGpMenuItem != null && fromGpMenuItem.equals("1"))
       			cameFromGpMenuItem = true;
       		
       		isTabWithSingleMenuItem = getIntent().getExtras().getBoolean("IsTabWithSingleMenuItem");
       	}
		configureHeader();
		
		tagList = ProgramQueries.getProgramTags(tagFilter);
		
		// Tabs are built only when there is a favorites tab or at least one tag. Otherwise
		// selectedTab is forced to 0, so populateProgramList skips tag filtering.
		if (showFavorites || tagList.size() > 0) createTabs();
		else selectedTab = 0;

		loadWatermark();
		// Captured after the tabs and watermark are added. Moving it earlier would make
		// populateProgramList remove those views.
		fixedViewCount = middleLinearLayout.getChildCount();
		populateProgramList();
    }	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the native memory of the last scaled bitmap and of the watermark after the base
		// class has torn down.
		if (backgroundBitmap != null) backgroundBitmap.recycle();
		if (watermarkBitmap != null) watermarkBitmap.recycle();
	}
	
	/**
	 * Code 0 shows the given message. Code 2 shows a "refreshed" message and stores
	 * lastProgramRevision with a pending count of 0, so the next touch on that program skips the
	 * download. Every code, handled or not, then runs finishRunnable on the UI thread.
	 */
	@Override
    public void onSynchDone(int resultCode, String resultMessage) {

    	switch(resultCode) {
    	case 0:
    		ToastHelper.showToastText(this, resultMessage, Toast.LENGTH_SHORT);
    		break;
    		
		case 2:
			ToastHelper.showToastText(this, getResources().getString(R.string.txtParticipantsRefreshed), Toast.LENGTH_SHORT);
			
			//need to update the selected program ID version
			StringBuffer updateSql = new StringBuffer();
			updateSql.append("UPDATE CM_PROGRAM SET").
				append(" ProgramRevisionNumber="+lastProgramRevision+", OIR_ProgramRevisionNumber = 0" +
						" where ProgramID =" + selectedProgram.programId +
						" and OrganizationID =" + Session.getInstance().programTable.getOrganizationIdText());
			TableGateway.executeSql(updateSql.toString());
	    	break;	    	
		}
		runOnUiThread(finishRunnable);
    } 	

	
	/**
	 * Only stores the connection failure text in errorMessage; it shows nothing by itself.
	 */
	Runnable showErrorRunnable = new Runnable() {
		public void run() {
			errorMessage = SelectProgramFromListMenuItem.this.getResources().getString(R.string.txtConnectionFailureTryAgain); 
		}
	}; 	
	

	/**
	 * Builds the progress popup and starts the download of selectedProgram. The popup is full
	 * screen width and 75 pixels high at the bottom. The 250 dp bar is centered by a left margin
	 * of (width - 250)/2, for example 35 dp on a 320 dip screen, with the title at 15 dp and the
	 * description at 55 dp from the top.
	 */
	Runnable showProgressRunnable = new Runnable() {
	public void run() {
		
		long organizationID = Session.getInstance().programTable.getId();

		// inflate the layout of the popup window		
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.parsing_progress_popup,
		(ViewGroup) findViewById(R.id.parsingPopup));

		// create the popup window
		progressPopup = new PopupWindow(popupView, ScreenDims.DEVICE_DISPLAY_WIDTH_PX,75, true);
		progressPopup.setAnimationStyle(android.R.style.Animation_Dialog);		

		progressPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

		RelativeLayout main = (RelativeLayout) popupView.findViewById(R.id.progressMain);
		main.setBackgroundColor(Color.argb(190, 0, 0, 0));
		
		progressBar =(ProgressBar) popupView.findViewById(R.id.progressBar);
		layoutParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(250), ScreenDims.dp2px(10));
        layoutParams.setMargins(ScreenDims.dp2px((ScreenDims.DEVICE_DISPLAY_WIDTH_DIP-250)/2), ScreenDims.dp2px(40), 0, 0);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setProgress((int)progress);
		
   		progressTitleView = (TextView) popupView.findViewById(R.id.titleText);
	    progressTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
	    progressTitleView.setTextSize(16);
	    progressTitleView.setTextColor(Color.WHITE);
	    layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.setMargins(0, ScreenDims.dp2px(15), 0, 0);
	    progressTitleView.setLayoutParams(layoutParams);
	    
	    progressDescriptionView = (TextView) popupView.findViewById(R.id.titleDescription);
	    progressDescriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
	    progressDescriptionView.setTextSize(13);
	    progressDescriptionView.setTextColor(Color.WHITE);
	    layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.setMargins(0, ScreenDims.dp2px(55), 0, 0);
	    progressDescriptionView.setLayoutParams(layoutParams);

		// The task receives this activity twice, as its context and as the listener whose
		// onSynchDone closes the screen, along with the popup views it updates.
		ContentRefreshTask refreshCourseIds = new ContentRefreshTask(SelectProgramFromListMenuItem.this,
				SelectProgramFromListMenuItem.this, selectedProgram.programId, organizationID, true);
		refreshCourseIds.bindViews(main, progressBar, progressTitleView, progressDescriptionView);
		refreshCourseIds.execute();
	}	
	};
	
	
	/**
	 * Ends the selection after a refresh: clears refreshing, optionally stores the program as the
	 * startup program, re-enables the back button, marks a program as selected, closes this screen
	 * and opens the tab bar.
	 */
	Runnable finishRunnable = new Runnable() {
	public void run() {
		refreshing = false;
		
		if(startUpInLastProgram){
			TableGateway.updateTable("XCO_SYSTEM", "StartUpProgramID="+ selectedProgram.programId, " WHERE SystemID=1");
		}
		// re-enable back button
		backButton.setClickable(true);
		DeviceInfo.programSelected=true;
	    finish();
		TabBarController.openFromBottom(SelectProgramFromListMenuItem.this);
		}
	};


}
