/*
 * Shows the pending photo and movie captures held by PhotoMovieCaptureDao as a scrolling list, and
 * lets the user tick rows to delete or upload them. onCreate loads the menu item and its style,
 * then calls f to fill middleLinearLayout with one row per capture: a scaled thumbnail that opens
 * a player or image viewer, date and comment text, and a checkbox. Each tick writes the flag to
 * the store and changes checkedCount, and g shows the delete and upload buttons only while that
 * count is above zero. After a delete, or an upload result arriving in onSynchDone, the count is
 * reset and f and g run again.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.OnSynchDoneListener;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.controls.XCOMediaPlayer;
import com.welvelia.activities.mza.ObjectImageView;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.DateUtils2;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.PhotoMovieCaptureDao;
import com.welvelia.model.MediaRecord2;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.ToastHelper;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CortinaCamGallery extends BaseMenuItem implements OnSynchDoneListener {

	private static final String logTag = CortinaCamGallery.class.getSimpleName();
	public static boolean selectionEnabled = false;
	
	private static final Typeface typeface = null;
	private ImageAssetLoader itemHelper;
	/**
	 * Formats capture times as a short weekday, month, day and 12-hour time; the instance is
	 * static, so every instance of this activity shares it.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d h:mm a");

	/**
	 * Pending captures as last loaded by f; row view ids are indexes into this vector, so it must
	 * stay unchanged between building the rows and handling their clicks.
	 */
	private Vector<MediaRecord2> items;
	private MenuItemStyle layoutConfig; 
	private TransactionItem menuItem; 
	private CaptureOptions pageConfig; 
	private PhotoMovieCaptureDao cameraStore;
	/**
	 * Shared cursor: f points it at each row's record while building, and the click handlers reset
	 * it from the clicked view's id before using it.
	 */
	private MediaRecord2 selectedItem; 

	private long menuItemId;
	private Session session = Session.getInstance();
	
	/**
	 * Row height in dp: the style's height when a style exists, otherwise 44.
	 */
	private int rowHeight; 
	private Bitmap thumbnail; 
	/**
	 * Thumbnail decode settings, filled in onCreate: full size (inSampleSize 1) in RGB_565, which
	 * uses 2 bytes per pixel instead of 4.
	 */
	private BitmapFactory.Options decodeOptions;
	private ImageView dividerView; 
	private ImageView checkBoxView;
	private RelativeLayout bottomBar;
	private Button deleteButton; 
	private Button uploadButton; 
	
	/**
	 * Number of rows currently ticked; f adds one for each selected record while building, row
	 * clicks add or subtract one, and g reads it to show or hide the bottom buttons.
	 */
	private int checkedCount = 0;

	/** 
	 * Refresh the item list from the local store, rebuild the item layouts  
	 * */
	public void f() 
	{
		// Old rows are removed first so repeated calls do not stack rows; the store's selection is
		// cleared before the pending captures are listed again.
		middleLinearLayout.removeAllViews();
		cameraStore.clearSelection();
		items = cameraStore.listPendingCaptures();
		
		if (items.size() > 0)
		{
			ViewGroup.LayoutParams mainParam;
			ViewGroup.LayoutParams nIParam;
			ViewGroup.LayoutParams tVParam;
			ViewGroup.LayoutParams tVParam2;
			
			for (int i = 0; i < items.size(); i++) 
			{
				 selectedItem = items.get(i);

				LinearLayout mainLL = new LinearLayout(this);
				mainParam = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				mainLL.setLayoutParams(mainParam);

				mainLL.setOrientation(LinearLayout.HORIZONTAL);
				
				// The row index is built into every view id: the row is i, the thumbnail i+10000,
				// the title i+20000, the checkbox i+30000 and the text column i+40000; handlers
				// subtract the offset, so thumbnail id 10003 maps to items.get(3).
				mainLL.setId(i);

				LinearLayout nILL = new LinearLayout(this);

				nIParam = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				nILL.setLayoutParams(nIParam);

				nILL.setOrientation(LinearLayout.VERTICAL);
				
				nILL.setId(40000+i);

				TextView tV1=new TextView(this);
				TextView tV2=new TextView(this);

				// Thumbnail, title, subtitle and alternating colours are added only when a style
				// is present; without one the row holds just the checkbox.
				if (layoutConfig != null && layoutConfig.hasStyle)
				{
					mainLL.setBackgroundColor(0);

		            // get the photo or movie image, scale it and add it 
			        if (selectedItem.thumbnailImagePath != null)
			        {
					     // BitmapFactory.decodeFile returns null when the file cannot be decoded,
					     // and then the row gets no thumbnail.
					     thumbnail = BitmapFactory.decodeFile(selectedItem.thumbnailImagePath, decodeOptions);						
		
			             if (layoutConfig.hasImageArea && thumbnail != null)
			             {
			            	ImageButton imageButton = new ImageButton(this);
			 		        imageButton.setId(i+10000);

							Matrix matrix = new Matrix();
							// Scales the thumbnail to exactly the imageArea width and height,
							// ignoring its aspect ratio; e.g. imageArea[2]=80 on a 160-pixel-wide
							// thumbnail gives sizeX 0.5.
							float sizeX = (float) (1.0 * layoutConfig.imageArea[2]) / thumbnail.getWidth();
							float sizeY = (float) (1.0 * layoutConfig.imageArea[3]) / thumbnail.getHeight();
							int x = layoutConfig.imageArea[0];
							matrix.postScale(sizeX, sizeY);
							overlayBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
									thumbnail.getHeight(), matrix, true);

							if (selectedItem.isMovie == true)
							{
								// For movies the scaled thumbnail is copied onto a new ARGB canvas
								// and the play overlay is drawn centred on it; a 160-wide
								// thumbnail with a 60-wide overlay puts the overlay at x=50.
								Bitmap bmOverlay = Bitmap.createBitmap(overlayBitmap.getWidth(), overlayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bmOverlay);
								Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
								canvas.drawBitmap(overlayBitmap, 0, 0, paint);
								Bitmap overlayWithPlayButton = BitmapFactory.decodeResource(getResources(), R.drawable.play_thumbnailoverlay);
								canvas.drawBitmap(overlayWithPlayButton, (overlayBitmap.getWidth()-overlayWithPlayButton.getWidth())/2, (overlayBitmap.getHeight()-overlayWithPlayButton.getHeight())/2, paint);
							    imageButton.setImageBitmap(bmOverlay);
							}
							else 
							{
								imageButton.setImageBitmap(overlayBitmap);
							}
							
							// The button's width covers the image plus its left offset, and that
							// offset becomes left padding, so the image sits imageArea[0] in from
							// the row's left edge.
							int w = layoutConfig.imageArea[2] + layoutConfig.imageArea[0];
							imageButton.setLayoutParams(new ViewGroup.LayoutParams(ScreenDims.dp2px(w), ScreenDims.dp2px(rowHeight)));
							imageButton.setPadding(x, 0, 0, 0);

				            mainLL.addView(imageButton);
		 		           
			            	imageButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) 
								{
						            // Recovers the row index from the id offset; movies open in
						            // XCOMediaPlayer with the file path as StreamURL, and photos
						            // open in ObjectImageView.
						            int id = v.getId()-10000;
						            selectedItem = items.get(id);

									if (selectedItem.isMovie == true)
									{
										Intent xcoMoviePlayerIntent = new Intent();
										
										xcoMoviePlayerIntent.setClass(getApplicationContext(), XCOMediaPlayer.class);
										xcoMoviePlayerIntent.putExtra("StreamURL", selectedItem.photoOrMoviePath);
										xcoMoviePlayerIntent.putExtra("MediaType", "movie");
										startActivity(xcoMoviePlayerIntent);
									}
									else
									{
										Intent imageBrowserIntent = new Intent(CortinaCamGallery.this, ObjectImageView.class);
										imageBrowserIntent.putExtra("imagePath", selectedItem.photoOrMoviePath);
										imageBrowserIntent.putExtra("noTransition", true); 
										startActivity(imageBrowserIntent);
									}
								}
							});			            						        	
			            }						
			        }
		
			        // title 
		            if (layoutConfig.hasTitleArea) 
		            {
						// The title is the capture's saved ISO timestamp, reformatted with
						// dateFormat.
						Date stampDate = DateUtils2.parseIso(selectedItem.savedDateTime);
						String stampDateStr = dateFormat.format(stampDate, new StringBuffer(), new FieldPosition(0)).toString();
						layoutConfig.applyTitleText(tV1, stampDateStr);
						
						tV1.setId(i+20000);

						tV1.setEllipsize(TextUtils.TruncateAt.END);

						// When the image lies left of the title, x becomes the gap between the
						// image's right edge and the title, because the text column follows the
						// image in the row; titleArea[0]=100, imageArea[0]=10 and imageArea[2]=80
						// give x=10.
						int x = layoutConfig.titleArea[0]; 
						if (layoutConfig.hasImageArea)
						{
							if (layoutConfig.imageArea[0] < layoutConfig.titleArea[0])
								x = layoutConfig.titleArea[0] - (layoutConfig.imageArea[0] + layoutConfig.imageArea[2]);
						}
						
						int y = layoutConfig.titleArea[1];					

						// The height includes titleArea[1] because the top offset is applied below
						// as padding inside the view.
						tVParam = new ViewGroup.LayoutParams(ScreenDims.dp2px(layoutConfig.titleArea[2]), ScreenDims.dp2px(layoutConfig.titleArea[3]) + ScreenDims.dp2px(layoutConfig.titleArea[1]));
						tV1.setLayoutParams(tVParam);
						
						Log.i(logTag, "PadY="+y+" row height="+layoutConfig.height);
						Log.i(logTag, "x,y,w,h="+layoutConfig.titleArea[0]+","+layoutConfig.titleArea[1]+","+layoutConfig.titleArea[2]+","+layoutConfig.titleArea[3]);
						
						// pad the title 
						tV1.setPadding(ScreenDims.dp2px(x), ScreenDims.dp2px(y), 0, 0);

						nILL.addView(tV1);
		            }
				              
		            // subtitle 	            
		            if (layoutConfig.hasSubTitleArea && selectedItem.comments != null) 
		            {
					   // A subtitle is added only when the record has comments.
					   layoutConfig.applySubTitleText(tV2, selectedItem.comments);
					
					   int x = layoutConfig.subTitleArea[0]; 
		               if (layoutConfig.hasImageArea)
		            	   if (layoutConfig.imageArea[0] < layoutConfig.subTitleArea[0])  
		            	   {
		            		   x = layoutConfig.subTitleArea[0] - (layoutConfig.imageArea[0] + layoutConfig.imageArea[2]);
		            	   }

		               	// The subtitle takes the row height left under the title: height 60,
		               	// titleArea[1]=5 and titleArea[3]=20 give 35 dp.
		               	tVParam2 = new ViewGroup.LayoutParams(ScreenDims.dp2px(layoutConfig.subTitleArea[2]), ScreenDims.dp2px(layoutConfig.height - layoutConfig.titleArea[1] - layoutConfig.titleArea[3]));
		               	tV2.setLayoutParams(tVParam2);
		               
						nILL.addView(tV2);
		            }
		            
		            mainLL.addView(nILL);

		            // Row parity picks the background colour; a colour of 0 keeps the background
		            // of 0 set above.
		            if (i % 2 == 1) {
		                
		                if (layoutConfig.oddBgColor != 0)
		                	mainLL.setBackgroundColor(layoutConfig.oddBgColor);
		            }
		            else
		            {
		                if (layoutConfig.evenBgColor != 0)
		                	mainLL.setBackgroundColor(layoutConfig.evenBgColor);
		            }

				}				
				
				// checkbox included in all layouts 
				ImageView imageView = new ImageView(this);
				// Every row, styled or not, gets a checkbox, and its image reflects the record's
				// selected flag.
				imageView.setImageResource(selectedItem.selected ? R.drawable.checkbox_ticked : R.drawable.checkbox_unticked);
									 
				// Centres a 30 dp checkbox vertically; a rowHeight of 44 gives 7 dp above and
				// below.
				imageView.setPadding(0, ScreenDims.dp2px(((rowHeight-30)/2)), ScreenDims.dp2px(10), 
						ScreenDims.dp2px(((rowHeight-30)/2)));
									 
				if (selectedItem.selected)
					checkedCount++;

				 imageView.setId(i+30000);
				 ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
												 LinearLayout.LayoutParams.WRAP_CONTENT);
				 imageView.setLayoutParams(mParams);
				
				 // A fill-width wrapper with right gravity pushes the checkbox to the row's right
				 // edge.
				 LinearLayout tmpLL = new LinearLayout(this);
				 tmpLL.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				 tmpLL.setGravity(Gravity.RIGHT);
				
				 tmpLL.addView(imageView);
				
				 mainLL.addView(tmpLL);
				 
				 middleLinearLayout.addView(mainLL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						 LinearLayout.LayoutParams.WRAP_CONTENT));

				 mainLL.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							
							// The row's id is its index, so it finds both the record and the
							// checkbox (index+30000).
							int buttonId = v.getId();
							
							checkBoxView = (ImageView) findViewById(buttonId+30000);	
							
				            selectedItem = items.get(buttonId);

				            if (selectedItem.selected)
				            {
				                selectedItem.selected = false;
				                checkBoxView.setImageResource(R.drawable.checkbox_unticked);
				                --checkedCount;
				            }
				            else
				            {
				                selectedItem.selected = true;
				                checkBoxView.setImageResource(R.drawable.checkbox_ticked);
				                ++checkedCount;
				            }  	
				            
				            // Writes the new flag to the store by capture id, then g shows or
				            // hides the buttons for the new count.
				            cameraStore.setSelected(selectedItem.selected, selectedItem.livePhotoMovieCaptureId);
				            
				            g();

					}});
	            
				 // Dividers are drawn unless a style is present and asks to hide them.
				 if (layoutConfig == null || layoutConfig.hasStyle == false ||
				 	 layoutConfig.hideDividers == false ) {
					 
					 dividerView = new ImageView(this);
					 dividerView.setBackgroundResource(R.drawable.line);
				
					 middleLinearLayout.addView(dividerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				 }						
			}
		}
		
		// Ends the list with a 100-pixel blank spacer after the last row.
		TextView end = new TextView(this);
		end.setHeight(100);
		middleLinearLayout.addView(end);
	}

	/**
     * Force the visibility of the delete and upload buttons if at least one item is selected, invisibility to indicate that
     * no items are currently selected. 
     */
	private void g()
	{
		// The null checks are needed because bottomBar and deleteButton exist only when uploadMode
		// is not 4, and uploadButton only when it is also not 3; INVISIBLE keeps their layout
		// space.
		if (checkedCount > 0)
		{
			if (bottomBar != null) 
				bottomBar.setVisibility(View.VISIBLE);
			if (deleteButton != null) 
				deleteButton.setVisibility(View.VISIBLE);
			if (uploadButton != null) 
				uploadButton.setVisibility(View.VISIBLE);
		}
		else 
		{
			if (bottomBar != null) 
				bottomBar.setVisibility(View.INVISIBLE);
			if (deleteButton != null) 
				deleteButton.setVisibility(View.INVISIBLE);
			if (uploadButton != null) 
				uploadButton.setVisibility(View.INVISIBLE);
		}		
	}
	   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    	        
	    Intent intent = getIntent();
	    menuItemId = intent.getExtras().getLong("MenuItemID");

    	// The menu item is loaded from the MenuItemID extra and handed to the base class before
    	// super.onCreate, so the base setup runs with its data.
    	menuItem = new GpMenuItem(menuItemId);
    	if (menuItem != null && menuItem.gpMenuItemId != 0)
    		super.loadMenuItemData(menuItem);

    	super.onCreate(savedInstanceState);

	    // Capture options, taken from the item's list, decide which footer buttons exist; the
	    // style is scaled to the device width in dp.
	    pageConfig = new CaptureOptions(menuItem.list);
    	layoutConfig = new MenuItemStyle(this, menuItem.subType, settings);
	    layoutConfig.scaleWidth(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP);
		itemHelper = new ImageAssetLoader(this);
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = 1;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

    	super.setTitle4(menuItem.targetTitle, 0);
    	super.setSubtitle(menuItem.subtitle);
        
        this.rowHeight = layoutConfig.hasStyle ? layoutConfig.height : 44; // set default height for all rows 
		cameraStore = new PhotoMovieCaptureDao(); 
        
		// With uploadMode 4 no bottom bar is set up or built, leaving only the list.
		if (pageConfig.uploadMode != 4)
			super.setupBottomBar(); 
		
		// f runs before the footer buttons exist, so it takes the checkbox count, and the
		// visibility update waits for the g call at the end.
		f(); // fill the list with thumbnails
		
		// add the footer for the delete and (optional) upload buttons  
		
		if (pageConfig.uploadMode != 4)
		{
			bottomBar = new RelativeLayout(this);
			// The bar is pinned to the bottom of middleLayout with a translucent black background
			// (alpha 180 of 255).
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ScreenDims.TOOLBAR_HEIGHT_PX);
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomBar.setPadding(0, ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
			middleLayout.addView(bottomBar, rp);
			bottomBar.setBackgroundColor(Color.argb(180, 0, 0, 0));

			deleteButton = new Button(this);
			deleteButton.setBackgroundResource(R.drawable.button_generic);
			deleteButton.setText(R.string.strCortinaCamDelete); 
			deleteButton.setTextColor(Color.WHITE);
			deleteButton.setTextSize(14);
			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(40));
			layoutParams.setMargins(0, 0, 0, 0);
			bottomBar.addView(deleteButton, layoutParams);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletes every capture flagged selected in the store, then zeroes the count
					// before f rebuilds and recounts, so g sees the new total.
					PhotoMovieCaptureDao store = new PhotoMovieCaptureDao(); 
					store.deleteAllSelectedCaptures();
					checkedCount = 0; 
					f(); // refresh the selection list    
					g(); // update the button bar visibility  		
					ToastHelper.showToastWithDuration(CortinaCamGallery.this, getResources().getString(R.string.strCortinaCamDeleted), Toast.LENGTH_SHORT, 10);
				}
			});
			// Mode 3 keeps only the delete button.
			if (pageConfig.uploadMode != 3)
			{
				uploadButton = new Button(this);
				uploadButton.setBackgroundResource(R.drawable.button_generic);
				uploadButton.setText(R.string.strCortinaCamUpload); 
				uploadButton.setTextColor(Color.WHITE);
				uploadButton.setTextSize(14);
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The left margin puts the upload button 120 dp from the right edge; a 320 dp
				// display gives a 200 dp margin.
				layoutParams.setMargins(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 120), 0, 0, 0);
				bottomBar.addView(uploadButton, layoutParams);
				uploadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						Session session = Session.getInstance();
						// The uploader gets this activity as its listener, so its result comes
						// back through onSynchDone.
						RecordUploader recordUploader = new RecordUploader(CortinaCamGallery.this, 
								CortinaCamGallery.this, 
								menuItem.targetTitle,
								menuItem.gpMenuItemId,
								session.accountInfo.getCustomerId());
							recordUploader.start();
					}
				});
			}
			
			g(); // update the bottom button visibility			
		}	
	}

	@Override
	public void onSynchDone(int numericValue, String stringValue) 
	{
		
		// Code 0 shows a failure toast and 1 or 2 a success toast; both reset the count and
		// rebuild from the store's pending list, and other codes are ignored.
		switch(numericValue)
		{
			case 0:
				checkedCount = 0;
				f(); // populate the list with thumbnails
				g(); // update the bottom button visibility
				ToastHelper.showToastWithDuration(CortinaCamGallery.this, getResources().getString(R.string.strCortinaCamSentFailure), Toast.LENGTH_SHORT, 10);
				break;
				
			case 1:
			case 2:
				checkedCount = 0;
				f(); // refresh the items list with pending captures
				g(); // update the bottom button visibility
				ToastHelper.showToastWithDuration(CortinaCamGallery.this, getResources().getString(R.string.strCortinaCamSentSuccess), Toast.LENGTH_SHORT, 10);
				break;
				
			default:
					break; 
		}	
	}

}
