/*
 * Draws one map item as a tappable pin on a RelativeLayout overlay and manages the callout that
 * opens above it. The constructor loads a custom pin image scaled to the item's bounds, or falls
 * back to a coloured built-in drawable, then wires the tap handler. reposition later places the
 * pin from the item's stored coordinates and the map's displayed size. A tap either closes the
 * open callout for this item or builds a new one and updates the shared info label. The static
 * selectedPoiId, calloutOpen and hasInfoText are shared by all pins, so only one callout is
 * tracked at a time.
 */
package com.welvelia.activities.intropages.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.common.AutoResizeTextView;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.assets.BitmapHelper;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.content.db.LocationDao;
import com.welvelia.model.RouteSettings;
import com.welvelia.model.MapItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.ObjectOpener;

import java.util.Vector;

public class MapPin extends ImageView implements View.OnTouchListener {

	private static final String TAG = MapPin.class.getSimpleName();
	
	RelativeLayout.LayoutParams params;
	
	private final Activity activity;
	public  MapItem         poi;

	private boolean selected = false;

	private ObjectOpener infoLoader;
	private RouteSettings poiDetails;
	private MapIntroState tourState;

	private Vector<Long> visitedIds = null;
	
	/**
	 * Item coordinates are copied at construction, and reposition scales these copies, so later
	 * changes to poi.x and poi.y are not seen.
	 */
	private int poiX, poiY;
	/**
	 * Pin size in pixels, set by loadPinImage and used to centre both the pin and its callout.
	 */
	private int pinWidth, pinHeight;
	
	private ImageView mapImage;
	private TextView label;
	private String options;
	/**
	 * Shared by every pin and set by whichever pin last built a callout: true when that callout
	 * showed a description.
	 */
	public static boolean hasInfoText = false;

	/**
	 * Holds the selected pin's ID only while calloutOpen is true; pin IDs may be zero.
	 */
	private static long selectedPoiId = 0;	
	/**
	 * Together with selectedPoiId, this tells a tapped pin whether its own callout is the open
	 * one.
	 */
	private static boolean calloutOpen = false;
	
	public MapPin(Activity activity, 
					  	MapItem poi, 
					  	MapIntroState tourState, 
					  	ImageView mapImage, 
					  	TextView infoLabel, 
					  	boolean selectedOnStart,
					  	String optionString) {
		
		super(activity);
		this.activity = activity;
		this.tourState = tourState;
		this.poi = poi;
		
		loadPinImage();
		setupClickListener();

		poiX = poi.x;
		poiY = poi.y;
		
		this.mapImage = mapImage;
		
		// selectedOnStart decides whether taps on this pin also rewrite the info label.
		selected = selectedOnStart;
		this.label = infoLabel;	
		options = optionString;

	}
	
	/**
	 * Uses the item's own image when its path resolves. The size comes from pinBounds right and
	 * bottom, taken as pixels, when both are nonzero; otherwise it comes from the decoded bitmap's
	 * size passed through dp2px. With no image path, a built-in drawable is chosen by colour code
	 * and the size is fixed at 25 by 58 dp.
	 */
	private void loadPinImage() {
		
		Bitmap theBitMap  = null;

		int pinResourceId = R.drawable.xco_pin_narrow_purple; // fallback option
		
		String thePath;	
		if (poi.pinImage != null) {
			thePath = new ImageAssetLoader(activity).getFilePath(poi.pinImage);
		} else {
			thePath = null;
		}
		if (thePath != null) {	
	
	            BitmapFactory.Options theOptions = new BitmapFactory.Options();
	      		Bitmap decodedBitMap = BitmapFactory.decodeFile(thePath, theOptions);
	      		
	      	  	if(poi.pinBounds != null  &&
		         	  poi.pinBounds.right != 0 &&
		          	  poi.pinBounds.bottom != 0   ) {
	      		    pinWidth = poi.pinBounds.right;
	            	pinHeight = poi.pinBounds.bottom;
	            	Log.e(TAG, "Create pin 1 image:" +pinWidth + "," + pinHeight);
	      	   } else {
	            	pinWidth = ScreenDims.dp2px(decodedBitMap.getWidth());
	            	pinHeight = ScreenDims.dp2px(decodedBitMap.getHeight());
	            	Log.e(TAG, "Create pin 2 image:" +pinWidth + "," + pinHeight);
	      	   }
	            theBitMap = Bitmap.createScaledBitmap(decodedBitMap,
	          		    	pinWidth,
		              		pinHeight,
		              		true);
	            // createScaledBitmap can return the same bitmap when no scaling is needed, so the
	            // decoded bitmap is recycled only when a new copy was made.
	            if (theBitMap != decodedBitMap) {
	                BitmapHelper.recycle(decodedBitMap);
	            }
	            setImageBitmap(theBitMap);
	      }
			  
	     if (theBitMap == null)  {
		  // highlighted takes precedence over pinColor. An unrecognized code keeps the purple
		  // fallback chosen above, e.g. "org" gives purple.
		  if ((poi.highlighted)  || (poi.pinColor.equalsIgnoreCase("RED"))) {
				  pinResourceId = R.drawable.xco_pin_narrow_red;
		  } else if (poi.pinColor.equalsIgnoreCase("BLU")) {
			  	pinResourceId = R.drawable.xco_pin_narrow_blue;
		  } else if (poi.pinColor.equalsIgnoreCase("BLK")) {
		  	    pinResourceId = R.drawable.xco_pin_narrow_black;
		  } else if (poi.pinColor.equalsIgnoreCase("PPL")) {
		  	    pinResourceId = R.drawable.xco_pin_narrow_purple;
		  } else if (poi.pinColor.equalsIgnoreCase("YEL")) {
			  	pinResourceId = R.drawable.xco_pin_narrow_yellow;  
		  } else if (poi.pinColor.equalsIgnoreCase("WHT")) {
			    pinResourceId = R.drawable.xco_pin_narrow_white; 
		  } else if (poi.pinColor.equalsIgnoreCase("GRN")) {
			  pinResourceId = R.drawable.xco_pin_narrow_green;  
		  }
		  // The fallback is set as the background, not the image, unlike a custom pin.
		  setBackgroundResource(pinResourceId);
		  pinWidth = ScreenDims.dp2px(25);
		  pinHeight = ScreenDims.dp2px(58);
		 
	    }
	}
	
   /**
    * Builds the callout for the tapped pin, removes other overlay views from the pin's parent, and
    * adds the callout positioned above the pin. The returned CalloutLayout is already attached.
    */
   private CalloutLayout createCallout(final View clickedPin) {

      	CalloutLayout callout = new CalloutLayout(clickedPin.getContext(), ((MapPin) clickedPin).poi, pinWidth, pinHeight);

		callout.setBackgroundResource(R.drawable.map200annotation);
		
		// infoLoader is a field, so once an earlier tap sets it, it stays in use even when this
		// condition is false later.
		if (! (tourState.isLocationMode()) && poi.objectId != 0L) {
			infoLoader = new ObjectOpener(poi.objectId);
			infoLoader.loadObjectIds();
		}

		RelativeLayout calloutContent = new RelativeLayout(clickedPin.getContext());
		calloutContent.setLayoutParams(new RelativeLayout.LayoutParams(
				ScreenDims.dp2px(200), RelativeLayout.LayoutParams.MATCH_PARENT));

		// There are two layouts. With a description, a bold name sits over a smaller description,
		// each cut to a length limit. Without one, only the name is shown, in a text view that
		// shrinks from 16 to 8 before ellipsizing over two lines.
		if (poi.description != null && poi.description.equalsIgnoreCase("") == false) {

			hasInfoText = true;
			
			TextView caption = new TextView(clickedPin.getContext());
			caption.setTypeface(null, Typeface.BOLD);
			caption.setTextColor(0xffffffff);

			TextView details = new TextView(clickedPin.getContext());
			details.setTextColor(0xffffffff);
			details.setTextSize(11);

			int capLen = 28;
			int detLen = 35;

			RelativeLayout.LayoutParams capParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			capParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			capParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);

			RelativeLayout.LayoutParams detParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			detParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			detParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			ImageView infoIcon = null;

			// The info icon appears only when infoLoader reports a target. The text then moves
			// right by 32 dp and the limits shrink to 25 and 30 characters.
			if (infoLoader != null && infoLoader.hasTarget()) {

				infoIcon = new ImageView(clickedPin.getContext());
				infoIcon.setImageResource(R.drawable.small_info_icon);

				RelativeLayout.LayoutParams iconParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				infoIcon.setPadding(ScreenDims.dp2px(7),
						ScreenDims.dp2px(12), 0, 0);

				calloutContent.addView(infoIcon, iconParams);

				caption.setPadding(ScreenDims.dp2px(32),
						ScreenDims.dp2px(3), 0, 0);

				// Check for long text, adjust offets for icon
				capLen = 25;
				detLen = 30;

				details.setPadding(ScreenDims.dp2px(32),
						ScreenDims.dp2px(33), 0, 0);

			} else {

				caption.setPadding(ScreenDims.dp2px(5),
						ScreenDims.dp2px(3), 0, 0);

				capParams.addRule(RelativeLayout.CENTER_IN_PARENT,
						RelativeLayout.TRUE);

				details.setPadding(ScreenDims.dp2px(5),
						ScreenDims.dp2px(33), 0, 0);

				detParams.addRule(RelativeLayout.CENTER_IN_PARENT,
						RelativeLayout.TRUE);
			}

			// Layout the header text
			if (poi.name.length() > capLen) {
				// Names longer than capLen keep capLen minus one characters plus two dots; e.g.
				// with capLen 28, a 40-character name becomes 27 characters and "..", 29 in all.
				// Shorter names get a space on each side.
				caption.setText(poi.name.substring(0, capLen - 1) + "..");
			} else {
				caption.setText(" " + poi.name + " ");
			}
			calloutContent.addView(caption, capParams);

			// The same rule applies to the description, with three dots: with detLen 35, a
			// 50-character description becomes 34 characters and "...".
			if (poi.description.length() > detLen) {
				details.setText(poi.description.substring(0, detLen - 1) + "...");
			} else {
				details.setText(poi.description + " ");
			}
			calloutContent.addView(details, detParams);
			callout.addView(calloutContent);

		} else {

			hasInfoText = false;
			
			AutoResizeTextView caption1 = new AutoResizeTextView(clickedPin.getContext());
			caption1.setEllipsize(TextUtils.TruncateAt.END);
			caption1.setGravity(Gravity.CENTER);
			caption1.setTextSize(16);
			caption1.setMinTextSize(8);
			caption1.setMaxLines(2);
			caption1.setTextColor(0xffffffff);

			RelativeLayout.LayoutParams capParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					ScreenDims.dp2px(30));
			capParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			capParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);

			if (infoLoader != null && infoLoader.hasTarget()) {
				ImageView info = new ImageView(clickedPin.getContext());
				info.setImageResource(R.drawable.small_info_icon);

				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				info.setPadding(ScreenDims.dp2px(7),
						ScreenDims.dp2px(13), 0, 0);

				calloutContent.addView(info, iconParams);
				capParams.setMargins(ScreenDims.dp2px(30),
						ScreenDims.dp2px(7), ScreenDims.dp2px(5), ScreenDims.dp2px(10));

			} else {

				capParams.setMargins(ScreenDims.dp2px(8),
						ScreenDims.dp2px(7), ScreenDims.dp2px(8), ScreenDims.dp2px(5));
			}

			caption1.setText(poi.name);
			calloutContent.addView(caption1, capParams);
			callout.addView(calloutContent);
		}

		RelativeLayout viewGroup = (RelativeLayout) clickedPin.getParent();

		if (viewGroup != null) {
			// The loop compares exact classes, so views that are neither MapPin nor PinHighlight,
			// such as an earlier callout, are removed, while pins and highlights stay.
			for (int i = 0; i < viewGroup.getChildCount(); i++) { 
				if ((viewGroup.getChildAt(i).getClass() != MapPin.class) 
						&& (viewGroup.getChildAt(i).getClass() != PinHighlight.class))
					viewGroup.removeView(viewGroup.getChildAt(i));
			}
		}

		// Tapping the callout opens the item's object view when infoLoader has a target. Otherwise
		// it clears the shared selection and removes itself, leaving the pin as if it had not been
		// tapped.
		callout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (infoLoader != null && infoLoader.hasTarget()) {
					infoLoader.openObjectView(activity, poi.name, options, true);
				} else {
					selectedPoiId = 0;					
					calloutOpen = false;
					((RelativeLayout) view.getParent()).removeView(view);
				}
			}
		});

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		int pinLeft = clickedPin.getLeft();
		int pinTop = clickedPin.getTop();
		// Centres the 200 dp callout on the pin: e.g. pin left 300 and pinWidth 50 give 325 minus
		// dp2px(100) as the left margin, and the top sits dp2px(62) above the pin's top.
		int pinOffsetX = pinWidth / 2;
		int pinOffsetY = - ScreenDims.dp2px(62); // 62 px is pin draw offset
	
		int layoutXdp = (pinLeft + pinOffsetX) - ScreenDims.dp2px(100);
		int layoutYdp = (pinTop + pinOffsetY);
		
		params.leftMargin = layoutXdp;
		params.topMargin = layoutYdp;
		params.rightMargin = - layoutXdp;	
		params.bottomMargin = - layoutYdp;
		
		viewGroup.addView(callout, params);
		return callout;
	}
	
	/**
	 * A tap toggles the callout. A second tap on the pin whose callout is open closes it, and any
	 * other tap opens a new callout for this pin, replacing the previous one.
	 */
	private void setupClickListener() {
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {				
				
				// Matching is by objectId through the static fields, since this pin instance keeps
				// no record of its own callout.
				if (calloutOpen && selectedPoiId == poi.objectId) {
					
					RelativeLayout viewGroup = (RelativeLayout) view.getParent();
					if (viewGroup != null) {
						for (int i = 0; i < viewGroup.getChildCount(); i++) {
							if ((viewGroup.getChildAt(i).getClass() != MapPin.class) && 
									(viewGroup.getChildAt(i).getClass() != PinHighlight.class) )
								viewGroup.removeView(viewGroup.getChildAt(i));
						}
					}
					
					selectedPoiId = 0;
					calloutOpen = false;
					// Clearing happens only for pins created with selectedOnStart, but in item
					// mode the label is then reset to the info title regardless of selected.
					if (selected == true) label.setText("");
					if(tourState.isItemMode()) {
						label.setText(tourState.getInfoTitle());
					}
					
				} else {
				
					createCallout(view);
					// The text size is reset to 18 on each open, before a summary may lower it to
					// 12.
					label.setTextSize(18);
					
					if (selected == true) {
						
						// For a selected pin, the label shows the LocationDao summary if there is
						// one, otherwise the name. Items flagged showTourTitle instead show the
						// tour info title in item mode, or nothing.
						if (poi.showTourTitle == false) {							
							if (poi.objectId != 0L) {
								poiDetails = new LocationDao(poi.objectId);
								if (poiDetails.summary != null) {
									label.setText(poiDetails.summary);
									label.setTextSize(12);
								} else {
									label.setText(poi.name);
								}
							} else {
							    label.setText(poi.name);
							}
						} else {
							if(tourState.isItemMode()) { 
								label.setText(tourState.getInfoTitle());
							} else {
								label.setText( "" );
							}
						}
					}
					// Recorded last, after createCallout and the label, so the shared state names
					// this pin only once its callout exists.
					selectedPoiId = poi.objectId;
					calloutOpen = true;
				}
			}
		});
	}
	
	/**
	 * Opens this pin's callout without a tap and without touching the label.
	 */
	public void select() {
		createCallout(this);
		selectedPoiId = poi.objectId;
		calloutOpen = true;
	}
	
	
	/**
	 * Scales the stored item coordinates to the displayed map, offsets them, then places the pin:
	 * built-in pins put their bottom centre on the point, custom images their centre. E.g. mapX
	 * 800, poiX 250, currentMapWidth 1000 and offsetX 10 give 210, and a pinWidth of 40 gives a
	 * left margin of 190.
	 */
	public void reposition(int offsetX, 
					int offsetY, 
					int mapX, 
					int mapY,
					int currentMapWidth,
					int currentMapHeight) {
		
		int absX, absY, layoutXpx, layoutYpx;
		
		absX = (int) ((float) mapX * poiX / currentMapWidth) + offsetX;
		absY = (int) ((float) mapY * poiY / currentMapHeight) + offsetY;	
		
		layoutXpx = absX - (pinWidth / 2);
		layoutYpx = absY - (poi.pinImage == null ? pinHeight : pinHeight / 2);
				
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params.leftMargin = layoutXpx;
		params.topMargin = layoutYpx;
		params.rightMargin = - layoutXpx;	
		params.bottomMargin = - layoutYpx;
		
        this.setLayoutParams(params);
	
	}

	public MapItem getPOI() {
		return poi;
	}
	
	/**
	 * Takes effect only where the pin is registered as a touch listener. Returning true reports
	 * the event as handled after the map image has received it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Forward touch events to the map image
		mapImage.dispatchTouchEvent(event);
		return true;
	}
}
