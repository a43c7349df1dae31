/*
 * Chooses which promotional banner to show on a screen, draws it, and handles a tap on it.
 * getBannerForCurrentScreen filters the session's banner list by geofence, distance and, for
 * push-notification banners, recent live news, then rotates through what is left. It keeps the
 * position in the static activeBannerIndex, so every screen shares one rotation, and
 * setBannerIndex restarts it at a random banner. The chosen PageItem is passed to showBanner,
 * which draws its image and, for push banners, the news text attached during selection.
 * showClickThru records the tap, sends it to analytics and opens the first target the item
 * defines.
 */
package com.welvelia.activities.common;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.Visibility;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.activities.controls.MenuItemNavigator;
import com.welvelia.activities.gpmenuitems.PromoMenuItem;
import com.welvelia.assets.ImageLoader;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.LiveNews;
import com.welvelia.database.tables.BannerTable;
import com.welvelia.model.AppConfig;
import com.welvelia.model.EventKeys;
import com.welvelia.model.PageItem;
import com.welvelia.model.Schedule;
import com.welvelia.model.Session;
import com.welvelia.utilities.AnalyticsTracker;
import com.welvelia.utilities.GeneralUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class BannerSupport
{
    private static final String TAG = BannerSupport.class.getSimpleName();

    /**
     * Sentinel that is never a valid list position; it marks that no banner has been picked since
     * the last reset.
     */
    private static final int BannerIndex_Inactive = -1;
    /**
     * Shared by every instance and screen. It starts at the sentinel, so the first pick chooses
     * at random.
     */
    private static int activeBannerIndex = BannerIndex_Inactive;
  

    /** 
     * Methods to display a banner image
     */
    public static void showBanner(Activity activity, PageItem pageItem, RelativeLayout relWelcome)
    {
        // Clearing the container first means repeated calls replace the banner instead of stacking
        // images and text on top of each other.
        relWelcome.removeAllViews();
        relWelcome.setVisibility(View.VISIBLE);
        
        Log.i(TAG, "Show banner 1");
 
        // The fade is started before any view is added, so the views added below appear with the
        // fade instead of all at once.
        if (android.os.Build.VERSION.SDK_INT > 19)
        {
            Fade fade = new Fade(Visibility.MODE_IN);
            ViewGroup rootLayout = relWelcome;
            TransitionManager.beginDelayedTransition(rootLayout, fade);
        }
 
        ImageView img = new ImageView(activity);
        String fn = pageItem.bannerImageFileName;
        // The banner image is sized to the full display width and the fixed banner height.
        ImageLoader.loadIntoResized(activity, fn, img, ScreenDims.DEVICE_DISPLAY_WIDTH_PX, ScreenDims.BANNER_HEIGHT_PX);
        img.setVisibility(View.VISIBLE);
        relWelcome.addView(img);
        
        Log.e(TAG, "Show banner - banner image added");

        // The text overlay is drawn only when getBannerForCurrentScreen attached live news to the
        // item, and that method attaches only news with a non-null liveDateTime, which the date
        // label below relies on.
        if (pageItem.isPushNotification && pageItem.liveNews != null)
        {
        	AutoResizeTextView title = new AutoResizeTextView(activity);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setText(pageItem.liveNews.targetTitle);
            title.setTextColor(Color.WHITE);
            title.setTextSize(18.0f);
            title.setMinTextSize(ScreenDims.dp2px(14));
            // Create layout params for text-view
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(22));
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleParams.setMargins(ScreenDims.dp2px(45), ScreenDims.dp2px(2), ScreenDims.dp2px(40), 0);
			relWelcome.addView(title, titleParams);
        	
			AutoResizeTextView message = new AutoResizeTextView(activity);
			message.setBackgroundColor(Color.TRANSPARENT);
        	message.setText(pageItem.liveNews.targetDescription);
        	message.setTextColor(Color.WHITE);
        	message.setMaxTextSize(ScreenDims.dp2px(14));
        	message.setTextSize(14.0f);
        	message.setMinTextSize(ScreenDims.dp2px(10));
        	message.setLines(2);
        	message.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        	// Create layout params for text-view
			RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ScreenDims.dp2px(25));
			messageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			messageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			messageParams.setMargins(ScreenDims.dp2px(45), ScreenDims.dp2px(24), ScreenDims.dp2px(10), 0);
			relWelcome.addView(message, messageParams);
			
        	TextView date = new TextView(activity);
        	date.setBackgroundColor(Color.TRANSPARENT);

        	// News published today shows the word "today"; older news shows the abbreviated month
        	// and the day of the month.
        	String publishDate = "today ";
        	if (!DateUtils.isToday(pageItem.liveNews.liveDateTime.getTime()))
        	{
        	    DateFormat format = new SimpleDateFormat("MMM d");
        	    publishDate = format.format(pageItem.liveNews.liveDateTime);
        	}
        	date.setText(publishDate);

        	date.setTextColor(Color.WHITE);
        	date.setTextSize(10.0f);
           	date.setGravity(Gravity.RIGHT);
            // Create layout params for text-view
			RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ScreenDims.dp2px(60), ScreenDims.dp2px(14));
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dateParams.setMargins(0, ScreenDims.dp2px(4), ScreenDims.dp2px(5), 0);
			relWelcome.addView(date, dateParams);
        }                
    }
    

    /** 
     * The methods below show how to respond to clicking on the banner
     */
    public static void showClickThru(Activity activity, AppConfig appConfig, PageItem pageItem)
    {
        // Forwards with showOption set to false; the four-argument form does not read that flag.
        showClickThru(activity, appConfig, pageItem, false);
    }
    
    public static void showClickThru(Activity activity, AppConfig appConfig, PageItem pageItem, boolean showOption)
    {
        // The tap is stored and sent to analytics before navigating, so it is counted even when
        // the item has no target.
        CustomerResponseStore.saveResponse(EventKeys.BANNER_CLICKTHRU_KEY, Long.toString(pageItem.bannerId));
        
        AnalyticsTracker.sendEvent(activity, appConfig, "Banner", "ClickThru", pageItem.googleAnalyticsEventLabel, 0L);
        
        // Only the first target found is opened, in this order: URL, launch item, object, menu
        // item, guide link, then intro page. An item with none of these is only recorded.
        if(pageItem.clickThruUrl != null)
            MenuItemNavigator.openUrl(activity, pageItem.useEmbeddedBrowser, pageItem.clickThruUrl, 2, true);  
        else if(pageItem.launchItemId != 0l) 
            MenuItemNavigator.launchItem(activity, pageItem.launchItemId, 1);  
        else if(pageItem.objectId != 0)
            MenuItemNavigator.showObject(activity, pageItem.objectId, 1);
        else if (pageItem.menuItemId != 0) 
            MenuItemNavigator.openMenuItem(activity, pageItem.menuItemId, 1, false);
        else if (pageItem.guideLinkId != 0) 
            MenuItemNavigator.openGuideLink(activity, pageItem.guideId, pageItem.guideLinkId, 1);
        else if (pageItem.introPageId != 0) 
            PromoMenuItem.startPromo(activity, pageItem.introPageId, null, false);
    }


	/**
	 * Returns null when showBanner is false, when no banner is in scope, or when a requested
	 * bannerId is not in scope. A bannerId of 0 means "pick by rotation".
	 */
	public PageItem getBannerForCurrentScreen(boolean showBanner, long bannerId)
    {
        PageItem pageItem = null;
        
        if (!showBanner) return pageItem;

        Log.i(TAG, "Show bannerID:" + bannerId + " showBanner:" + showBanner);
        
        Session xsession = Session.getInstance();
        
        // The query selects banners linked to the current program that have an image file and
        // whose optional start and end dates include today in local time. The list is checked for
        // null again afterwards, so a load that fills nothing yields null.
        if (xsession.banners == null)
        {
            // Lets get all of the banners for this program object
            String query = "SELECT * FROM CM_BANNER CB ,CM_PROGRAM_CM_BANNER CPB where CB.BannerID = CPB.BannerID and CPB.ProgramID = " + xsession.getValidProgramId()
                            + " and CB.BannerImageFN IS NOT NULL and (CB.EffectiveFromDate is NULL OR date(CB.EffectiveFromDate) <= date('now', 'localtime')) AND (CB.EffectiveToDate is NULL OR date(CB.EffectiveToDate) >= date('now', 'localtime'))";
        	BannerTable banner = new BannerTable();
        	banner.resetList().loadById(query);
        }

        if (xsession.banners != null && xsession.banners.size() > 0)
        {
            Vector<PageItem> bannersInScope = new Vector<PageItem>();
            
            AppConfig appCfg = xsession.currentProgram;
            
            // Collect the banners that are in scope
            for (int i = 0; i < xsession.banners.size(); i++)
            {
                pageItem = xsession.banners.elementAt(i);

                // A radius of 0 means the banner is scoped by type: type 1 always shows, type 2
                // only inside the geofence, type 3 only outside it, and any other type is skipped.
                if (pageItem.activeZoneRadius == 0)
                {
                    switch (pageItem.type)
                    {
                        case 1: 
                            bannersInScope.addElement(pageItem);
                            break;
                            
                        case 2: 
                            if (xsession.insideGeofence)
                            {
                                bannersInScope.addElement(pageItem);
                            }
                            break;
                            
                        case 3: 
                            if (xsession.outsideGeofence)
                            {
                                bannersInScope.addElement(pageItem);
                            }
                            break;
                    }
                }
                else
                {
                    // Otherwise the banner is in scope only within its radius; with a radius of
                    // 500 and the user 320 m away, 320 <= 500 keeps it.
                    double meters = GeneralUtils.distance(pageItem.latitude, pageItem.longitude, xsession.getLatitude(),
                                    xsession.getLongitude(), 'm');
                    if (meters <= pageItem.activeZoneRadius)
                    {
                        bannersInScope.addElement(pageItem);
                    }
                }
            }
    
            // A requested banner is returned straight away and does not move the shared rotation
            // index.
            if (bannerId != 0)
            {
                for (int i = 0; i < bannersInScope.size(); i++)
                {
                    pageItem = bannersInScope.elementAt(i);

                    if (pageItem.bannerId == bannerId)
                    {
                        return pageItem;
                    }
                }

                Log.e(TAG, "Chosen banner is not present");
                
                return null;
            }
            else
            {
            	 // Push-notification banners stay in scope only when they have live news published
            	 // in the last 24 hours; the matching news is attached to the item for showBanner.
            	 for (int i = 0; i < bannersInScope.size(); i++)
                 {
                     pageItem = bannersInScope.get(i);
                     if (pageItem.isPushNotification)
                     {
                    	 Log.e(TAG, "Banner:" + pageItem.guideId + " is a push notification banner");
                    	 // Get the live news id's for this banner
                    	 List<Long> liveNewsIds = LiveNews.getLiveNewsIds(pageItem.bannerId);
                    	 boolean propose = false;
                    	 for (long id: liveNewsIds)
                    	 {
                    		 Schedule schedule = new LiveNews(id);
                    		 
                    		 Log.i(TAG, "Check against live news:" + schedule.targetTitle);
                    		 // A news record counts only if it names this same banner and has a
                    		 // publish time.
                    		 if (schedule.bannerId != 0 && schedule.bannerId == pageItem.bannerId && schedule.liveDateTime != null)
                    		 {
	                    		 long liveNewsPublishDate = schedule.liveDateTime.getTime();
	                    		 Date currentDate = new Date();
	                    		 long now = currentDate.getTime();
	                    		 
	                    		 // News published at 10:00 yesterday is still fresh at 09:00
	                    		 // today, since 10:00 plus 24 hours is later than 09:00; the first
	                    		 // fresh record found wins.
	                    		 if (liveNewsPublishDate + DateUtils.DAY_IN_MILLIS > now)
	                    		 {
	                    			 propose = true;
	                    			 pageItem.liveNews = schedule;
	                    			 break;
	                    		 }
                    		 }
                    	 }
                    	 
                    	 if (!propose)
                    	 {
                        	 // Decrementing i after the removal makes the loop check the element
                        	 // that moved into slot i.
                        	 bannersInScope.remove(i); 
                        	 --i;
                    	 }
                     }
                  }

                int bannerCount = bannersInScope.size();

                // Pick the next banner in rotation, starting at a random one
                if (bannerCount > 0)
                {
                    Random rand = new Random();

                    // After a reset the first pick is random. Each later call steps forward one
                    // place and wraps, so with 3 banners, index 2 moves to 0.
                    if (BannerSupport.activeBannerIndex == BannerIndex_Inactive)
                    {
                        BannerSupport.activeBannerIndex = rand.nextInt(bannerCount);
                    }
                    else
                    {
                        BannerSupport.activeBannerIndex++;

                        // Comparing with the current list size also covers the list shrinking
                        // since the last call: index 5 with only 3 banners left wraps to 0.
                        if (BannerSupport.activeBannerIndex >= bannersInScope.size())
                        {
                            BannerSupport.activeBannerIndex = 0;
                        }
                    }

                    pageItem = bannersInScope.elementAt(BannerSupport.activeBannerIndex);
                    
                    return pageItem;
                }
            }
        }

        return null;
    }
 
    /**
     * After this reset, the next rotated pick starts again at a random banner.
     */
    public void setBannerIndex()
    {
        BannerSupport.activeBannerIndex = BannerIndex_Inactive;
    }
}
