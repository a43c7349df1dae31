/*
 * Shows the detail page for one object whose ID comes in the launching intent. The page has a
 * title bar with an optional guide button, artist, dates and medium rows, an optional thumbnail,
 * and the object's HTML page in a WebView that may sit under a photo carousel. onCreate reads the
 * intent and database records, fills the inherited layout, and builds either the normal page or a
 * full-screen ADA overlay, then hands detail building to buildDetailsRunnable. The HTML page sends
 * named commands to xcoHTMLCommandExecute, which dispatches them to media playback, navigation,
 * PDFs, cloud files and in-app purchase. Tour mode steps between objects by replacing this
 * activity with a new instance for the neighbouring ID.
 */
package com.welvelia.activities.mza;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.activities.common.MiscFormatter;
import com.welvelia.activities.common.Options;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.common.html.WebViewSupport;
import com.welvelia.activities.common.html.XCOHTMLCommand;
import com.welvelia.activities.common.html.XCOHTMLCommandConsumer;
import com.welvelia.activities.common.html.XCOHTMLPageURLRequestHandler;
import com.welvelia.activities.common.html.XCOJavascript;
import com.welvelia.activities.controls.ActionBarTheme;
import com.welvelia.activities.controls.AudioPlaybackController;
import com.welvelia.activities.controls.AudioPlayer;
import com.welvelia.activities.controls.GuideImageLoader;
import com.welvelia.activities.controls.GuideList;
import com.welvelia.activities.controls.PdfOpener;
import com.welvelia.activities.controls.PlayerCallbacks;
import com.welvelia.activities.controls.PlayerControlView;
import com.welvelia.activities.controls.ShowGuide;
import com.welvelia.activities.gpmenuitems.BaseMenuItem;
import com.welvelia.activities.gpmenuitems.ParticipantsMenuItem;
import com.welvelia.assets.AssetTypes;
import com.welvelia.assets.DrawableLoader;
import com.welvelia.assets.ImageAssetLoader;
import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.errors.common.IABConfig;
import com.welvelia.errors.common.IABHelper;
import com.welvelia.model.Choice;
import com.welvelia.model.EventKeys;
import com.welvelia.model.HtmlPage;
import com.welvelia.model.PoiDetails;
import com.welvelia.model.RouteSettings;
import com.welvelia.model.Session;
import com.welvelia.model.TourSettings;
import com.welvelia.model.TransactionItem;
import com.welvelia.edgellhtf.R;
import com.welvelia.content.db.ActivityQuery;
import com.welvelia.content.db.ContentRecord;
import com.welvelia.content.db.CustomerResponseStore;
import com.welvelia.content.db.GpMenuItem;
import com.welvelia.content.db.GuideAudioQuery;
import com.welvelia.content.db.LocationDao;
import com.welvelia.content.db.ObjectDao;
import com.welvelia.content.db.PhotoGalleryQueries;
import com.welvelia.content.db.SystemSettings;
import com.welvelia.content.db.TourObjectQuery;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.utilities.AndroidVersion;
import com.welvelia.utilities.AnalyticsTracker;
import com.welvelia.utilities.KeyValue;
import com.welvelia.utilities.ToastHelper;
import com.welvelia.utilities.WayfindLauncher;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Fills the layouts and fields it inherits (middleLinearLayout, subtitleLayout, titleView,
 * settings, syncManager and others not declared here), takes page commands as an
 * XCOHTMLCommandConsumer, and takes audio events as PlayerCallbacks from the AudioPlayer built in
 * onCreate.
 */
@SuppressWarnings("deprecation")
public class ObjectDetailView extends BaseMenuItem implements
		XCOHTMLCommandConsumer, PlayerCallbacks {

	private static final String logTag = ObjectDetailView.class
			.getSimpleName();
	
	/**
	 * Set to null in the static block, so the title paint and the title TextView use the default
	 * typeface; the title still applies Typeface.BOLD to that default.
	 */
	private static final Typeface typeface;

	static {
		typeface = null;
	}
	
	/**
	 * Shared session, read for the organization ID in SQL queries and cloud paths, and for the
	 * geofence state passed to the page scripts.
	 */
	private Session session = Session.getInstance();

	/**
	 * Static, so the menu item ID found by the location check in onCreate is shared by every
	 * instance of this activity, not kept per page.
	 */
	private static long cachedMenuItemId;
	private long objectId, tourId;
	private ArrayList<String> imageFileNames;
	private String photoGalleryName;
	/**
	 * tourIndex is zero-based into tourObjectIds. photoCarouselHeight is in dip, scaled in
	 * onCreate from the PhotoCarouselHeight option.
	 */
	private int tourIndex, photoCarouselHeight;
	/**
	 * Ordered object IDs of the current tour, handed from one instance to the next with the index;
	 * read from the intent only when tourId is nonzero.
	 */
	private long[] tourObjectIds;
	boolean doNotShowMap;
	/**
	 * noExitTransition turns off the inherited exit transition; viewTracked keeps the object-view
	 * record from being saved twice by one instance.
	 */
	private boolean noExitTransition, viewTracked;
	/**
	 * Loaded only in tour mode and null otherwise, so every use below sits behind a tourId != 0
	 * test or a null check.
	 */
	private TourSettings tourInfo;
	private RelativeLayout tourNavLayout;
	PoiDetails objectInfo;
	HtmlPage htmlPage;
	private Options options;
	KeyValue[][] locationRows;
	private BroadcastReceiver finishReceiver;
	/**
	 * audioActive is set by the play runnables and cleared by hideTourNav. audioPaused is used
	 * only by the ADA buttons, to choose between resuming paused audio and starting it anew.
	 */
	private boolean audioActive, audioPaused, videoStarted, doNotAutoplay,
			adaMode;
	private RelativeLayout adaPageLayout;
	private ImageButton adaPlayButton, adaStopButton, adaPauseButton;
	private LinearLayout adaStopPauseLayout;
	private PlayerControlView audioPlayerView;

	/**
	 * Last tapped view and its time, compared by isDoubleTap against the next tap.
	 */
	private View lastClickedView;
	private Date lastClickTime;
	/**
	 * Created only for autoplay, so cancelPendingMedia can remove the delayed play runnables;
	 * other play requests post on local handlers that are not kept.
	 */
	private Handler playHandler;
	private String pageTitle, thumbnailPath, cloudAudioPath;
	/**
	 * Filled in onCreate only when the object has a root guide; openGuideByIndex and the guide
	 * button read it, and stay null-safe or unreachable otherwise.
	 */
	private long[] guideIds = null;
	private AudioPlayer audioController = null;
	private IABHelper iapHelper;
	private ArrayList<String> carouselImagePaths;
	private WebView webView;
	/**
	 * Height of the tour navigation bar in pixels, 44 dp converted in onCreate; it is also the top
	 * margin given to the middle area when the bar sits on top.
	 */
	private int tourNavHeight;
	LinearLayout detailsLayout;
	ImageView thumbnailView;
	LinearLayout imageRowLayout;
	/**
	 * Audio ID chosen by playGuideAudio and read later by playGuideAudioRunnable, so it must be
	 * set before that runnable is posted.
	 */
	private long guideIdToPlay;
	/**
	 * hasCarouselHeight is true when the scaled carousel height is above zero; useCarousel is true
	 * when the object has gallery image names, and loadObjectHtml clears it. The carousel shows
	 * only when both hold.
	 */
	private boolean hasCarouselHeight, useCarousel;
	/**
	 * locationState 0 means the location menu check in onCreate has not run yet; 1 and 2 record
	 * its outcome.
	 */
	private int displayWidthDip, locationState = 0, carouselPadding;
	TextView objectTitleView;
	ImageButton guideButton;
	

    /**
     * Builds the details rows and the HTML page on the UI thread. onCreate runs it once, either at
     * once or after the thumbnail thread, so detailsLayout may already hold the thumbnail row when
     * this starts.
     */
    Runnable buildDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            LinearLayout baseLL, tempLL;
            String[] detailLabels, detailData;
            baseLL = new LinearLayout(ObjectDetailView.this);
            baseLL.setOrientation(LinearLayout.VERTICAL);
            baseLL.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
            // With default labels on, up to three rows are built: the artist from a join of the
            // artist and object tables for this object and organization, then dates and medium
            // from objectInfo.
            if (!objectInfo.suppressDefaultLabels) {
                KeyValue[][] rows = null;
                rows = TableGateway
                        .queryRows("select A.ArtistName from CMMZA_ARTIST A,CMMZA_OBJECT B where A.ArtistID = B.ArtistID and B.ObjectID= "
                                + objectInfo.objectId
                                + " and B.OrganizationID = "
                                + session.organization.getId());
                // No artist row leaves a null, and any null value drops its whole row, so an
                // object with only dates set shows a single Dates row.
                detailData = new String[] { (rows != null ? rows[0][0].value
                        .toString() : null), objectInfo.dates, objectInfo.medium };
                detailLabels = new String[] {
                        getResources().getString(R.string.strArtist),
                        getResources().getString(R.string.strDates),
                        getResources().getString(R.string.strMedium) };
                for (int i = 0; i < detailLabels.length; i++) {
                    if (detailData[i] != null) {
                        tempLL = new LinearLayout(ObjectDetailView.this);
                        tempLL.setOrientation(LinearLayout.HORIZONTAL);
                        tempLL.setGravity(Gravity.LEFT);
                        TextView tempTV = new TextView(ObjectDetailView.this);
                        // Labels sit in a fixed 60 dp column so the value column lines up across
                        // rows.
                        tempTV.setLayoutParams(new LayoutParams(ScreenDims
                                .dp2px(60), LayoutParams.WRAP_CONTENT));
                        tempTV.setText(detailLabels[i] + ": ");
                        tempTV.setTextSize(14);
                        tempTV.setTextColor(Color.BLACK);
                        tempTV.setGravity(Gravity.LEFT);
                        tempLL.addView(tempTV);
                        tempTV = new TextView(ObjectDetailView.this);
                        if (!objectInfo.suppressDefaultLabels) {
                            tempTV.setLayoutParams(new LayoutParams(ScreenDims
                                    .dp2px(140), LayoutParams.WRAP_CONTENT));
                        } else {
                            tempTV.setLayoutParams(new LayoutParams(ScreenDims
                                    .dp2px(200), LayoutParams.WRAP_CONTENT));
                        }
                        tempTV.setPadding(ScreenDims.dp2px(5), 0, 0, 0);
                        tempTV.setTextSize(14);
                        tempTV.setTextColor(Color.BLACK);
                        tempTV.setGravity(Gravity.LEFT);
                        tempTV.setText(detailData[i]);
                        tempLL.addView(tempTV);
                        baseLL.addView(tempLL, new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                    }
                }
                // The details block joins middleLinearLayout only when default labels are shown;
                // otherwise detailsLayout, and any thumbnail row in it, is never attached.
                detailsLayout.addView(baseLL, new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                middleLinearLayout.addView(detailsLayout, new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // Add the object's HTML page
            if (htmlPage != null) {
                try {
                    int targetWidthDip;
                    // Full-page objects use the device width in dip; others use a fixed 320 dip
                    // column. The choice is also stored in displayWidthDip for the photo carousel.
                    if (objectInfo.androidRenderInFullPage) {
                        targetWidthDip = ScreenDims.DEVICE_DISPLAY_WIDTH_DIP;
                    } else {
                        targetWidthDip = 320;
                    }
                    displayWidthDip = targetWidthDip;
                    int targetHeightDip = ScreenDims
                            .getPageContentHeightDIP(suppressSubtitleLine,
                                    false, syncEnabled);
                    middleLinearLayout.setGravity(android.view.Gravity.CENTER);
                    middleLinearLayout
                            .setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    // The middle area is fixed to the page content height that ScreenDims gives
                    // for the subtitle and tab-bar flags.
                    middleLinearLayout.getLayoutParams().height = ScreenDims
                            .dp2px(targetHeightDip);
                    int htmlPageHeightDIP;
                    // The HTML share of the height leaves room for a carousel when it has a
                    // height, e.g. a 480 dip page with a 225 dip carousel gives 255 dip; the
                    // figures go to the log.
                    if (hasCarouselHeight) {
                        htmlPageHeightDIP = targetHeightDip - photoCarouselHeight;
                    } else {
                        htmlPageHeightDIP = targetHeightDip;
                    }
                    Log.i(logTag, "Page height:" + targetHeightDip
                            + " HTMLPageHeight:" + htmlPageHeightDIP
                            + " Screen height:"
                            + ScreenDims.DEVICE_DISPLAY_HEIGHT_DIP);
                    
                    // The request handler gets this activity as both context and command consumer,
                    // which is how page commands reach xcoHTMLCommandExecute.
                    webView = new WebViewSupport().getConfiguredWebView(
                            ObjectDetailView.this, false, true);
                    webView.setWebViewClient(new XCOHTMLPageURLRequestHandler(
                            ObjectDetailView.this, ObjectDetailView.this));

                    // Copy page content and resources into place for the web view
                    htmlPage.prepareHtml(ObjectDetailView.this,Session.getInstance().getProgramId());

                    // create javascript file associated with this page
                    XCOJavascript xcoj = new XCOJavascript();

                    // Build the activity IDs thumbnails array
                    // Obtain the tag of the object detail
                    ActivityQuery ql = new ActivityQuery();
                    // With the ActivitiesWithTag option set, activities are found by that one tag
                    // and the object ID argument is 0; without it, the tag array is null and the
                    // object's own ID is used.
                    String ActivitiesWithTag = options
                            .getStringValue("ActivitiesWithTag");
                    String[] tagPtrs = new String[1];
                    tagPtrs[0] = "";
                    if (ActivitiesWithTag != null)
                        tagPtrs[0] = ActivitiesWithTag;
                    Vector<Long> activityIdList = ql.findActivityIds(
                            settings.activityListId, null, null, false,
                            false, (ActivitiesWithTag == null ? null : tagPtrs),
                            (ActivitiesWithTag == null ? objectInfo.objectId : 0));

                    // Both script include files are written before either load path below runs, so
                    // they are in place when the WebView fetches the page.
                    xcoj.createJavascriptActivitiesIncludeFile(htmlPage,
                            ObjectDetailView.this, activityIdList,
                            targetWidthDip, targetHeightDip,
                            objectInfo.targetTitle, objectInfo.targetDescription,
                            SystemSettings.isUserRegistered(), session.geofenceState,
                            null);
                    
                    xcoj.createJavascriptIAPValuesIncludeFile(htmlPage, settings, session.geofenceState); 
                    
                    // With gallery images, loading waits for the image files (and a download if
                    // any are missing) so the carousel can show first; otherwise the page loads at
                    // once.
                    if (useCarousel) {
                        loadImagesThenPage();
                    } else {
                        loadObjectHtml();
                    }

                    // The WebView is attached after loadUrl has been called; it takes the target
                    // width and fills the height of the middle area.
                    middleLinearLayout.addView(webView, new LayoutParams(
                            ScreenDims.dp2px(targetWidthDip),
                            LayoutParams.MATCH_PARENT));

                } catch (Exception e) {

                }
            }
            // Show tour navigation controls
            if (tourId != 0 && tourInfo.barPosition != 1) {
                // Tour navigation shows for tour objects unless barPosition is 1; position 0
                // places the bar on top, so the middle area is pushed down by the bar height.
                tourNavLayout.setVisibility(LinearLayout.VISIBLE);
                if (tourInfo.barPosition == 0) {
                    ((RelativeLayout.LayoutParams) middleLinearLayout
                            .getLayoutParams()).topMargin = tourNavHeight;
                }
                TextView tv = (TextView) findViewById(R.id.tournavinfo);
                // The counter is one-based, e.g. tourIndex 2 in a tour of 5 objects reads "3 / 5".
                tv.setText((tourIndex + 1) + " / " + tourObjectIds.length);
                Button nb = (Button) findViewById(R.id.tournavprevious);
                // The first object hides Previous and the last hides Next, matching the bounds
                // checks inside showPreviousObject and showNextObject.
                if (tourIndex == 0)
                    nb.setVisibility(Button.GONE);
                else
                    nb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showPreviousObject();
                        }
                    });
                nb = (Button) findViewById(R.id.tournavnext);
                if (tourIndex >= tourObjectIds.length - 1)
                    nb.setVisibility(Button.GONE);
                else
                    nb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showNextObject();
                        }
                    });
            }
        }
    };
  

    /**
     * Posted with a delay by autoplay or the playMovie command; it logs the analytics event, marks
     * the video as started and opens the object's movie.
     */
    Runnable playMovieRunnable = new Runnable() {
    	public void run() {
    		AnalyticsTracker.sendEvent(ObjectDetailView.this, settings, "Object", "Play Video", objectInfo.googleAnalyticsEventLabel, 0);
    		videoStarted = true;
    		openMovie(objectInfo.movieId);
    	}
    };

    /**
     * Plays the object's own audio. hideTourNav clears audioActive, so the flag is set after it.
     * Playback goes through the shared audioController, built in onCreate with this activity as
     * its callbacks.
     */
    Runnable playAudioRunnable = new Runnable() {
    	public void run() {
    		hideTourNav();
    		audioActive = true;
    		AudioPlaybackController audioController = new AudioPlaybackController(
    				ObjectDetailView.this, objectInfo.audioId, null, ObjectDetailView.this.audioController);
    		audioController.startNativePlayback();
    	}
    };
    
    /**
     * Same path as the object audio, but plays guideIdToPlay, which playGuideAudio sets before
     * posting this.
     */
    Runnable playGuideAudioRunnable = new Runnable() {
    	public void run() {
    		hideTourNav();
    		audioActive = true;
    		AudioPlaybackController audioController = new AudioPlaybackController(
    				ObjectDetailView.this, guideIdToPlay, null, ObjectDetailView.this.audioController);
    		audioController.startNativePlayback();
    	}
    };
    
    /**
     * Streams cloudAudioPath, built by the playCloudAudio command; if loadUrl reports failure, the
     * player bar and tour navigation are restored at once.
     */
    Runnable playCloudAudioRunnable = new Runnable() {
    	public void run() {
    		AnalyticsTracker.sendEvent(ObjectDetailView.this, settings, "Object", "Play Audio", objectInfo.googleAnalyticsEventLabel, 0);
    		hideTourNav();
    		audioActive = true;
    		if (!audioController.loadUrl(cloudAudioPath)) {
    			restoreAfterAudio();
    		}
    	}
    };
    
    
 

	/**
	 * Replaces this activity with one for the previous tour object, with no animation and with
	 * autoplay turned off. This instance finishes, so stepping through a tour does not grow the
	 * back stack.
	 */
	private void showPreviousObject() {
		if (tourIndex == 0)
			return;
		stopMedia();
		finish();
		Intent intent = new Intent(getApplicationContext(),
				ObjectDetailView.class);
		// The whole ID array and the new index are passed on so the next instance can step again.
		// DoNotShowMap is added only when true, and a missing boolean extra reads as false.
		intent.putExtra("ObjectID", tourObjectIds[tourIndex - 1]);
		intent.putExtra("TourID", tourId);
		intent.putExtra("TourIndex", tourIndex - 1);
		intent.putExtra("TourObjectIDArray", tourObjectIds);
		if (doNotShowMap)
			intent.putExtra("DoNotShowMap", doNotShowMap);
		intent.putExtra("InADAMode", adaMode);
		intent.putExtra("DoNotAutoplay", true);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Forward twin of showPreviousObject, but with a slide animation and without DoNotAutoplay, so
	 * the next object may autoplay its media.
	 */
	private void showNextObject() {
		if (tourIndex + 1 >= tourObjectIds.length)
			return;
		stopMedia();
		finish();
		Intent intent = new Intent(getApplicationContext(),
				ObjectDetailView.class);
		intent.putExtra("ObjectID", tourObjectIds[tourIndex + 1]);
		intent.putExtra("TourID", tourId);
		intent.putExtra("TourIndex", tourIndex + 1);
		intent.putExtra("TourObjectIDArray", tourObjectIds);
		if (doNotShowMap)
			intent.putExtra("DoNotShowMap", doNotShowMap);
		intent.putExtra("InADAMode", adaMode);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Opens the full image view with the main and alternate image names; reached from a thumbnail
	 * tap and the showImages command.
	 */
	private void openImageView() {
		Intent intent = new Intent(this, ObjectImageView.class);
		intent.putExtra("imageFN", objectInfo.imageFn);
		intent.putExtra("alternateImageFN", objectInfo.alternateImageFn);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Does nothing when the object has no PDF name.
	 */
	private void openPdfAttachment() {
		if (objectInfo.pdfFn != null) {
			openPdfFile(objectInfo.pdfFn);
			return;
		}
	}

	/**
	 * Looks up the object's location record; its guide wins over its object, and a location with
	 * neither, or an object with location 0, opens nothing.
	 */
	private void openLocationObject() {
		if (objectInfo.locationId != 0) {
			RouteSettings l = new LocationDao(
					objectInfo.locationId);
			if (l.guideId != 0) {
				openGuideById(l.guideId, false, false);
			} else if (l.objectId != 0) {
				openObject(l.objectId);
			}
		}

	}

	/**
	 * Same wayfind launch as the header button, plus an analytics event; reached from the
	 * showWayfindMap page command.
	 */
	private void openWayfindMap() {
		AnalyticsTracker.sendEvent(this, settings, "Object", "View Map",objectInfo.googleAnalyticsEventLabel, 0);
		WayfindLauncher.launchWayfind(this, objectInfo.locationId,
				0, objectId,
				objectInfo.targetTitle, objectInfo.directions);
	}

	/**
	 * Clears only playHandler, which autoplay sets; runnables posted on the local handlers made
	 * elsewhere stay queued.
	 */
	private void cancelPendingMedia() {
		if (playHandler != null) {
			playHandler.removeCallbacks(playAudioRunnable);
			playHandler.removeCallbacks(playMovieRunnable);
			playHandler.removeCallbacks(null);
		}
	}

	/**
	 * Fades out tour navigation before audio starts and, for a top bar, sets the middle area's top
	 * margin back to 0 so the content moves up. It ends by clearing audioActive.
	 */
	private void hideTourNav() {
		if (tourId != 0) {
			Animation fadeOut = AnimationUtils.loadAnimation(this,
					R.anim.fadeout);
			if (tourNavLayout != null) {
				tourNavLayout.startAnimation(fadeOut);
				tourNavLayout.setVisibility(LinearLayout.GONE);
				if (tourInfo.barPosition == 0)
					((RelativeLayout.LayoutParams) middleLinearLayout
							.getLayoutParams()).topMargin = 0;
			}
		}
		audioActive = false;
	}
    /**
     * Reverses onSourceReady. Outside ADA mode the player view is hidden and detached from
     * subtitleLayout; onSourceReady adds it again on each play, and Android throws if a view that
     * still has a parent is added. Tour navigation then fades back in with its top margin
     * restored.
     */
    private void restoreAfterAudio() {
        if (!adaMode) {
            Animation fadeOut = AnimationUtils.loadAnimation(this,
                    R.anim.fadeout);
            subtitleLayout.startAnimation(fadeOut);
            audioPlayerView.setVisibility(View.GONE);
            subtitleLayout.setVisibility(View.GONE);
            subtitleLayout.removeView(audioPlayerView);
        }
        if (tourId != 0) {
            Animation fadeIn = AnimationUtils.loadAnimation(this,
                    R.anim.fadein);
            if (tourNavLayout != null && tourId != 0
                    && tourInfo.barPosition != 1) {
                tourNavLayout.startAnimation(fadeIn);
                tourNavLayout.setVisibility(LinearLayout.VISIBLE);
                if (tourInfo.barPosition == 0)
                    ((RelativeLayout.LayoutParams) middleLinearLayout
                            .getLayoutParams()).topMargin = tourNavHeight;
            }
        }
    }


	/**
	 * Cancels queued autoplay, then stops any playing audio; used before moving to another tour
	 * object or running a menu item.
	 */
	private void stopMedia() {
		cancelPendingMedia();
		stopAudio();
	}

	/**
	 * Detaches the ADA overlay from the parent addContentView gave it and clears the field, so a
	 * second call does nothing.
	 */
	private void removeAdaPage() {
		Log.e(logTag, "Remove ADA Page");
		if (adaPageLayout != null) {
			((ViewGroup) adaPageLayout.getParent()).removeView(adaPageLayout);
			adaPageLayout = null;
		}
	}

	/**
	 * Lays the ADA overlay over the whole window, hides the system bars on API 19 and above, locks
	 * the current landscape rotation and wires large buttons. Done, Previous and Next need a
	 * double tap; play, stop and pause act on a single tap.
	 */
	private void buildAdaPage() {
		Log.e(logTag, "Build ADA Page for:" + pageTitle + " Object:"
				+ this.hashCode());
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.object_ada_page, null);
		adaPageLayout = (RelativeLayout) v
				.findViewById(R.id.object_ada_page);
		TextView tv = (TextView) v.findViewById(R.id.adaTitle);
		tv.setText(pageTitle);
		getWindow().addContentView(adaPageLayout,
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		if (AndroidVersion.isAtLeastApi(19))
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// Force orientation to current screen
		int orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		// Rotation 90 locks landscape and 270 reverse landscape; 0 and 180 leave the requested
		// orientation as it was.
		switch (orientation) {
		case Surface.ROTATION_0:
			break;
		case Surface.ROTATION_90:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_180:
			break;
		case Surface.ROTATION_270:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		}

		Button doneB = (Button) v.findViewById(R.id.adaDoneButton);
		doneB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isDoubleTap(v))
					exitView();
			}
		});
		ImageButton prevB = (ImageButton) v
				.findViewById(R.id.adaPreviousButton);
		if (tourIndex == 0)
			prevB.setVisibility(Button.GONE);
		else
			prevB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isDoubleTap(v))
						showPreviousObject();
				}
			});
		ImageButton nextB = (ImageButton) v.findViewById(R.id.adaNextButton);
		Log.e(logTag, "Configure Next click1");
		if (tourIndex >= tourObjectIds.length - 1)
			nextB.setVisibility(Button.GONE);
		else {
			Log.e(logTag, "Configure Next click2");
			nextB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.e(logTag, "Clock next");
					if (isDoubleTap(v))
						showNextObject();
				}
			});
		}
		adaPlayButton = (ImageButton) v.findViewById(R.id.adaPlayButton);
		adaStopButton = (ImageButton) v.findViewById(R.id.adaStopButton);
		adaPauseButton = (ImageButton) v.findViewById(R.id.adaPauseButton);
		adaStopPauseLayout = (LinearLayout) v.findViewById(R.id.adaStopPause);
		// When audio is already playing, as on a rotation during playback, the overlay opens in
		// its stop/pause state.
		if (audioActive) {
			adaPlayButton.setVisibility(ImageButton.GONE);
			adaStopPauseLayout.setVisibility(LinearLayout.VISIBLE);
		}

		// If paused, the existing playback resumes; otherwise the object audio starts 250 ms
		// later. Either way the play button gives way to stop and pause.
		adaPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (audioPaused)
					toggleAudioPause();
				else {
					Handler play1Handler = new Handler();
					play1Handler.postDelayed(playAudioRunnable, 250);
				}
				adaPlayButton.setVisibility(ImageButton.GONE);
				adaStopPauseLayout.setVisibility(LinearLayout.VISIBLE);
				audioPaused = false;
			}
		});
		// Stop ends playback and clears audioPaused, so the next play starts from the beginning
		// rather than resuming.
		adaStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopAudio();
				adaPlayButton.setVisibility(ImageButton.VISIBLE);
				adaStopPauseLayout.setVisibility(LinearLayout.GONE);
				audioPaused = false;
			}
		});
		// Pause sets audioPaused, which makes the next play tap resume instead of starting over.
		adaPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pauseAudio();
				adaPlayButton.setVisibility(ImageButton.VISIBLE);
				adaStopPauseLayout.setVisibility(LinearLayout.GONE);
				audioPaused = true;
			}
		});
		Log.e(logTag, "Finished building ADA Page");
	}

    /**
     * Looks up the gallery image names again. If any file is missing from the cache (getFiles
     * returns null), they are downloaded with this activity as listener, and carousel and page
     * load wait for onAssetDownloadComplete; otherwise both happen now.
     */
    private void loadImagesThenPage() {
        imageFileNames = PhotoGalleryQueries.getObjectImageFileNames(objectInfo.objectId);
        // Obtain file paths of the images, downloading them if missing
        ImageAssetLoader ail = new ImageAssetLoader(this);
        if (imageFileNames != null
                && (carouselImagePaths = ail.getFiles(imageFileNames, true)) == null) {
            Log.e(logTag, "**************** download images ***********************");
            carouselImagePaths = ail.downloadFiles(imageFileNames, false, this, this);
        } else {
            if (hasCarouselHeight)
                showPhotoCarousel();
            loadObjectHtml();
        }
    }

    /**
     * Adds the carousel fragment into baseMiddleRL on the back stack, then 500 ms later sends the
     * first image path to the page script; this needs at least one path in carouselImagePaths.
     */
    private void showPhotoCarousel() {
        Log.e(logTag, "***************** Show photo carousel **********************");
        PhotoCarouselFragment photoFragment = new PhotoCarouselFragment(objectInfo.objectId,
                this, carouselImagePaths, carouselPadding, displayWidthDip,
                photoCarouselHeight, Color.BLACK);
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.baseMiddleRL, photoFragment);
        ft.addToBackStack("tag");
        ft.commit();
        Handler aHandler = new Handler();
        aHandler.postDelayed(new Runnable() {
            public void run() {
                showCarouselImage(carouselImagePaths.get(0));
            }
        }, 500);
    }

    /**
     * Clears useCarousel first so later download callbacks go to the base class. The object
     * include file carries the carousel height, image names and tour position, e.g. tourIndex 0 in
     * a 4-object tour gives count 4 and position 1; outside a tour the count is 0.
     */
    private void loadObjectHtml() {
        useCarousel = false;
        XCOJavascript xcoj = new XCOJavascript();
        xcoj.createJavascriptObjectIncludeFile(this, htmlPage,
                objectInfo, photoCarouselHeight, null,
                imageFileNames, tourId, (tourObjectIds != null ? tourObjectIds.length : 0),
                tourIndex + 1);
        webView.loadUrl("file://" + htmlPage.htmlPath);
    }

    /**
     * searchType 0, 1 and 2 come from the showParticipants, showParticipantsByCompany and
     * showParticipantsByFirstAndLastName commands. Only the first menu item of type 48 is used;
     * with none, nothing opens.
     */
    private void openParticipants(int searchType, String searchText) {
        AnalyticsTracker.sendEvent(this, settings, "Object",
                "View Participants", objectInfo.googleAnalyticsEventLabel, 0);
        Intent i = new Intent(this, ParticipantsMenuItem.class);
        Vector<Long> menuItemIdList = GpMenuItem.getMenuItemIdsByType(48);
        if (menuItemIdList != null && menuItemIdList.size() > 0) {
            i.putExtra("MenuItemID", menuItemIdList.elementAt(0).longValue());
            i.putExtra("PresetSearchType", searchType);
            i.putExtra("PresetSearchText", searchText);
            startActivity(i);
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }
    }

    /**
     * Index 0 selects the object's own root guide. Higher indexes pick from guideIds (filled only
     * for an object with a guide), but only when neither audio nor movie is asked for. Otherwise
     * guideID stays 0 and openGuideById does nothing.
     */
    private void openGuideByIndex(int eventID, boolean playAudio,
            boolean playMovie) {
        long guideID = 0;
        if (eventID == 0) // root guide for object
            guideID = objectInfo.guideId;
        else if (guideIds != null && eventID < guideIds.length) {
            if (!playAudio && !playMovie)
                guideID = guideIds[eventID];
        }
        openGuideById(guideID, playAudio, playMovie);
    }

    /**
     * A zero ID opens nothing. If both flags are set, the audio extra is sent and the movie one is
     * not.
     */
    private void openGuideById(long guideID, boolean playAudio, boolean playMovie) {
        if (guideID != 0) {
            Intent i = new Intent(this, ShowGuide.class);
            i.putExtra("GuideTitle", "");
            i.putExtra("GuideSubtitle", "");
            i.putExtra("GuideID", guideID);
            if (playAudio)
                i.putExtra("PlayFirstAudioOnStart", true);
            else if (playMovie)
                i.putExtra("PlayFirstMovieOnStart", true);
            startActivity(i);
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

        }
    }

	/**
	 * Every tap vibrates for 250 ms. A tap counts as a double tap only when the same view was
	 * tapped under 750 ms earlier: taps at 0 and 600 ms return true, while taps at 0 and 900 ms
	 * return false and the 900 ms tap becomes the new first tap. On true the stored tap is kept,
	 * so a third quick tap also returns true.
	 */
	private boolean isDoubleTap(View v) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(250);

		if (lastClickedView != null && lastClickedView.equals(v)) {
			if (lastClickTime != null) {
				Date newTime = new Date();
				long diff = newTime.getTime() - lastClickTime.getTime();
				if (diff < 750)
					return true;
				else {
					lastClickedView = v;
					lastClickTime = new Date();
					return false;
				}

			}
		}
		lastClickedView = v;
		lastClickTime = new Date();
		return false;
	}

	/**
	 * Only an ID that exists in the object table replaces this page; the tour ID is carried over
	 * when there is one.
	 */
	private void openObject(long oID) {
		if (ObjectDao.objectExists(oID)) {
			finish();
			Intent intent = new Intent(this, ObjectDetailView.class);
			intent.putExtra("ObjectID", oID);
			if (tourId != 0)
				intent.putExtra("TourID", tourId);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);

		}
	}

	private void showGuideAt(int eventID) {
		openGuideByIndex(eventID, false, false);
	}

	private static String escapeJavascriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '/' || c == '.'
					|| c == '_' || c == '-' || c == ' ') {
				sb.append(c);
			} else {
				sb.append("\\u").append(
						Integer.toHexString(0x10000 | c).substring(1));
			}
		}
		return sb.toString();
	}

	/**
	 * Picks the eventID-th audio of the object's root guide; an index past the list or a zero
	 * audio ID plays nothing. The ID is stored in guideIdToPlay before the runnable is posted 250
	 * ms later.
	 */
	private void playGuideAudio(int eventID) {
		long guideID = objectInfo.guideId;
		if (guideID != 0) {
			Vector<Choice> guideAudios = GuideAudioQuery
					.getGuideAudios(guideID);
			if (guideAudios.size() > eventID) {
				Choice choice = guideAudios.get(eventID);
				if (choice.audioId != 0) {
					guideIdToPlay = choice.audioId;
					Handler playHandler = new Handler();
					playHandler.postDelayed(playGuideAudioRunnable, 250);
				}
			}
		}
	}

	/**
	 * Through openGuideByIndex the movie flag blocks every index but 0, so only the root guide
	 * opens, with its first movie started.
	 */
	private void playGuideMovie(int eventID) {
		openGuideByIndex(eventID, false, true);
	}

	/**
	 * Only event 0 resolves to the root guide; any other index passes guide ID 0 to the gallery
	 * and the analytics event. The name flag is true exactly when the object has a gallery name.
	 */
	private void showPhotoGallery(int eventID) {
		long guideID = 0;
		if (eventID == 0)// root guide for object
			guideID = objectInfo.guideId;
		AnalyticsTracker.sendEvent(this, settings, "Object",
				"View Photo Gallery", objectInfo.googleAnalyticsEventLabel, guideID);
		openPhotoGalleryById(guideID, objectInfo.photoGalleryName,
				objectInfo.photoGalleryName != null, true, null);
	}

	/**
	 * A progress dialog is shown, and handed to PdfOpener, only when the file is not cached yet;
	 * the opener runs 500 ms later on the main thread.
	 */
	private void openPdfFile(String baseFN) {
		if (baseFN != null) {
			Log.i(logTag, "View pdf:" + baseFN);
			AnalyticsTracker.sendEvent(this, settings, "Object", "View PDF",
					objectInfo.googleAnalyticsEventLabel, 0);
			boolean alreadyDownloaded = new OtherAssetLoader(this)
					.isCached(baseFN);
			if (!alreadyDownloaded)
				showProgress(R.string.txtLoadingPDF);
			PdfOpener opener = new PdfOpener(this, baseFN,
					alreadyDownloaded ? null : progressDialog);
			Handler aHandler = new Handler();
			aHandler.postDelayed(opener, 500);
		}
	}

    /**
     * Acts only when the player exists and reports a nonzero state, which these methods take as
     * audio in progress.
     */
    public void toggleAudioPause() {
        if (audioController == null)
            return;
        if (audioController.getState() != 0) {
            // We are indeed playing audio
            Log.e(logTag, "Pause - Resume");
            audioController.togglePause();
        }
    }

	public void closeView() {
		exitView();
	}

	/**
	 * Player callback once the source can play. The control is resized, then ADA mode swaps the
	 * overlay buttons to stop/pause, while the normal page adds the player to subtitleLayout and
	 * fades it in. If play() returns false, the layout is restored at once.
	 */
	@Override
	public void onSourceReady() {
		Log.i(logTag, "Object audio player ready to play");
		audioPlayerView.resetWidth();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ScreenDims.dp2px(audioPlayerView.widthDp),
                ScreenDims.dp2px(audioPlayerView.controlHeight));
        lp.setMargins(0, 0, 0, 0);
		if (adaMode) {
			adaPlayButton.setVisibility(ImageButton.GONE);
			adaStopPauseLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			subtitleLayout.setVisibility(LinearLayout.GONE);
			subtitleLayout.addView(audioPlayerView, lp);
			Animation fadeIn = AnimationUtils.loadAnimation(this,
					R.anim.fadein);
			subtitleLayout.startAnimation(fadeIn);
			subtitleLayout.setVisibility(LinearLayout.VISIBLE);
			audioPlayerView.setVisibility(View.VISIBLE);
			audioPlayerView.layoutControls();
		}
		boolean r = audioController.play();
		if (!r) {
		    restoreAfterAudio();
		}

	}


    /**
     * Playback stop hands off to restoreAfterAudio, the same undo used when loading or playing
     * fails.
     */
    @Override
    public void onPlaybackStopped() {
        Log.e(logTag, "Audio Play Completed");
        restoreAfterAudio();
    }

	public void pauseAudio() {
		if (audioController != null) {
			if (audioController.getState() != 0)
				audioController.pause();
		}
	}

	/**
	 * Tells the page script which carousel image is current; showPhotoCarousel calls it for the
	 * first image.
	 */
	public void showCarouselImage(String carouselImagePath) {
		new XCOJavascript().updatePhotoCarouselCurrentImagePath(webView,
				carouselImagePath);
	}

	public void stopAudio() {
		if (audioController != null) {
			if (audioController.getState() != 0)
				audioController.stop();
		}
	}

	/**
	 * Shared download callback. While useCarousel is set it belongs to the gallery download from
	 * loadImagesThenPage: the cache is read again, the carousel shows if the images are now there
	 * and it has a height, and the page loads either way. Once loadObjectHtml has cleared
	 * useCarousel, downloads go to the base class.
	 */
	@Override
	public void onAssetDownloadComplete(int assetDownloadStatus, String fn) {
	    Log.e(logTag, "**************** On asset download completed ***********************");
        if (useCarousel) {
            carouselImagePaths = new ImageAssetLoader(this).getFiles(imageFileNames, true);
            if (carouselImagePaths != null) {
                if (hasCarouselHeight)
                	showPhotoCarousel();
                loadObjectHtml();
            } else {
                // Just show the html page - do not show carousel
                Log.e(logTag, "Image download failed, just show html page content");
                loadObjectHtml();
            }
        } else
            super.onAssetDownloadComplete(assetDownloadStatus, fn);
	}

	/**
	 * Only ADA tours react, since only they leave orientation to the sensor. Landscape enters ADA
	 * mode, hides the normal page and builds the overlay; a return to portrait from ADA mode
	 * removes the overlay and shows the page again, keeping tour navigation hidden while audio
	 * plays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(logTag, "Configuration changed");
		if (tourId == 0 || !tourInfo.adaTour)
			return;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Switching to landscape mode
			adaMode = true;
			if (titleLayout != null)
				titleLayout.setVisibility(LinearLayout.GONE);
			if (middleLinearLayout != null)
				middleLinearLayout.setVisibility(LinearLayout.GONE);
			if (tourId != 0 && tourInfo.barPosition != 1 && tourNavLayout != null) {
				tourNavLayout.setVisibility(LinearLayout.GONE);
				if (tourInfo.barPosition == 0)
					((RelativeLayout.LayoutParams) middleLinearLayout
							.getLayoutParams()).topMargin = 0;
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Queued autoplay is cancelled unless audio is already playing, in which case it
			// carries on under the overlay.
			if (!audioActive)
				cancelPendingMedia();
			buildAdaPage();
		} else if (adaMode) {
			adaMode = false;
			removeAdaPage();

			{
				// Switching back to portrait mode
				titleLayout.setVisibility(RelativeLayout.VISIBLE);
				if (middleLinearLayout != null)
					middleLinearLayout.setVisibility(LinearLayout.VISIBLE);
				if (tourId != 0 && tourInfo.barPosition != 1 && !audioActive) {
					tourNavLayout.setVisibility(LinearLayout.VISIBLE);
					if (tourInfo.barPosition == 0)
						((RelativeLayout.LayoutParams) middleLinearLayout
								.getLayoutParams()).topMargin = tourNavHeight;
				}
			}
		}
	}

    /**
     * Reads the extras and database records and sets inherited flags before calling
     * super.onCreate; the rest of the method fills in the views that layout provides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(logTag, "********************** Object Detail View Start"
                + " *************************");
        objectId = getIntent().getExtras().getLong("ObjectID");
        tourId = getIntent().getExtras().getLong("TourID");
        doNotAutoplay = getIntent().getExtras().getBoolean("DoNotAutoplay");
        // SuppressTabBar, and later any tour, turn off the inherited syncEnabled flag, which also
        // feeds the page height in buildDetailsRunnable.
        if (getIntent().getExtras().getBoolean("SuppressTabBar"))
            syncEnabled = false;
        objectInfo = new ObjectDao(objectId);
        Log.i(logTag, "Show object:" + objectInfo.objectId + " Title:"
                + objectInfo.targetTitle);
        objectInfo.computeFlags();
        options = new Options(objectInfo.options);
        // Scales the option from a 320 dip design width in integer math, e.g. 200 on a 360 dip
        // screen gives 200*360/320 = 225 dip.
        photoCarouselHeight = options
                .getIntValue("PhotoCarouselHeight")
                * ScreenDims.DEVICE_DISPLAY_WIDTH_DIP / 320;
        // A missing or blank description forces the object's subtitle flag on; the 36 dip carousel
        // padding applies only when that flag stays off.
        objectInfo.suppressSubtitleLine |= (objectInfo.targetDescription == null || objectInfo.targetDescription
                .trim().length() == 0);
        carouselPadding = (objectInfo.suppressSubtitleLine ? 0 : 36);
        suppressTitleSubtitle = objectInfo.suppressPageTitleText;
        // The inherited subtitle line is always suppressed on this page, separately from the
        // object's own flag above.
        suppressSubtitleLine = true;

        // Carousel height and image names are checked separately: the first decides whether the
        // carousel shows, the second whether loading waits for images.
        hasCarouselHeight = photoCarouselHeight > 0;
        imageFileNames = PhotoGalleryQueries.getObjectImageFileNames(objectInfo.objectId);
        if (imageFileNames != null && (imageFileNames.size() > 0))
            useCarousel = true;
        if (tourId != 0)
            syncEnabled = false;
        // An HTML page ID of 0 leaves htmlPage null, which skips the whole web part of
        // buildDetailsRunnable.
        if (objectInfo.htmlPageId != 0)
            htmlPage = new ContentRecord(objectInfo.htmlPageId);
        photoGalleryName = objectInfo.photoGalleryName;
        // Check to see if the Object html has a background image

        if (htmlPage != null && htmlPage.backgroundImageFn != null) {
            // A page background image becomes the inherited background with type 6, and it also
            // stops the white fill and object colour set later.
            backgroundImagePath = htmlPage.backgroundImageFn;
            backgroundType = 6;
        }

        // If the base layout cannot be built, the error is logged and this page closes rather than
        // showing a broken screen.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) { 
            Log.e(logTag, "Failed to create page", e);
            finish();
            return;
        }
        // Register broadcast receivers for Finish events
        finishReceiver = new BroadcastReceiver() {
            // Lets other pages close this one by broadcasting finish_object_activity, as the
            // goBackToStart and goBackToMenu commands do.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("finish_object_activity")) {
                    finish();
                }
            }
        };
        // From API 33 an app-internal receiver must say it is not exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(finishReceiver, new IntentFilter(
                    "finish_object_activity"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(finishReceiver, new IntentFilter(
                    "finish_object_activity"));
        // Set view resume tracking
        if (!viewTracked) {
            // Records the object view once for this instance.
            CustomerResponseStore.saveResponse(EventKeys.OBJECT_VIEW_KEY, String.valueOf(objectId));
            viewTracked = true;
        }
        // Check for tour mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Pages are held in portrait unless the tour is an ADA tour, which follows the sensor so
        // that rotation can switch ADA mode in onConfigurationChanged.
        if (tourId != 0) {
            tourIndex = getIntent().getExtras().getInt("TourIndex");
            tourObjectIds = getIntent().getExtras().getLongArray(
                    "TourObjectIDArray");
            tourInfo = new TourObjectQuery(tourId);
            if (tourInfo.adaTour)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Setup iAP support
        if (settings.mode2 != null) {
            // In-app purchase is set up only when settings.mode2 is present; the purchase commands
            // check for a null helper and for setupDone.
            IABConfig iabConfig; 
            iabConfig = new IABConfig(settings.iabProvider,settings.iabPublicKey,settings.getIabProducts(),settings.iabMode);
            iapHelper = new IABHelper(this, iabConfig,0, settings.getIabOptions());
        }
        // Other ADA Stuff
        adaMode = getIntent().getExtras().getBoolean("InADAMode");
        // An ADA title may contain #, which is replaced by adaTitleValue, e.g. "Stop #" with "4"
        // gives "Stop 4".
        pageTitle = objectInfo.targetTitle;
        if (objectInfo.adaTitle != null) {
            pageTitle = objectInfo.adaTitle;
            if (objectInfo.adaTitleValue != null)
                pageTitle = pageTitle.replace("#", objectInfo.adaTitleValue);
        }
        // Initialize audio player
        audioPlayerView = new PlayerControlView(this, true);
        // One player view and controller serve the whole page; onPause, onStop and onDestroy stop
        // it when its state is nonzero.
        audioController = new AudioPlayer(this,
                this,this, audioPlayerView);
        // ADA mode stuff
        if (!adaMode && tourInfo != null
                && tourInfo.adaTour
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // An ADA tour opened in landscape starts in ADA mode even without the InADAMode extra.
            adaMode = true;
        }
        // ADA mode builds only the overlay; the title bar, details, thumbnail, wayfind button and
        // autoplay in the else branch are all skipped.
        if (adaMode) {
            //
            // Go full screen
            //
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            buildAdaPage();
        } else {
		    if (AndroidVersion.isAtLeastApi(19))
		        getWindow().getDecorView().setSystemUiVisibility(
		                View.SYSTEM_UI_FLAG_VISIBLE);
            // Add tour navigation controls
            if (tourId != 0 && tourInfo.barPosition != 1) {
                // The bar is 44 dp; position 0 pushes the middle area down by that height and
                // position 2 pins the bar to the bottom.
                tourNavHeight = ScreenDims.dp2px(44);
                LayoutInflater inflater = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout innerLayout = (RelativeLayout) inflater
                        .inflate(R.layout.tournavcontrol, null);
                tourNavLayout = innerLayout;
                if (tourInfo.barPosition == 0 || tourInfo.barPosition == 2) {
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    		RelativeLayout.LayoutParams.MATCH_PARENT, tourNavHeight);
                    if (tourInfo.barPosition == 0)
                        ((RelativeLayout.LayoutParams) middleLinearLayout
                                .getLayoutParams()).topMargin = tourNavHeight;
                    else if (tourInfo.barPosition == 2)
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    middleLayout.addView(tourNavLayout, lp1);
                }
            }
            doNotShowMap = getIntent().getExtras().getBoolean(
                    "DoNotShowMap");
            noExitTransition = getIntent().getExtras().getBoolean(
                    "NoExitTransition");
            if (noExitTransition) {
                useExitTransition = false;
            }

            // White background unless the page brings its own background image.
            if (htmlPage == null || htmlPage.backgroundImageFn == null) {
                pageLinearLayout.setBackgroundColor(Color.WHITE);
            }
            MiscFormatter mf = new MiscFormatter();
            mf.formatTitle(titleView, pageTitle, objectInfo.suppressPageTitleText, 0,settings.activeFlow);
            // Reads the location's title and coordinates; when a row comes back and maps are not
            // suppressed, the header gets a wayfind button.
            String locationQuery = "select TargetTitle, longitude, latitude from CM_LOCATION where LocationID = "
                    + objectInfo.locationId;
            locationRows = TableGateway
                    .queryRows(locationQuery);
            if (locationRows != null) {
                if (!doNotShowMap) {
                    if (locationRows.length > 0) {
                        locationRows[0][0].value.toString();
                        double lon = Double.parseDouble(locationRows[0][1].value
                                .toString());
                        double lat = Double.parseDouble(locationRows[0][2].value
                                .toString());
                        // The first run records whether a menu item of type 22 exists (state 1) or
                        // not (state 2). State 1 moves to 2 when a type 25 item exists and the
                        // object and location coordinates are all zero.
                        if (locationState == 0) {
                            Vector<Long> v = GpMenuItem
                                    .getMenuItemIdsByType(22);
                            locationState = (v.size() > 0 ? 1 : 2);
                            if (locationState == 1) {
                                cachedMenuItemId = v.firstElement()
                                        .longValue();
                                if (objectInfo.longitude == 0 && objectInfo.latitude == 0
                                        && lon == 0 && lat == 0) {
                                    v = GpMenuItem
                                            .getMenuItemIdsByType(25);
                                    if (v.size() > 0) {
                                        locationState = 2;
                                    }
                                }
                            }
                        }
                        // Show Wayfind Button
                        DrawableLoader.reset();
                        // The wayfind button is forced to 30 dp square, and DrawableLoader is
                        // reset before and after its icon loads.
                        ImageButton nb = (ImageButton) findViewById(R.id.baseNextIBtn);
                        nb.setVisibility(ImageButton.VISIBLE);
                        nb.getLayoutParams().width = ScreenDims.dp2px(30);
                        nb.getLayoutParams().height = ScreenDims.dp2px(30);
                        nb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        nb.setImageDrawable(DrawableLoader.loadDrawable(this,
                        		"button_wayfind2_reverse.png", ActionBarTheme.getWayfindIconResId(), null));
                        DrawableLoader.reset();
                        // This button stops active audio itself before opening wayfinding; the
                        // page's showWayfindMap command reaches audio through the check at the top
                        // of xcoHTMLCommandExecute.
                        nb.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Stop audio if playing
                                if (audioActive) {
                                    if (audioController.getState() != 0) {
                                        audioController.stop();
                                    }
                                }
                                WayfindLauncher.launchWayfind(
                                        ObjectDetailView.this,
                                        objectInfo.locationId, 0,
                                        objectId, objectInfo.targetTitle,
                                        objectInfo.directions);
                            }
                        });
                    }
                }
            }
            hideSubtitleLayout();

            // The object colour applies only without a background image; Color.parseColor throws
            // IllegalArgumentException on a string it cannot read.
            if (objectInfo.backgroundColor != null) {
                if (htmlPage == null || htmlPage.backgroundImageFn == null) {
                    middleLinearLayout.setBackgroundColor(Color
                            .parseColor(objectInfo.backgroundColor));
                }
            }
            // Create Title and guide button bar at top of layout
            LinearLayout hBar = new LinearLayout(this);
            hBar.setOrientation(LinearLayout.HORIZONTAL);
            hBar.setPadding(0, ScreenDims.dp2px(5), 0, 0);
            hBar.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout lb = new LinearLayout(this);
            lb.setGravity(Gravity.CENTER);

            LinearLayout centerLayout = new LinearLayout(this);
            centerLayout.setGravity(Gravity.CENTER);

            String title = objectInfo.targetTitle;
            String subTitle = objectInfo.targetDescription;
            
            Log.i(logTag, "Suppress Subtitle Line:"
                    + objectInfo.suppressSubtitleLine);
			Paint mTextPaint = new Paint();
			mTextPaint.setTextSize(16);
			mTextPaint.setTypeface(typeface);
			float width1 = 0, width2 = 0;
			if (title != null)
				width1 = mTextPaint.measureText(title);
			if (subTitle != null) {
				mTextPaint.setTypeface(null);
				mTextPaint.setTextSize(15);
				width2 = mTextPaint.measureText(subTitle);
			}
			int titleWidth = (int) (width1 > width2 ? width1 : width2);
            objectTitleView = new TextView(this);
            // The title shows only when the subtitle flag is off. Titles of 18 chars or more drop
            // from size 20 to 16, and overflow is cut with an ellipsis on one line in a column 100
            // dip narrower than the screen.
            if (!objectInfo.suppressSubtitleLine) {
                // Title Text

                if (title != null && title.length() >= 18)
                	objectTitleView.setTextSize(16);
                else
                	objectTitleView.setTextSize(20);
                objectTitleView.setEllipsize(TruncateAt.END);
                objectTitleView.setSingleLine();
                objectTitleView.setText(title);
                objectTitleView.setTypeface(typeface, Typeface.BOLD);
                objectTitleView.setGravity(Gravity.CENTER);
                objectTitleView.setTextColor(Color.BLACK);
                lb.addView(objectTitleView, new LayoutParams(ScreenDims
                        .dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 100),
                        LayoutParams.WRAP_CONTENT));
            }
            // guideIds takes the IDs returned by listGuideIdsWithObject. With exactly one, the
            // button opens the root guide at once; with more, it opens a GuideList of them all.
            if (objectInfo.guideId != 0) {
                guideIds = new ObjectDao().listGuideIdsWithObject(objectInfo);
                // With the subtitle flag on, neither the title bar nor the guide button is added
                // for an object with a guide.
                if (!objectInfo.suppressSubtitleLine) 
                { 
                    // Guide Button
                    LinearLayout guideLayout = new LinearLayout(this);
                    guideLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    guideButton = new ImageButton(this);
                    int itemImage = GuideImageLoader.getGuideIconResId(objectInfo.guideId);
                    guideButton.setBackgroundResource(itemImage);
                    guideButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
                    guideButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (guideIds.length == 1) {
                                showGuideAt(0);
                            } else {
                                Log.i(logTag, "guideIDLength:" + guideIds.length);
                                Intent i = new Intent(ObjectDetailView.this,
                                        GuideList.class);
                                i.putExtra("GuideTitle", objectInfo.targetTitle);
                                i.putExtra("GuideSubtitle", "");
                                i.putExtra("GuideIDArray", guideIds);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_left,
                                        R.anim.slide_right);
                            }
                        }
                    });
                    guideLayout.addView(guideButton);
                    hBar.addView(lb, new LayoutParams(ScreenDims
                            .dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 100),
                            LayoutParams.WRAP_CONTENT));
                    hBar.addView(guideLayout);
                    middleLinearLayout.addView(hBar, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                }
            } 
            else {
                // No guide associated with this object
                if (!objectInfo.suppressSubtitleLine) { 
                    
                }
                // Without a guide the title column spans the full screen width in pixels, and the
                // bar is added whatever the subtitle flag says.
                hBar.addView(lb, new LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX,LayoutParams.WRAP_CONTENT));
                middleLinearLayout.addView(hBar, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            }
            // Create the object details
            detailsLayout = new LinearLayout(this);
            detailsLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Without a thumbnail the details are built at once. With one, the image is fetched on
            // a background thread behind a progress dialog, and buildDetailsRunnable runs after it
            // either way.
            if (objectInfo.thumbnailImageFn == null) {
                runOnUiThread(buildDetailsRunnable);
            } else {
                imageRowLayout = new LinearLayout(this);
                imageRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                detailsLayout.setPadding(ScreenDims.dp2px(4),
                        ScreenDims.dp2px(10), 0, 0);
                // progressDialog2 is dismissed by the thread below once the thumbnail attempt
                // ends.
                progressDialog2 = ProgressDialog.show(this, "", getResources()
                        .getString(R.string.txtLoadingImages), true);
                new Thread() {
                    public void run() {
                        Drawable wD = null;
                        ImageAssetLoader ail = new ImageAssetLoader(
                                ObjectDetailView.this);
                        thumbnailPath = ail
                                .getFile(objectInfo.thumbnailImageFn);
                        // A thumbnail that cannot be found leaves the image row out, and tapping a
                        // shown thumbnail opens the full image view.
                        if (thumbnailPath != null) {
                            wD = BitmapDrawable
                                    .createFromPath(thumbnailPath);
                            thumbnailView = new ImageView(
                                    ObjectDetailView.this);
                            thumbnailView.setImageDrawable(wD);
                            thumbnailView
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            openImageView();
                                        }
                                    });
                            imageRowLayout.addView(thumbnailView,
                                    new LayoutParams(ScreenDims
                                            .dp2px(100),
                                            LayoutParams.WRAP_CONTENT));
                            detailsLayout.addView(imageRowLayout,
                                    new LayoutParams(
                                            LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT));
                        }
                        // Dismiss the dialog and build the details even without a thumbnail
                        progressDialog2.dismiss();
                        runOnUiThread(buildDetailsRunnable);
                    }
                }.start();
            }

            // Autoplay audio or movie unless disabled
            if (!doNotAutoplay) {
                // Autoplay is skipped when DoNotAutoplay is set, as when stepping back in a tour.
                // Audio wins over movie, and the delay is 1 s on its own or 3 s in a tour.
                if (objectInfo.autoPlayAudio
                        && objectInfo.audioId != 0) {
                    // Handle audioplayback
                    playHandler = new Handler();
                    Log.i(logTag, "Start audio handler");
                    playHandler.postDelayed(playAudioRunnable,
                            (tourId == 0 ? 1000 : 3000));
                } else if (objectInfo.autoPlayMovie
                        && objectInfo.movieId != 0) {
                    // Handle movie playback
                    playHandler = new Handler();
                    Log.i(logTag, "Start movie handler");
                    playHandler.postDelayed(playMovieRunnable,
                            (tourId == 0 ? 1000 : 3000));
                }
            }
        }
    }

    /**
     * Unregisters the finish receiver registered in onCreate, stops audio that is active, and
     * drops queued autoplay before the player is released.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(finishReceiver);
        if (audioActive) {
            if (audioController.getState() != 0) {
                audioController.stop();
            }
        }
        cancelPendingMedia();
        audioController = null;
        super.onDestroy();
    }

    /**
     * Back finishes the page directly and reports the key as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(logTag, "Key presses:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Audio is stopped, not paused, whenever the page leaves the foreground.
	 */
	@Override
	public void onPause() {
	    if (audioController.getState() != 0) {
	        audioController.stop();
	    }
		super.onPause();
	}

	/**
	 * Sends a screen view and a View or ViewAsTour event on every resume, so coming back from a
	 * child page counts again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.sendScreenView(this, settings, objectInfo.googleAnalyticsEventLabel);
		AnalyticsTracker.sendEvent(this, settings, "Object", tourId == 0 ? "View"
				: "ViewAsTour", objectInfo.googleAnalyticsEventLabel, 0);
		Handler resumeHandler = new Handler();
		resumeHandler.postDelayed(new Runnable() {
			public void run() {
			}
		}, 50);
	}

	@Override
	public void onStop() {
		if (audioController.getState() != 0) {
			audioController.stop();
		}
		super.onStop();
	}

	/**
	 * Dispatches a page command by case-insensitive name. While audio is active and its player is
	 * ready, every command is ignored; otherwise active audio is stopped before the command runs.
	 */
	@Override
	public void xcoHTMLCommandExecute(XCOHTMLCommand command) {
		if (audioActive && audioController.ready) {
			Log.e(logTag, "Ignore xco command:" + command.command);
			return;
		}
		if (audioActive) {
			if (audioController.getState() != 0) {
				audioController.stop();
			}
		}
		if (command.command.equalsIgnoreCase("setPageTitle")) {
			if (command.strValue != null) {
				MiscFormatter mf = new MiscFormatter();
				pageTitle = command.strValue;
				mf.formatTitle(titleView, pageTitle, objectInfo.suppressPageTitleText, 0,settings.activeFlow);
			}
		} else if (command.command.equalsIgnoreCase("showImages")) {
			Log.i(logTag, "Execute show images:" + objectInfo.imageFn);
			if (objectInfo.imageFn != null)
				openImageView();
		} else if (command.command.equalsIgnoreCase("playAudio")) {
			if (objectInfo.audioId != 0) {
				Handler playHandler = new Handler();
				playHandler.postDelayed(playAudioRunnable, 250);
			}
		} else if (command.command.equalsIgnoreCase("playMovie")) {
			if (objectInfo.movieId != 0) {
				Handler playHandler = new Handler();
				playHandler.postDelayed(playMovieRunnable, 250);
			}
		} else if (command.command.equalsIgnoreCase("showPhotoGallery")) {
			// Needs hasPhotos. A positive intValue opens the gallery at index intValue-1, e.g. 3
			// starts at index 2, while 0 or less opens it with no start index.
			if (objectInfo.hasPhotos) {
				if (command.intValue > 0)
					showObjectPhotoGallery(objectId, true, command.intValue - 1);
				else
					showObjectPhotoGallery(objectId, false, 0);
			}
		} else if (command.command.equalsIgnoreCase("showWayfindMap")) {
			openWayfindMap();
		} else if (command.command.equalsIgnoreCase("showGuide")) {
			showGuideAt(command.intValue);
		} else if (command.command.equalsIgnoreCase("showLocationGuideOrObject")) {
			openLocationObject();
		} else if (command.command.equalsIgnoreCase("showGuide_PhotoGallery")) {
			showPhotoGallery(command.intValue);
		} else if (command.command.equalsIgnoreCase("showGuide_PlayAudio")) {
			playGuideAudio(command.intValue);
		} else if (command.command.equalsIgnoreCase("showGuide_PlayMovie")) {
			playGuideMovie(command.intValue);
		} else if (command.command.equalsIgnoreCase("showPDF")) {
			openPdfAttachment();
		} else if (command.command.equalsIgnoreCase("showObject")) {
			openObject(command.longValue);
		} else if (command.command.equalsIgnoreCase("goBack")) {
			exitView();
		}
		else if (command.command.equalsIgnoreCase("goBackToStart")) {
		    // goBackToStart also sends finish_tour_activity; both commands close object pages,
		    // including this one, through finishReceiver.
		    sendBroadcast(new Intent("finish_tour_activity"));
		    sendBroadcast(new Intent("finish_object_activity"));
		} else if (command.command.equalsIgnoreCase("goBackToMenu")) {
		    sendBroadcast(new Intent("finish_object_activity"));
		} else if (command.command.equalsIgnoreCase("tourShowNextObject")) {
			showNextObject();
		} else if (command.command.equalsIgnoreCase("tourShowPreviousObject")) {
			showPreviousObject();
		} else if (command.command.equalsIgnoreCase("showParticipants")) {
			openParticipants(0, command.strValue);
		} else if (command.command.equalsIgnoreCase("showParticipantsByCompany")) {
			openParticipants(1, command.strValue);
		} else if (command.command.equalsIgnoreCase("showParticipantsByFirstAndLastName")) {
			openParticipants(2, command.strValue);
		} else if (command.command.equalsIgnoreCase("showCloudPDF")) {
			// Cloud PDFs sit under the organization ID, e.g. 12/guide.pdf. When getFile returns
			// null, the page's xcoFileNotFound is called with the escaped path.
			if (command.strValue != null) {
				String cloudPDFPath = session.organization.getId()
						+ "/" + command.strValue;
				String cDir = new OtherAssetLoader(
						this).getFile(cloudPDFPath);
				if (cDir == null) {
					Log.e(logTag, "PDF file not found:" + cloudPDFPath);
					webView.loadUrl("javascript:xcoFileNotFound('"
							+ escapeJavascriptString(cloudPDFPath) + "')");
				} else
					openPdfFile(cloudPDFPath);
			}
		} else if (command.command.equalsIgnoreCase("playCloudAudio")) {
			// The stream path is cloud root, the subfolder for Other, the organization ID and the
			// file name joined by slashes; playCloudAudioRunnable plays it 250 ms later.
			if (command.strValue != null) {
			    String audioPath = "Other";
                audioPath = AssetTypes
                        .getSubfolderName(audioPath);
				cloudAudioPath = SystemSettings.getCloudRoot()
								+ "/" + audioPath + "/"
								+ session.organization.getId() + "/"
								+ command.strValue;
				Handler playHandler = new Handler();
				playHandler.postDelayed(playCloudAudioRunnable, 250);
			}
		} else if (command.command.equalsIgnoreCase("getCloudFile")) {
			// A found file is copied into the page's folder and the page script is told to
			// refresh; otherwise xcoFileNotFound gets the escaped name.
			if (command.strValue != null) {

				String cloudFilePath = new OtherAssetLoader(
						this).getFile(session.organization.getId()
						+ "/" + command.strValue);
				if (cloudFilePath != null) {
					Log.i(logTag, "Show cloud file:" + command.strValue);
					// Add the cloud file to the page content
					htmlPage.copyFileIntoPage(command.strValue,cloudFilePath);
					webView.loadUrl("javascript:xcoRefresh()");
				} else
					webView.loadUrl("javascript:xcoFileNotFound('"
							+ escapeJavascriptString(command.strValue) + "')");
			}
		} else if (!command.command.equalsIgnoreCase("execMenuItemByKey")
				&& !command.command.equalsIgnoreCase("execMenuItemByID")) {
			// Every command except the two menu item ones ends up in this block; execMenuItemByKey
			// and execMenuItemByID both go to the final else and read longValue as a menu item ID.
			// For includeInMyTour, an intValue above 0 adds the object and anything else removes
			// it, and a second value, if sent, is shown as a toast.
			if (command.command.equalsIgnoreCase("includeInMyTour")) {
				boolean iMT = (command.intValue > 0);
				String alertMessage = null;
				if (command.hasMultipleValues) {
					alertMessage = command.values[1];
				}
				if (iMT)
					AnalyticsTracker.sendEvent(this, settings, "Object",
							"Favorite", objectInfo.googleAnalyticsEventLabel, 0);
				new ObjectDao().setInMyTour(iMT, objectId);
				if (alertMessage != null) {
					ToastHelper.showToastText(this, " " + alertMessage
							+ " ", Toast.LENGTH_SHORT);
				}

			} else if (command.command
					.equalsIgnoreCase("performInAppPurchase")) {
				Log.i(logTag, "Perform IAP: setup successful:"
						+ (iapHelper != null && iapHelper.setupDone));
				// Purchase and restore need a product string and a helper whose setup is done, and
				// both report back to the WebView; the iCloud restore is handled like the normal
				// restore.
				if (command.strValue != null && iapHelper!=null && iapHelper.setupDone)
					iapHelper.startPurchase(command.strValue, webView);
			} else if (command.command
					.equalsIgnoreCase("restorePreviousInAppPurchase")) {
				Log.i(logTag,
						"Restore Previous IAB: setup successful:"
								+ (iapHelper != null && iapHelper.setupDone));
				if (command.strValue != null && iapHelper!=null && iapHelper.setupDone)
					iapHelper.restorePurchase(command.strValue, webView);
			} else if (command.command
					.equalsIgnoreCase("restorePreviousInAppPurchaseFromiCloud")) {
				Log.i(logTag,
						"Restore Previous IAB From Cloud: setup successful:"
								+ (iapHelper != null && iapHelper.setupDone));
				if (command.strValue != null && iapHelper!=null && iapHelper.setupDone)
					iapHelper.restorePurchase(command.strValue, webView);
			} else if (command.command.equalsIgnoreCase("iapRestart")) {
				// The three reset commands end by reselecting the current tab; reset and force
				// first set the option expiry flag to false or true, and only when one already
				// exists.
				syncManager.selectTab(syncManager.selectedIndex);
			} else if (command.command.equalsIgnoreCase("resetInAppPurchase")) {
				if (SystemSettings
						.hasOptionExpiry())
					SystemSettings
							.setOptionExpiry(false, null);
				syncManager.selectTab(syncManager.selectedIndex);
			} else if (command.command.equalsIgnoreCase("forceManualInAppPurchase")) {
				if (SystemSettings
						                        .hasOptionExpiry())
					SystemSettings
							.setOptionExpiry(true, null);
				syncManager.selectTab(syncManager.selectedIndex);
			} else if (command.command.equalsIgnoreCase("enableIBNotifCat")) {
				XCOHTMLCommand.enableIBNotifCat(webView, command.strValue);
			} else if (command.command.equalsIgnoreCase("disableIBNotifCat")) {
				XCOHTMLCommand.disableIBNotifCat(webView, command.strValue);
			}
		}
		else 
		{

			// Media stops before the menu item runs; a menu item whose gpMenuItemId comes back 0
			// is treated as missing and only shows a toast.
			TransactionItem mi = new GpMenuItem(
					command.longValue);
			Log.i(logTag, "In Object, Execute menu itemID:"
					+ command.longValue + " " + mi.targetTitle);

			stopMedia();
			if (mi.gpMenuItemId == 0) {
				ToastHelper.showToastText(this,
						" This menu item does not exist ",
						Toast.LENGTH_SHORT);
				Log.e(logTag, "Non-existent menu item ID:"
						+ command.longValue);
			} else
				executeMenuItem(mi, objectInfo.targetTitle,
						syncManager.selectedIndex, canSkipLoad, false,
						command.hashMapOtherCommandParams);
		}
	}

}
