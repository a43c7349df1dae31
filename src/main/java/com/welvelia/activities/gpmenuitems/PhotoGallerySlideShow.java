/*
 * Shows the gallery's photos full screen, one page at a time, in a ViewAnimator that holds at most
 * two pages while a change is under way. A swipe or a timer tick inflates the next page, shows it,
 * then removes the old one and recycles its images. A tap toggles a header popup with the position
 * and a footer popup with back, play, caption and share buttons. It reads and writes the shared
 * lists and caption flags on PhotoGallery and PhotoGalleryPage, so other screens see the caption
 * state it leaves behind.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.ShareContentUsingOtherApps;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;

import java.util.Timer;
import java.util.TimerTask;

public class PhotoGallerySlideShow extends Activity {
	
	private static final String logTag = PhotoGallerySlideShow.class.getSimpleName();
	private ViewAnimator slideAnimator;
	/**
	 * Replaced on every start, so cancel() on this field stops only the latest timer.
	 */
	private Timer slideShowTimer = new Timer();
	/**
	 * Read by the header text, the play icon and the share button, and cleared whenever the timer
	 * is cancelled.
	 */
	public boolean isSlideShowRunning = false;
	private int autoStartSlideShow ;
	private int slideDelayMs = 0; 
	private int touchStartX, touchEndX; 
	private int currentIndex;
	private PopupWindow headerPopup;
	private PopupWindow footerPopup;
	private boolean shareDisabled;
	
	/**
	 * Picks which display dimension serves as popup width; it changes only in
	 * onConfigurationChanged, so it stays false until the first rotation.
	 */
	private boolean isLandscape = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A failure in the base setup or window flags is logged and closes this page rather than
		// leaving a half-built screen.
		try {
			super.onCreate(savedInstanceState);			
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		} catch(Exception e) {
			Log.e(logTag, "Failed to create page", e);
			finish();
			return;
		}
		
		Log.e (logTag, "In photo gallery slide show");
		
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		PhotoGalleryPage.captionsHidden = false;
		
		currentIndex = this.getIntent().getExtras().getInt("imageIndex");
		shareDisabled = this.getIntent().getExtras().getBoolean("disableShare");
		
		autoStartSlideShow = this.getIntent().getExtras().getInt("startSlideShow");
		// Zero here means the extra was not passed; for example a session setting of "4" gives
		// 4000 ms.
		slideDelayMs = this.getIntent().getExtras().getInt("delayBetweenImagesInMS");
		
		//If no delay between images was passed, fall back to the session's setting (in seconds)
		if(slideDelayMs==0) slideDelayMs = Integer.parseInt(Session.getInstance().settings.getSlideShowDelaySeconds())*1000;
		
		// It runs before setContentView near the end of onCreate, which the platform requires for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		slideAnimator = new ViewAnimator(this);
		slideAnimator.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		slideAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));		
		
		// Tracking and every photo's inflated flag are reset before the first page is built, so
		// this screen starts from the same state whatever an earlier visit left.
		PhotoGalleryPage.initImageTracking();
		for(int i = 0; i < PhotoGallery.photos.size(); i++) {
			PhotoGallery.photos.get(i).inflated = false;
		}		
		
		try {
			// currentIndex comes straight from the extras; an index outside the photo list lands
			// in the catch and closes this page.
			slideAnimator.addView(PhotoGallery.photos.get(currentIndex).inflatePage(this), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));			
			// With a single child, showNext wraps back to index 0, so this just displays the
			// opening page.
			slideAnimator.showNext();
		} catch(Exception e) {
			e.printStackTrace();
			finish();
			return;
		}		
		
		setContentView(slideAnimator);
		//swipe left/right to change image, tap to toggle the popups
		slideAnimator.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch (View v, MotionEvent event) 
			{			
				// Only the horizontal position is kept; vertical movement is ignored.
				if(event.getAction() == MotionEvent.ACTION_DOWN) 		
				{					
					touchStartX = (int)event.getX();
				}				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{					
					touchEndX = (int) event.getX();
					boolean isPopupShowing = arePopupsShowing();					
										
					Log.i(logTag, "Diff:" + (touchStartX-touchEndX));
					// Swiping left goes forward: down at x=300 and up at x=200 gives 100, more
					// than 5 px. A movement of 5 px or less either way counts as a tap.
					if((touchStartX-touchEndX)>5) {
						
						if(currentIndex < (PhotoGallery.photos.size()-1)) {
							currentIndex++;
							// After the increment currentIndex is at least 1, so the new page goes
							// in at index 1. The following showNext and removeViewAt(0) leave it
							// as the only child.
							slideAnimator.addView(PhotoGallery.photos.get(currentIndex).inflatePage(PhotoGallerySlideShow.this),
									currentIndex == 0 ? 0 : 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));							
							slideAnimator.showNext();		
							slideAnimator.removeViewAt(0);						
							PhotoGalleryPage.recycleOldImages();							
							dismissPopups();
							
							PhotoGalleryPage.captionsHidden = false;
							PhotoGallery.photos.get(currentIndex).updateCaptionVisibility();		
						}						
					} else if ((touchEndX-touchStartX)>5) {
						
						// Swiping right goes back. The earlier page is still added after the
						// current one, so the same show-then-remove sequence applies.
						if(currentIndex>=1) {
							currentIndex--;
							slideAnimator.addView(PhotoGallery.photos.get(currentIndex).inflatePage(PhotoGallerySlideShow.this), 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
							slideAnimator.showNext();		
							slideAnimator.removeViewAt(0);						
							PhotoGalleryPage.recycleOldImages();							
							dismissPopups();	
							
							PhotoGalleryPage.captionsHidden = false;
							PhotoGallery.photos.get(currentIndex).updateCaptionVisibility();		
						}
					} else {
						// The popup state was read before any swipe handling; the fields are
						// non-null only while the popups are up.
						if(isPopupShowing==false) {
							PhotoGalleryPage.captionsHidden = true;						
							showHeaderPopup();
							showFooterPopup();
							PhotoGallery.photos.get(currentIndex).updateCaptionVisibility();
						} else {
							PhotoGalleryPage.captionsHidden = false;
							dismissPopups();	
							PhotoGallery.photos.get(currentIndex).updateCaptionVisibility();
						}
					}
					Log.e (logTag, "ImageIndex:" + currentIndex);
				}
				// Consuming every event keeps the listener receiving the ACTION_UP that follows
				// each ACTION_DOWN.
				return true;
			}
		});	
		
		if(autoStartSlideShow==1) {
			startSlideShow();
		}
		
	}
	
	/**
	 * The timer's first run has zero delay, so skipping it keeps the opening photo up for one full
	 * delay. The flag is never set back, so after a stop, a restart from the play button advances
	 * on its first tick.
	 */
	private boolean skipFirstTick = true;
	
	private void postAdvanceSlide () {
		// Timer ticks arrive on the timer's own thread; the slide change has to run on the UI
		// thread because it changes views.
		PhotoGallerySlideShow.this.runOnUiThread(advanceTask);
	}
	
	private Runnable advanceTask = new Runnable()
	{
		public void run()
		{					
			//the very first tick of the slide show is skipped
			if(skipFirstTick==true) {
				skipFirstTick = false;
			} else {
				currentIndex++;			

				// With 10 photos, going from index 9 to 10 ends the show and closes the page.
				// currentIndex is left at 10, one past the last photo.
				if(currentIndex >= PhotoGallery.photos.size())
				{				
					slideShowTimer.cancel();
					isSlideShowRunning = false;
					slideAnimator.removeAllViews();
					finish();
				}			
				else {
					dismissPopups();			
					
					slideAnimator.addView(PhotoGallery.photos.get(currentIndex).inflatePage(PhotoGallerySlideShow.this),
							currentIndex == 0 ? 0 : 1, 
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					
					slideAnimator.showNext();
					slideAnimator.removeViewAt(0);
					PhotoGalleryPage.recycleOldImages();
					
					System.gc();
				}
			}
		}
	};
	
	/**
	 * Ticks start at once and then repeat every slideDelayMs. Popups are dismissed first so the
	 * play icon they show never goes stale.
	 */
	private void startSlideShow() {				
		isSlideShowRunning = true;
		dismissPopups();		
		slideShowTimer = new Timer();
		slideShowTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				postAdvanceSlide ();				
			}				
		}, 0L, slideDelayMs);		
	}
	
	//Custom Header and footer popup..
	private void showHeaderPopup()
	{						
		// In landscape the stored height is the long side, so it serves as the width; the dip
		// value is converted with dp2px.
		int width = isLandscape ? ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP
				: ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(
				R.layout.photogalleryheaderpopup,
				(ViewGroup) findViewById(R.id.topparent));	
		
		headerPopup = new PopupWindow(layout,
				ScreenDims.dp2px(width), ScreenDims.dp2px(40), false);		
	
		
		headerPopup.setAnimationStyle(android.R.style.Animation_Dialog);		
		headerPopup.showAtLocation(layout, Gravity.TOP, 0, 0);
		TextView tv = (TextView)layout.findViewById(R.id.imgNo);
		// While running, a nonzero index is shown without adding one: at index 3 the header reads
		// "3 of N" during the show and "4 of N" otherwise.
		if(isSlideShowRunning && currentIndex !=0)
		tv.setText((currentIndex)+" of "+PhotoGallery.photos.size());
		else
			tv.setText((currentIndex+1)+" of "+PhotoGallery.photos.size());
	}	
			
	private void showFooterPopup()
	{
		//Hide the caption while the popups are shown
		PhotoGalleryPage.captionsHidden = true;
		PhotoGallery.photos.get(currentIndex).updateCaptionVisibility();
				
		// The pixel dimensions are used directly here, unlike the dip values converted for the
		// header.
		int width = isLandscape ? ScreenDims.DEVICE_DISPLAY_HEIGHT_PX
				: ScreenDims.DEVICE_DISPLAY_WIDTH_PX;
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(
				R.layout.photogalleryfooterpopup,
				(ViewGroup) findViewById(R.id.parentpopup));		
		
		footerPopup = new PopupWindow(layout,
				width, ScreenDims.dp2px(40), false);
		
		
		footerPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		footerPopup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		final Button btnb = (Button)layout.findViewById(R.id.btnBack);
		final Button btnplay = (Button)layout.findViewById(R.id.btnPlay);
		final Button btncap = (Button)layout.findViewById(R.id.btnCaptions);
				
		// The label reflects the shared captionsEnabled flag as it stands when the popup opens.
		if (PhotoGalleryPage.captionsEnabled)
					btncap.setText("Caption ON");
				else
					btncap.setText("Caption OFF");
				
		
		
		final Button btnShare = (Button)layout.findViewById(R.id.btnShare);
		if(shareDisabled  == true) 
		{
			// INVISIBLE keeps the button's space in the footer layout.
			btnShare.setVisibility(Button.INVISIBLE);
		}
		
		if(isSlideShowRunning) 
			btnplay.setBackgroundResource(R.drawable.ic_action_stop);		
		else
			btnplay.setBackgroundResource(R.drawable.ic_action_play_white);		
		
		// Back stops the timer and clears the pages before finishing, so no tick can advance a
		// closed screen.
		btnb.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				dismissPopups();
				PhotoGalleryPage.captionsHidden = false;
				slideShowTimer.cancel();
				slideAnimator.removeAllViews();
				finish();
			}
		});
		
		// Either branch ends by dismissing the popups, so the icon set on stop is only seen if the
		// popup is shown again.
		btnplay.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				if(isSlideShowRunning) 
				{														
					slideShowTimer.cancel();
					btnplay.setBackgroundResource(R.drawable.rightarrow);	
					isSlideShowRunning = false;				
				}
				else 
				{					
					startSlideShow();
				}				
				dismissPopups( );
			}
		});
		
		// Only the shared flag and the label change here; the page's caption visibility is not
		// refreshed.
		btncap.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
								
				if (PhotoGalleryPage.captionsEnabled) {
					PhotoGalleryPage.captionsEnabled = false;
					btncap.setText("Caption OFF");
				}
				else {					
					PhotoGalleryPage.captionsEnabled = true;
					btncap.setText("Caption ON");					
				}
			}
		});
				
		// Sharing does nothing during a show. An index past the end, which the last tick can
		// leave, falls back to the final photo.
		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(!isSlideShowRunning){
					String tempPath = null;
					if(currentIndex >= PhotoGallery.photos.size()) {
						tempPath = PhotoGallery.photos.get(PhotoGallery.photos.size()-1).imagePath;
					}  else {
						tempPath = PhotoGallery.photos.get(currentIndex).imagePath;
					}
					ShareContentUsingOtherApps.shareImage(PhotoGallerySlideShow.this, tempPath, null, null);
				}
			}
		});
	}
	
	/**
	 * The fields are nulled so that arePopupsShowing reports false until the next tap builds new
	 * popups.
	 */
	private void dismissPopups()
	{		
		if(headerPopup!=null)headerPopup.dismiss();
		if(footerPopup!=null)footerPopup.dismiss();	
		footerPopup = null;
		headerPopup = null;
	}
	
	private boolean arePopupsShowing()
	{
		if(headerPopup!=null || footerPopup!=null)
			return true;
		else
			return false;
	}
	
	/**
	 * Popups are dismissed because their widths were sized for the old orientation; the next tap
	 * rebuilds them with the new one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		dismissPopups();
		Log.e(logTag, "On configuration changed");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isLandscape = false;
		}

	}
	
	/**
	 * Cancelling here stops a running timer from posting slide changes to a destroyed activity,
	 * before every image is recycled.
	 */
	@Override
	public void onDestroy() 
	{		
		slideShowTimer.cancel();
		isSlideShowRunning = false;
		PhotoGalleryPage.recycleAllImages();				
		super.onDestroy();
	}
}
