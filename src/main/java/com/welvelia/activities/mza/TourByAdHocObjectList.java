/*
 * Shows the current organization's objects as a list and lets the user add each one to or remove
 * it from a personal tour. onCreate reads intent extras and options, sets up the row style and the
 * tour button, then calls loadObjects to query rows into objects and buildList to draw them;
 * onResume repeats the same load and build. The rows can be filtered by comma-separated preset
 * tags and by the "OnlyShowSelected" option. Tapping a row opens a popup whose buttons open the
 * detail view, toggle tour membership (icon, count and database) or close it. Row view ids encode
 * the list index: i for the row, i+10000 for its title and i+20000 for its tick icon.
 */
package com.welvelia.activities.mza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.database.tables.ObjectWriter;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

public class TourByAdHocObjectList extends BaseMenuItem {
	
	/**
	 * Supplies the organization id that restricts the query in loadObjects.
	 */
	private Session appState13 = Session.getInstance();
    private static final Typeface defaultTypeface = null;
    TextView sectionHeader, selectedTitleView;
    ImageView dividerView, checkIcon;
    LinearLayout listContainer;
    private Vector<PoiDetails> objects;
    private PoiDetails selectedObject;
    TransactionItem menuItem;
    static int selectedIndex = -1;
    
    private long menuItemId;
    private Bitmap thumbnail;
    private Bitmap scaledThumbnail;
    private ImageAssetLoader imageLoader;
    private BitmapFactory.Options decodeOptions;
    private String menuItemStyle;
    private MenuItemStyle styleConfig;
 
    /**
     * Static, so it is shared by every instance; onCreate and onResume set it to zero before each
     * build, and buildList and the popup's tour button change it.
     */
    private static int tickedCount = 0;
    Button tourButton;
    /**
     * When true, the tour button stays GONE whatever the ticked count.
     */
    private boolean hideTourButton;
    
    private String presetTag;
    /**
     * Set from options in onCreate; restricts the query to isInMyTour=1, removes section headers
     * and tick icons, and makes a row tap open the detail view without a popup.
     */
    private boolean onlyShowSelected = false;
    private boolean sortByTitle = false;
    private Options options;
    private String optionsString;
    
    PopupWindow popupWindow; 
   
    /**
     * Set to true when the tour button is clicked.
     */
    public static boolean returnFromTour = false;
    private static final String TAG = TourByAdHocObjectList.class.getSimpleName();
    
    /**
     * Builds the WHERE clause from the tags and the selection flag. For tags "bronze, oil" and
     * onlyShowSelected false it yields "( upper(Tags) like '%%BRONZE%%' OR  upper(Tags) like
     * '%%OIL%%') AND  OrganizationID = N". The "%%" is plain concatenation, so two percent signs
     * reach SQL, where LIKE treats them as wildcards.
     */
    private Vector<PoiDetails> loadObjects(String tags, boolean sortByTitle) {
    	String sql1;
    	Vector<PoiDetails> results;
    	
    	results = new Vector<PoiDetails>();
    	
    	StringBuffer sb = new StringBuffer();
      
    	// Null or empty tags add no tag condition, so every object of the organization can match.
    	if (tags!=null && tags.length()>0) {
    		sb.append("(");
    		String[] presets = tags.split(",");
    		// Each tag is trimmed and uppercased to match against upper(Tags).
    		for (int i=0; i<presets.length; i++) {
    			if (i>0) sb.append(" OR ");
    		
    			// Quotes are doubled so a tag cannot end the SQL string literal
    			sb.append(" upper(Tags) like '%%" + presets[i].trim().toUpperCase().replace("'", "''")+"%%'");
    		}
    		// The trailing AND joins the tag group to the organization condition appended below.
    		sb.append(") AND ");
    	}
    	if (onlyShowSelected) sb.append(" isInMyTour=1 AND ");
    	
        // The ternary tests the same two cases that wrote to sb, so when neither applies the WHERE
        // clause holds only the organization condition.
        sql1 = "select ObjectID, TargetTitle, IsInMyTour, ObjectPageCustomTitle, SortBy, ThumbnailImageFN from CMMZA_OBJECT "+ 
        		"where "+
        ((tags!=null&&tags.length()>0||onlyShowSelected)?sb.toString():"") +
        " OrganizationID = " + appState13.organization.getId() + " ";
        
        // The sort column here is the same column buildList takes its section headers from, which
        // keeps each header letter together.
        if (sortByTitle) sql1 += " order by ObjectPageCustomTitle";
        else sql1 += " order by SortBy";
        Log.i(TAG, "SQL:" + sql1);
        
        // The writer fills the results vector in place, and that same vector is returned.
        ObjectWriter w = new ObjectWriter();
        w.setPendingList(results).loadByKey(sql1);
        
        return results;
    }
 
    /**
     * Creates listContainer inside middleLinearLayout on the first call and empties it on later
     * calls, so the build in onResume replaces the rows instead of adding them a second time.
     */
    private void buildList(boolean sortByTitle) {
        String currentSectionTitle = "";
        
       if (this.listContainer==null) {
    	   listContainer = new LinearLayout(this);
    	   listContainer.setOrientation(LinearLayout.VERTICAL);
    	   middleLinearLayout.addView(listContainer, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
       }
        else listContainer.removeAllViews();
       
        int rowHeight;
        // Unstyled rows use 44 for the row height, which also sizes the tick icon padding:
        // (44-30)/2 gives 7 dp above and below.
        if (styleConfig.hasStyle) rowHeight = styleConfig.height;
        else rowHeight = 44;
       	  
        for (int i = 0; i < objects.size(); i++) {
        	// selectedObject is overwritten for each row; the click handler sets it again from
        	// objects by index.
        	selectedObject = objects.get(i);
        	
        	String sectionTitle = sortByTitle?selectedObject.objectPageCustomTitle:selectedObject.sortBy;
        	if (sectionTitle == null) sectionTitle = "";
            
            // Every section title that starts with a digit is grouped under a single "#" header.
            // An empty sectionTitle gets no header.
            if (sectionTitle.length() > 0 && sectionTitle.substring(0, 1).compareTo("0") >= 0 && sectionTitle.substring(0, 1).compareTo("9") <= 0) sectionTitle = "#";

            // A header is added only when the first character sorts after the previous header. For
            // "Apple", "Avocado", "Bean" this gives "A" at Apple, none at Avocado and "B" at Bean.
            // compareTo is case-sensitive, so lowercase initials sort after every uppercase
            // letter.
            if (sectionTitle.length() > 0 && currentSectionTitle.compareTo(sectionTitle.substring(0, 1)) < 0 && !onlyShowSelected) {
	            LinearLayout spacer6 = new LinearLayout(this);
	            spacer6.setBackgroundColor(backgroundColor);
	            spacer6.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, ScreenDims.dp2px(30)));
	            listContainer.addView(spacer6);
	            
	            sectionHeader = new TextView(this);
	            sectionHeader.setTextSize(21f);
	            sectionHeader.setTextColor(Color.WHITE);
	            sectionHeader.setTypeface(defaultTypeface, Typeface.BOLD);
	            sectionHeader.setText(sectionTitle.substring(0, 1));
	            sectionHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	            spacer6.addView(sectionHeader, new LayoutParams(LayoutParams.FILL_PARENT,ScreenDims.dp2px(30)));
	            
	            currentSectionTitle = sectionTitle.substring(0, 1);
            }
                        
            LinearLayout spacer7 = new LinearLayout(this);
            spacer7.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            spacer7.setOrientation(LinearLayout.HORIZONTAL);
            // The row id is the list index, which the click handler uses both to find the row and
            // to index objects.
            spacer7.setId(i);
            
            TextView titleView10 = new TextView(this);
            
            if (styleConfig != null && styleConfig.hasStyle) {
	            spacer7.setBackgroundColor(Color.TRANSPARENT);
	            
	            // An image is added only when a thumbnail name exists, the loader returns a file,
	            // the style has an image area and the bitmap decodes; otherwise the row has no
	            // image view.
	            if (selectedObject.thumbnailImageFn!=null) {
	            	String filename;
	                filename = imageLoader.getFile(selectedObject.thumbnailImageFn);
	        		if (filename != null)  { 
	        	        thumbnail = BitmapFactory.decodeFile(filename, decodeOptions);
	        	        
	        	        if (styleConfig.hasImageArea) {
	        	    	   if (thumbnail!=null) {
			        	        ImageView imageView = new ImageView(this);
			        	        
			        	        Matrix matrix = new Matrix();
			        	        // imageArea is used as x at [0], width at [2] and height at [3]. A
			        	        // 200x100 bitmap going into a 60x40 area scales by 0.3 and 0.4.
			        	        float scaleWidth = (float) ((1.0f * styleConfig.imageArea[2]) / thumbnail.getWidth());
			        	        float scaleHeight = (float) ((1.0f * styleConfig.imageArea[3]) / thumbnail.getHeight());
			        	        int marginLeft = styleConfig.imageArea[0];

			        	        // RESIZE THE BIT MAP
			        	        matrix.postScale(scaleWidth, scaleHeight);

			        	        // "RECREATE" THE NEW BITMAP
			        	        scaledThumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
			        	        
			        	        imageView.setImageBitmap(scaledThumbnail);
			        	        
			        	        // The view width is x plus width, and x is given as left padding,
			        	        // so the image is drawn from x to x+width inside the row.
			        	        int marginRight=styleConfig.imageArea[2]+styleConfig.imageArea[0]; 
			        	    	imageView.setLayoutParams(new LayoutParams(ScreenDims.dp2px(marginRight), ScreenDims.dp2px(rowHeight)));
			        	    	
			        			imageView.setPadding(ScreenDims.dp2px(marginLeft), 0, 0, 0);
			        	    	spacer7.addView(imageView);
	        	    	   }
	        	        }
	        		}
	            }
	            
	            if (styleConfig.hasTitleArea) {
		            styleConfig.applyTitleText(titleView10, selectedObject.targetTitle);
		            titleView10.setId(i+10000);
		            titleView10.setEllipsize(TruncateAt.END);
		            
		            int titleMarginLeft=styleConfig.titleArea[0];
		            if (styleConfig.hasImageArea) {
		            	if (styleConfig.imageArea[0] < styleConfig.titleArea[0]) {
		            		// When the image lies left of the title, the title's padding counts
		            		// from the image's right edge: image x=10 and w=60 with title x=80
		            		// gives 10.
		            		titleMarginLeft = styleConfig.titleArea[0]-(styleConfig.imageArea[0]+styleConfig.imageArea[2]);
		            	}
		            }
		            
		            int titleMarginTop=styleConfig.titleArea[1];
		            // The height adds titleArea[1] to the height because that same amount is
		            // applied as top padding inside the view.
		            titleView10.setLayoutParams(new LayoutParams(ScreenDims.dp2px(styleConfig.titleArea[2]), ScreenDims.dp2px(styleConfig.titleArea[3]+styleConfig.titleArea[1])));
		            Log.i(TAG, "PadY=" + titleMarginTop+ " row height="+styleConfig.height);
		            Log.i(TAG, "x,y,w,h="+styleConfig.titleArea[0]+","+styleConfig.titleArea[1]+","+styleConfig.titleArea[2]+","+styleConfig.titleArea[3]);
		            titleView10.setPadding(ScreenDims.dp2px(titleMarginLeft), ScreenDims.dp2px(titleMarginTop), 0, 0);
		            titleView10.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		            spacer7.addView(titleView10);
	            }
	            
	            // Backgrounds alternate by index; a colour of 0 leaves the row transparent.
	            if (i % 2 == 0) {
	            	if (styleConfig.evenBgColor!=0) spacer7.setBackgroundColor(styleConfig.evenBgColor);
	            }
	            else {
	            	if (styleConfig.oddBgColor!=0) spacer7.setBackgroundColor(styleConfig.oddBgColor);
	            }
            }
            else {
            	titleView10.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(7), 0, ScreenDims.dp2px(7));
            	titleView10.setTypeface(defaultTypeface, Typeface.BOLD);
            	titleView10.setTextColor(0xFF000000);
            	titleView10.setTextSize(20.0f);
            	titleView10.setId((int) i+10000);
            	
            	titleView10.setText(selectedObject.targetTitle);
            	
            	titleView10.setEllipsize(TruncateAt.END);
            	titleView10.setSingleLine();
            	
            	// The width is display width minus 60 dp, which leaves room for the tick icon.
            	spacer7.addView(titleView10,new LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP-60), LayoutParams.WRAP_CONTENT));
            }
            
            // tickedCount is static and reset before each build, so it counts the ticked
            // objects of the current list.
            if (selectedObject.isInMyTour) tickedCount++;
            
            if (!onlyShowSelected) {
	            //Add tick/cross icon to end of title
	            ImageView tickIcon = new ImageView(this);
	            tickIcon.setImageResource(selectedObject.isInMyTour?R.drawable.checkbox_ticked:R.drawable.checkbox_unticked);
	            tickIcon.setPadding(0,ScreenDims.dp2px((rowHeight-30)/2),ScreenDims.dp2px(10),ScreenDims.dp2px((rowHeight-30)/2));
	            
	            titleView10.setTypeface(defaultTypeface, Typeface.BOLD);
	            // The popup finds this icon again through i+20000.
	            tickIcon.setId(i+20000);
	            tickIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		      
	            // The right-gravity container fills the remaining row width, which pushes the tick
	            // icon to the right edge.
	            LinearLayout arrowContainer = new LinearLayout(this);
	            arrowContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	            arrowContainer.setGravity(Gravity.RIGHT);
	            arrowContainer.addView(tickIcon);
	            spacer7.addView(arrowContainer);
            }
      
            listContainer.addView(spacer7, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            
            spacer7.setOnClickListener(new View.OnClickListener() {
            	
        	   // Reads the index back from the row id set above.
        	   public void onClick(View view) {
        		   int targetItemIndex=view.getId();
        		    
        		   LinearLayout spacer7 = (LinearLayout) findViewById(targetItemIndex);
               	   selectedObject = objects.get(targetItemIndex);
               	   
	       		   // Hides the row and shows it again 100 ms later; the Handler is created on the
	       		   // UI thread, so the runnable runs there.
	       		   spacer7.setVisibility(View.INVISIBLE);
	        		
	        		// Briefly hide the row as tap feedback
	        		Runnable runnable = new Runnable() {
	        			public void run() {
	    	        		LinearLayout spacer7 = (LinearLayout) findViewById(targetItemIndex);
	    	        		spacer7.setVisibility(View.VISIBLE);
	        			}};
	        			
	        		Handler handler = new Handler();   
	        		handler.postDelayed(runnable, 100);
	        		
	                //open popup
	        		 showPopup(targetItemIndex);
        	   }
        	});
                      
            //Layout divider between views
        	if (styleConfig==null ||! styleConfig.hasStyle || !styleConfig.isSelectable ) {
	            dividerView = new ImageView(this);
	            dividerView.setBackgroundResource(R.drawable.line);
	            listContainer.addView(dividerView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          }
        }
        
        //Spacer at bottom of screen for scrolling
        TextView spacer = new TextView(this);
        spacer.setHeight(ScreenDims.dp2px(100));
        listContainer.addView(spacer);
        
        // The tour button shows only when at least one object is ticked and the options have not
        // hidden it.
        if (tickedCount != 0 && !hideTourButton) tourButton.setVisibility(View.VISIBLE);
        else tourButton.setVisibility(View.GONE);
                
    }
 
    /**
     * Passes the object id as the long extra "ObjectID".
     */
    private void openObjectDetail(long objectId) {
    	Intent i = new Intent(getApplicationContext(),ObjectDetailView.class);
    	i.putExtra("ObjectID",objectId);
    	startActivity(i);
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }
    
    /**
     * In selected-only mode the tap goes straight to the detail view, using selectedObject set by
     * the row's click handler.
     */
    private void showPopup(final int index) {
    	
    	if (onlyShowSelected) {
    		openObjectDetail(selectedObject.objectId);
    		return;
    	}
    	
        Button myTourButton;
        Button guideButton;
        Button cancelButton;
        
        // Finds the tapped row's title and tick icon through the id offsets, so the popup buttons
        // can update them.
        selectedTitleView = (TextView) findViewById(index+10000);
        checkIcon = (ImageView) findViewById(index+20000);
        
        final View popupView = getLayoutInflater().inflate(R.layout.tourbyadhocobjectpopup, (ViewGroup)findViewById(R.id.tourPopup));
        
        // Dismisses any popup still showing before the reference is replaced, so only one stays on
        // screen.
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        // A non-focusable popup as wide as the display and 300 dp tall, shown at the bottom.
        popupWindow = new PopupWindow(
        		popupView, 
            ScreenDims.DEVICE_DISPLAY_WIDTH_PX,  
            ScreenDims.dp2px(300), 
            false);   
        
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	    popupWindow.showAtLocation(popupView, Gravity.BOTTOM, ScreenDims.dp2px(10), 0);

	    guideButton = (Button) popupView.findViewById(R.id.tourPopupGuideBtn);
	    myTourButton = (Button) popupView.findViewById(R.id.tourPopupTourBtn);
	    cancelButton = (Button) popupView.findViewById(R.id.tourPopupCancelBtn);
	    
        //Text1
	    TextView text1 = (TextView) popupView.findViewById(R.id.tourPopupText1TV);
	    text1.setText(selectedObject.targetTitle);
	    
	    //Text2
	    TextView text2 = (TextView) popupView.findViewById(R.id.tourPopupText2TV);
    	// The explanation text and the button label follow the object's current membership.
    	if (selectedObject.isInMyTour) {
    		text2.setText(R.string.txtPreviewGuideOrRemoveItFromTour);
    		myTourButton.setText(R.string.txtRemoveMyTour);
    	} else {
    		text2.setText(R.string.txtPreviewGuideOrAddItToTour);
    		myTourButton.setText(R.string.txtAddToMyTour);
    	}
	    
	    guideButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	
	        	openObjectDetail(selectedObject.objectId);
	        	
	        	popupWindow.dismiss();
	        }});
	    
	    // Toggles membership: flips the flag, adjusts tickedCount, swaps the icon, sets the title
	    // italic when added or bold when removed, closes the popup and updates the tour button.
	    // Then it writes the new value through ObjectDao. The listener reads selectedObject when
	    // clicked, not when the popup was built.
	    myTourButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if (!selectedObject.isInMyTour) {
	        		tickedCount++;
	        		checkIcon.setImageResource(R.drawable.checkbox_ticked);
	        		selectedObject.isInMyTour = true;
	        		if (selectedTitleView != null) selectedTitleView.setTypeface(defaultTypeface, Typeface.ITALIC);
	        		
	        		popupWindow.dismiss();
	        		
	        		if (tickedCount==0) tourButton.setVisibility(View.GONE);
	        		else if (!hideTourButton) tourButton.setVisibility(View.VISIBLE);
	        		
	        	} else {
	        		tickedCount--;
	        		checkIcon.setImageResource(R.drawable.checkbox_unticked);
	        		selectedObject.isInMyTour = false;
	        		if (selectedTitleView != null) selectedTitleView.setTypeface(defaultTypeface, Typeface.BOLD);
	        		
	        		popupWindow.dismiss();
	        		
	        		if (tickedCount==0) tourButton.setVisibility(View.GONE);
	        		else if (!hideTourButton) tourButton.setVisibility(View.VISIBLE);
	        		
	        	}
	        	new ObjectDao().setInMyTour(selectedObject.isInMyTour, selectedObject.objectId);
	        }});
    	cancelButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	popupWindow.dismiss();
	        }});
    }
    
    /**
     * Intent extras and options are read before super.onCreate, so these fields are already set
     * when the base class's onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	customTitleBackgroundFile=getIntent().getExtras().getString("CustomTitleBackgroundImageFN");
    	backgroundImagePath=getIntent().getExtras().getString("BackgroundImageFN");
    	suppressSubtitleLine=getIntent().getExtras().getBoolean("SuppressSubtitleLine");
    	backgroundType = 6;
    	Log.i(TAG, "Custom background:"+backgroundImagePath);
    	suppressTitleSubtitle=getIntent().getExtras().getBoolean("SuppressTitleSubtitleText");

    	presetTag = getIntent().getExtras().getString("PresetTag");
    	optionsString = getIntent().getExtras().getString("Options");
    	options = new Options(optionsString);
    	// This must be known before loadObjects, since it changes the query.
    	onlyShowSelected = options.getBooleanValue("OnlyShowSelected");
    	
        super.onCreate(savedInstanceState);
        
        getIntent().getExtras().getString("Title");
		menuItemStyle = getIntent().getExtras().getString("MenuItemStyleString");
    	// The row style is parsed from the intent string and scaled to the display width in dp.
    	styleConfig = new MenuItemStyle(this, menuItemStyle, settings);
    	styleConfig.scaleWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);

    	imageLoader = new ImageAssetLoader(this);    	
    	decodeOptions = new BitmapFactory.Options();
    	// Decodes thumbnails at full resolution in RGB_565, two bytes per pixel.
    	decodeOptions.inSampleSize=1;
    	decodeOptions.inPreferredConfig=Bitmap.Config.RGB_565;

      	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        menuItemId = getIntent().getExtras().getLong("MenuItemID");
        
      	menuItem = new GpMenuItem(menuItemId); 
      	
      	tickedCount = 0;
        tourButton = (Button) findViewById(R.id.baseTourBtn);
        
        tourButton.setBackground(null);
        tourButton.setBackgroundColor(Color.TRANSPARENT);
	    
	    tourButton.setTextColor(ActionBarTheme.getTextColor());
	    tourButton.setVisibility(View.VISIBLE);
	    
	    // The button is hidden only when "BeginTourButtonTitle" is present and its boolean value
	    // is false; otherwise the label is "TourText" or the default string.
	    hideTourButton = options.getStringValue("BeginTourButtonTitle")!=null && !options.getBooleanValue("BeginTourButtonTitle");
	    if (!hideTourButton) {
	    	 String txt_title = options.getStringValue("TourText");
			 if(txt_title!=null) {
				 tourButton.setText(txt_title);
			 }
			 else {
		        tourButton.setText(R.string.txtTour);
			 }
		        
    	} else tourButton.setVisibility(View.GONE);
	    
	    // Opens ObjectListByIsInMyTour and forwards the same title, style, background and option
	    // extras this screen received.
	    tourButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
            returnFromTour=true;
	        	
				Intent i = new Intent(getApplicationContext(),ObjectListByIsInMyTour.class);
				i.putExtra("Title",menuItem.targetTitle);
				i.putExtra("MenuItemID",menuItemId);	     
			    i.putExtra("CustomTitleBackgroundImageFN", customTitleBackgroundFile);
			    i.putExtra("BackgroundImageFN", backgroundImagePath);
			    i.putExtra("MenuItemStyleString", menuItemStyle);	      
			    i.putExtra("SuppressTitleSubtitleText", suppressTitleSubtitle );
			    i.putExtra("SuppressSubtitleLine", suppressSubtitleLine );
				i.putExtra("Options", optionsString);

				startActivity(i);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	        }});
    
        super.setTitle4(menuItem.targetTitle, 0);
        
        super.setSubtitle(menuItem.targetDescription);

    		objects = loadObjects(presetTag, sortByTitle);
    		buildList(sortByTitle);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database so changes made on other screens show. tickedCount is zeroed
		// first because buildList adds to it for each ticked row.
		objects = loadObjects(presetTag, sortByTitle);
		tickedCount = 0;
		buildList(sortByTitle);
        setTopBarEnabled(sortByTitle);
        
	}
}
