/*
 * Builds a vertical roster view with an optional header, followed by one row per MenuItem, each
 * followed by a divider line. A row shows a full-width button image when the item's custom image
 * resolves to a file. Otherwise it shows a small thumbnail, the number-and-name text and an arrow.
 * sourceBitmap and scaledBitmap are reused across rows, and each decoded source is recycled once
 * it has been scaled. Tapping a row hides it for 100 ms and asks the hosting PlayerRosterMenuItem
 * activity to open the player page with the row's item id.
 */
package com.welvelia.activities.gpmenuitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.model.MenuItem;
import com.welvelia.model.MenuItemStyle;
import com.welvelia.edgellhtf.R;

import java.util.Vector;

/**
 * Builds a navigation view for the roster
 * 
 */

public class MenuRowView extends LinearLayout {
	
	private static final String logTag = MenuRowView.class.getSimpleName();
	
	private Vector<MenuItem> menuItems;
	private MenuItem currentItem;
	private View clickedView;
	private Bitmap scaledBitmap, sourceBitmap;
	
	TextView headerView;
	LinearLayout rowView;
	ImageView thumbView;
	ImageView dividerView;
	TextView detailView;
	ImageView arrowView;

	/**
	 * The context must be a PlayerRosterMenuItem, because the click handler casts it to open the
	 * player page.
	 */
	public MenuRowView(Context c, String menuHeader, Vector<MenuItem> items, String name, int bgColor, MenuItemStyle loader) {
		
		super(c);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		menuItems = items;
		
		String path = null;
		
		//Resolves image names to local file paths
		ImageAssetLoader imgLoader = new ImageAssetLoader(c);

		
		//Header label
		headerView = new TextView(c);
		headerView.setText(menuHeader);
		headerView.setTextColor(Color.WHITE);
		headerView.setTextSize(17f);
		headerView.setBackgroundColor(bgColor);
		headerView.setPadding(ScreenDims.dp2px(10), ScreenDims.dp2px(5), 0, ScreenDims.dp2px(5));
		headerView.setTypeface(null, Typeface.BOLD);
		headerView.setTypeface(null, Typeface.ITALIC);
		
		// The header view is always built, but it is added only when a header text is given.
		if(menuHeader != null) {
			this.addView(headerView);		
		}
		
		//Specific height specified per the style
		int rowHeight = 45;
		
		// Rows are 45 dp tall unless the style supplies a non-zero height.
		if(loader!=null && loader.height != 0) {
			rowHeight = loader.height;
		}
		
		for(int i = 0; i < menuItems.size(); i++) {
	
	    	currentItem = menuItems.elementAt(i);
	    	
		    //Base row view
		    rowView = new LinearLayout(c);
		    rowView.setGravity(Gravity.CENTER_VERTICAL);
		    rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(rowHeight)));
		    rowView.setBackgroundColor(Color.TRANSPARENT);
		    rowView.setPadding(0,0,0,0);
		    // The view id is the item id cast to int. The click handler finds the row by this id
		    // and passes it on as the player id, so ids should be unique within the view.
		    rowView.setId((int)currentItem.id);
		    
		    path = null;
		    
			if(currentItem.customButtonImageFileName != null) {
				path = imgLoader.getFile(currentItem.customButtonImageFileName);
			}
				
			// A resolved custom image turns the row into an image-only button, with no text or
			// arrow.
			if(path != null) {
				
				//If there is an icon for the record, add image-only row
				if(sourceBitmap != null && !sourceBitmap.isRecycled()) {
					sourceBitmap.recycle();
				}
				
				sourceBitmap = null;
				sourceBitmap = BitmapFactory.decodeFile(path);
				
				if(sourceBitmap != null) {
					
					scaledBitmap = null;
					// Stretches the image to the full display width in pixels and the row height,
					// without keeping its aspect ratio.
					scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.dp2px(rowHeight), true);
					sourceBitmap.recycle();
			
					thumbView = new ImageView(c);
					thumbView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenDims.dp2px(rowHeight)));
					thumbView.setImageBitmap(scaledBitmap);

					rowView.addView(thumbView);
				}
				
			} else {
				
				path = imgLoader.getFile(currentItem.thumbnailImageFileName);
			
				//Clean up the image that we had before
				System.gc();
				
				//Recycle the old bitmap before decoding a new one
				if(sourceBitmap != null && !sourceBitmap.isRecycled()) {
					sourceBitmap.recycle();
				}
				
				sourceBitmap = null;
				
				//Create a bitmap
				sourceBitmap = BitmapFactory.decodeFile(path);
				
				if(sourceBitmap != null) {
					int h = sourceBitmap.getHeight(), w = sourceBitmap.getWidth();
				
					//Determine how big we want the thumbnail to be
					int maxHeight = 42;
					int maxWidth = 30;
					
					float scaleWidth, scaleHeight, scaleFactor;
					
					// The smaller ratio fits the image inside a 30 by 42 box while keeping its
					// shape; a 60x60 image gives 42/60=0.7 and 30/60=0.5, so it uses 0.5 and
					// becomes 30x30.
					scaleHeight = ((float)maxHeight) / ((float)h);
					scaleWidth = ((float)maxWidth) / ((float)w);
					
					if(scaleWidth < scaleHeight) {
						scaleFactor = scaleWidth;
					} else {
						scaleFactor = scaleHeight;
					}
					
					int newHeight = (int)(((float)h) * scaleFactor);
					int newWidth = (int)(((float)w) * scaleFactor);
					
					scaledBitmap = null;					
					scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
					sourceBitmap.recycle();
					
					thumbView = new ImageView(c);
					// The view box is the same 30 by 42 size, but in dp, so the scaled bitmap is
					// placed inside it.
					thumbView.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(maxWidth), ScreenDims.dp2px(maxHeight)));
					thumbView.setImageBitmap(scaledBitmap);
	
					rowView.addView(thumbView);
				}
				
				// A null number is replaced so the label does not start with "null".
				if(currentItem.playerNumber == null) {
					currentItem.playerNumber = "";
				}
				
				String t = currentItem.playerNumber + "  " + currentItem.firstName + " " + currentItem.lastName;
								
				detailView = new TextView(c);
				detailView.setLayoutParams(new LinearLayout.LayoutParams(ScreenDims.dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 50), LinearLayout.LayoutParams.WRAP_CONTENT));
				detailView.setTextColor(Color.BLACK);
				detailView.setTextSize(20f);
				detailView.setTypeface(null, Typeface.BOLD);
				detailView.setPadding(ScreenDims.dp2px(5), 0, 0, 0);
				// Offsetting by 10000 keeps the label's id apart from the row ids.
				detailView.setId(rowView.getId() + 10000);
				detailView.setText(t);
				rowView.addView(detailView);
				
				//Add the little arrow so it is obvious it isa menu level item
				arrowView = new ImageView(c);
				arrowView.setBackgroundResource(R.drawable.gt);
				arrowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(42)));
				rowView.addView(arrowView);
			}
			
		    this.addView(rowView);
		    
		    // Each row gets its own listener; v is the row itself.
		    rowView.setOnClickListener( new View.OnClickListener() {
		    
		    	public void onClick(View v) {
		    		clickedView = v;
			    	long id = v.getId();
			    	
			    	LinearLayout ll = (LinearLayout)findViewById(v.getId());
			    	ll.setVisibility(LinearLayout.INVISIBLE);
		   
			    	// The runnable reads clickedView when it runs, so it shows again whichever row
			    	// was clicked last.
			    	Runnable reinstateInvisibleMenuRow = new Runnable() {
			    		public void run() {
			    			
			    			((LinearLayout)findViewById(clickedView.getId())).setVisibility(LinearLayout.VISIBLE);
			    		}
			    	};
			    
			    	//Return to normal after 100 ms
			    	(new Handler()).postDelayed(reinstateInvisibleMenuRow, 100l);
			    	
			    	Context c = v.getContext();
			    	// Rows are added straight to this view, so the parent is this MenuRowView.
			    	MenuRowView mr = (MenuRowView)v.getParent();
			    	
			    	((PlayerRosterMenuItem)c).openPlayerPage(mr, PlayerDetails.class, name, id);
			    }
			});
		    
			//Line rules		
			dividerView = new ImageView(c);
			// A divider follows every row, including the last one.
			dividerView.setBackgroundResource(R.drawable.line);
			this.addView(dividerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
	}
		
}
