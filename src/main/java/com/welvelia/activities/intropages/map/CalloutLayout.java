/*
 * Positions a callout box over a map item. It scales the item's stored x and y to the map's
 * currently displayed size and places the box above the pin.
 */
package com.welvelia.activities.intropages.map;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.MapItem;

public class CalloutLayout extends LinearLayout {

	private static final String TAG = CalloutLayout.class.getSimpleName();
	
	RelativeLayout.LayoutParams params;
	
	private int mapWidth, mapHeight;
	private MapItem poi;
	int anchorX, anchorY;
	
	public CalloutLayout(Context context, 
			             MapItem item, 
						 int anchorX,
						 int anchorY) {
		super(context);
		poi = item;
		mapWidth = item.x;
		mapHeight = item.y;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}
	
	public void reposition(int offsetX, 
			        int offsetY, 
			        int mapX, 
			        int mapY, 
			        int currentMapWidth, 
			        int currentMapHeight) {
	
		int absX, absY, layoutXpx, layoutYpx;
		
		// Scales item.x by mapX/currentMapWidth; e.g. mapX 800, item.x 500, currentMapWidth 1000
		// and offsetX 20 give 400 + 20 = 420. The float cast keeps the fraction until the final
		// truncation.
		absX = (int) ((float) mapX * mapWidth / currentMapWidth) + offsetX;
		absY = (int) ((float) mapY * mapHeight / currentMapHeight) + offsetY;	
		
		Log.i(TAG, "Reposition annotation base x,y:" + absX + "," + absY);		
		
		layoutXpx = absX - ScreenDims.dp2px(100);  // 200 is the width of the callout popup
		// Lifts the box by the full anchorY for built-in pins, whose bottom sits on the point, or
		// by half of it for custom pin images, which are centred on it.
		layoutYpx = absY - ((poi.pinImage == null? anchorY : anchorY/2) + ScreenDims.dp2px(62)); // 62 is to place the popup above the pin image
				
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params.leftMargin = layoutXpx;
		params.topMargin = layoutYpx;
		// The right and bottom margins mirror the left and top ones so the offsets do not shrink
		// the space left for the wrapped content.
		params.rightMargin = - layoutXpx;	
		params.bottomMargin = - layoutYpx;
        this.setLayoutParams(params);
		
		Log.i(TAG, "Reposition annotation final x,y:" + layoutXpx + "," + layoutYpx);
	}
	
}
